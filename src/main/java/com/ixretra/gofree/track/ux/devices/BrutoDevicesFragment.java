/*
 * Scans for BLE devices that advertise the BleSerialPort service and lists them in a one-column
 * RecyclerView. Choosing a device stops the scan and opens BrutoDeviceChecksActivity for it.
 * onCreateView checks BLE support, injects dependencies and gets the adapter. It then either shows
 * a location rationale, whose dismissal requests the permission and, if granted, calls initList,
 * or it calls initList directly. Each onResume asks for Bluetooth to be switched on if it is off,
 * disconnects every managed device and starts a scan. onPause stops the scan and empties the list.
 * The scanning flag is shared by setScanning and onDeviceSelected.
 */
package com.ixretra.gofree.track.ux.devices;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixretra.ble.service.BleSerialPort;
import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.bluetooth.bruto.BluetoothConnectionManager;
import com.ixretra.gofree.track.ux.TrackApp;
import com.ixretra.gofree.track.ux.common.DeviceSelectListener;
import com.ixretra.gofree.track.ux.decoration.DividerItemDecoration;
import com.ixretra.gofree.track.ux.util.PermissionHelper;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * Lists Track devices found by a BLE scan.
 */
public class BrutoDevicesFragment extends Fragment implements DeviceSelectListener{

  private static final String TAG = BrutoDevicesFragment.class.getSimpleName();
  /**
   * This code and REQUEST_LOCATION_PERM both have the value 1 without clashing, because one comes
   * back through onActivityResult and the other through onRequestPermissionsResult.
   */
  private static final int REQUEST_ENABLE_BT = 1;
  private static final int REQUEST_LOCATION_PERM = 1;

  /**
   * This field is null until the inject call in onCreateView, and disconnectDevices checks for
   * that.
   */
  @Inject BluetoothConnectionManager brutoManager;

  @BindView(R.id.list) RecyclerView mRecyclerView;

  private BluetoothAdapter bluetoothAdapter;
  private BLEDeviceRecyclerViewAdapter adapter;
  private boolean scanning;

  public BrutoDevicesFragment() {
  }

  @SuppressWarnings("unused") public static BrutoDevicesFragment newInstance() {
    return new BrutoDevicesFragment();
  }

  /**
   * Results are forwarded to the UI thread before the list adapter is touched. Batch results and
   * scan failures are not overridden, so they add nothing to the list.
   */
  private final ScanCallback scanCallback = new ScanCallback() {
    private void addResult(ScanResult result) {
      adapter.addDevice(result.getDevice(), result.getRssi());
    }

    @Override public void onScanResult(int callbackType, final ScanResult result) {
      super.onScanResult(callbackType, result);
      getActivity().runOnUiThread(() -> addResult(result));
    }
  };

  /**
   * Keeps the scanning flag in step with the real scanner state, because onDeviceSelected checks it
   * before stopping the scan.
   */
  private void setScanning(boolean start) {
    // There is no scanner without an adapter, nor while Bluetooth is off: nothing scans then.
    BluetoothLeScanner scanner = bluetoothAdapter == null ? null : bluetoothAdapter.getBluetoothLeScanner();
    if (scanner == null) {
      scanning = false;
      return;
    }

    // Only advertisers of the serial port service UUID pass the filter. The settings are the
    // builder's defaults.
    if (start) {
      scanning = true;
      ScanFilter scanFilter = new ScanFilter.Builder()
          .setServiceUuid(new ParcelUuid(BleSerialPort.SERVICE_UUID))
          .build();
      ArrayList<ScanFilter> filters = new ArrayList<>();
      filters.add(scanFilter);
      ScanSettings scanSettings = new ScanSettings.Builder().build();
      scanner.startScan(filters, scanSettings, scanCallback);
    } else {
      scanning = false;
      scanner.stopScan(scanCallback);
    }
  }

  /**
   * Every device the manager holds is dropped, not only the one this screen opened.
   */
  private void disconnectDevices() {
    if (brutoManager != null) {
      Log.d(TAG, "Disconnecting all connected devices");
      brutoManager.disconnectAll();
    } else {
      Log.d(TAG, "Could not disconnectConnectedTrackDevices because mBrutoManager is null");
    }
  }

  /**
   * The dialog argument goes unused. It exists so this method fits OnDismissListener.
   */
  private void requestLocationPermission(DialogInterface dialogInterface) {
    requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
        REQUEST_LOCATION_PERM);
  }

  /**
   * Below Android M, permissions are granted at install time, so no runtime request is needed.
   */
  private boolean needsLocationPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return false;
    }

    return !PermissionHelper.INSTANCE.isLocationGranted(getActivity());
  }

  private void showLocationRationale() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    builder.setTitle("This app needs location access");
    builder.setMessage("Please grant location access so this app can detect Track devices.");
    builder.setPositiveButton(android.R.string.ok, null);
    // The request fires when the dialog is dismissed, so OK, back and tapping outside all lead to
    // it.
    builder.setOnDismissListener(this::requestLocationPermission);
    builder.show();
  }

  /**
   * This is an empty OnDismissListener that closes the refusal dialog with no further action.
   */
  private static void doNothing(DialogInterface dialog) {
    // do nothing
  }

  private void initList() {
    // Without an adapter there is nothing to scan with, so the host activity is closed.
    if (bluetoothAdapter == null) {
      Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT)
          .show();
      getActivity().finish();
      return;
    }

    mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
    DividerItemDecoration decoration =
        new DividerItemDecoration(getActivity().getDrawable(R.drawable.divider));
    mRecyclerView.addItemDecoration(decoration);
    adapter = new BLEDeviceRecyclerViewAdapter(this);
    mRecyclerView.setAdapter(adapter);

    // The list starts empty, then fills as scan results arrive.
    adapter.clear();

    // start scanning for new devices
    setScanning(true);
  }

  @Override public void onDeviceSelected(Object data) {
    // The cast throws ClassCastException if the list ever passes anything other than a
    // BluetoothDevice.
    BluetoothDevice btd = (BluetoothDevice) data;

    if (scanning) {
      setScanning(false);
    }
    // open the checks screen for the selected device
    Log.d("DeviceChecksConnection", "onItemClick");
    Intent deviceChecksIntent = new Intent(getActivity(), BrutoDeviceChecksActivity.class);

    // BrutoDeviceDebugActivity reads this same extra key.
    deviceChecksIntent.putExtra("EXTRAS_DEVICE", btd);
    startActivity(deviceChecksIntent);
  }

  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_ENABLE_BT) {
      // Refusing to switch Bluetooth on closes the screen. Any other result, or any other request
      // code, goes on to super.
      if (resultCode == Activity.RESULT_CANCELED) {
        getActivity().finish();
        return;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.fragment_devices, container, false);

    // Is Bluetooth LE supported on this device?
    if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      // finish does not stop this method, so the binding and setup below still run on an activity
      // that is closing.
      Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
      getActivity().finish();
    }

    ButterKnife.bind(this, view);
    ((TrackApp) getActivity().getApplication()).getComponent().inject(this);

    BluetoothManager bluetoothManager =
        (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
    //noinspection ConstantConditions
    bluetoothAdapter = bluetoothManager.getAdapter();

    // With the permission missing, the list is set up only after a grant, in
    // onRequestPermissionsResult.
    if (needsLocationPermission()) {
      showLocationRationale();
    } else {
      initList();
    }

    return view;
  }

  @Override public void onPause() {
    super.onPause();
    setScanning(false);
    // The adapter stays null when initList has not run, for example while the permission is
    // pending.
    if (adapter != null) {
      adapter.clear();
    }
  }

  @Override public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {
    if (requestCode == REQUEST_LOCATION_PERM) {
        // Reads only the first result, because only one permission is requested; an interrupted
        // request gives none and counts as refused.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "coarse location permission granted");
            initList();
        } else {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Functionality limited");
            builder.setMessage("Since location access has not been granted, this app will not be able to discover beacons when in the background.");
            builder.setPositiveButton(android.R.string.ok, null);
            builder.setOnDismissListener(BrutoDevicesFragment::doNothing);
            builder.show();
        }
    }
  }

  @Override public void onResume() {
    super.onResume();

    // Without an adapter the screen is closing: there is nothing to switch on.
    if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
      Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
    }

    // force disconnect all devices
    disconnectDevices();

    // If Bluetooth is still off, setScanning finds no scanner and only clears the flag.
    setScanning(true);
  }


}
