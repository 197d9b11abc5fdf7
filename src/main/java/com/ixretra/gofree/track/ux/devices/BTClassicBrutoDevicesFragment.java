/*
 * Runs a Bluetooth Classic scan and lists only devices that report the app's service UUID or whose
 * names start with "LMU"; a tap opens a checks screen for that device. One broadcast receiver
 * drives two phases. First, discovery queues every device it finds. Once discovery finishes, each
 * queued device is queried over SDP one at a time, and each ACTION_UUID reply triggers the next
 * query. startScan resets the scanning flag, the per-scan collections and the timer, and
 * onScanStopped ends the scan. onStart starts a scan and onPause stops it.
 */
package com.ixretra.gofree.track.ux.devices;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.bluetooth.bruto.BluetoothConnectionManager;
import com.ixretra.gofree.track.constants.ServiceUuids;
import com.ixretra.gofree.track.ux.TrackApp;
import com.ixretra.gofree.track.ux.common.DeviceSelectListener;
import com.ixretra.gofree.track.ux.common.TimeoutTimer;
import com.ixretra.gofree.track.ux.decoration.DividerItemDecoration;
import com.ixretra.gofree.track.ux.util.PermissionHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class BTClassicBrutoDevicesFragment extends Fragment implements DeviceSelectListener {

    private static final String TAG = BTClassicBrutoDevicesFragment.class.getSimpleName();
    /**
     * Used only by disconnectDevices, which skips it when it is null.
     */
    BluetoothConnectionManager connectionManager;
    //================================ UI ========================================================================================
    @BindView(R.id.list)
    RecyclerView mRecyclerView;
    @BindView(R.id.progress_indicator)
    ProgressBar mProgressIndicator;
    //================================ Private Fields ========================================================================================

    private HashMap<String, BluetoothDevice> devicesByAddress;
    /**
     * Holds the addresses whose ACTION_UUID reply has already been handled in this scan, so later
     * replies for them are dropped. devicesByAddress holds the devices already added to the list.
     */
    private HashSet<String> interrogatedAddresses;
    /**
     * Devices found by discovery and not yet queried. interrogateNextDevice takes from the front,
     * so after sortDevices the LMU-named devices are queried first.
     */
    private ArrayList<BluetoothDevice> discoveredDevices;

    private BluetoothAdapter bluetoothAdapter;
    private TimeoutTimer timer;
    /**
     * True from startScan until onScanStopped. It blocks a second scan, and once it is cleared the
     * query chain stops.
     */
    private boolean scanning;
    private BLEDeviceRecyclerViewAdapter adapter;
    /**
     * Handles all four registered actions for the whole life of the fragment. Its callbacks read
     * and change the per-scan collections that startScan creates anew.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        // Matches by address string, so a repeated ACTION_FOUND for the same device does not queue
        // it twice.
        private Boolean isAlreadyFound(BluetoothDevice device) {
            Boolean alreadyFound = false;
            for (BluetoothDevice dev : discoveredDevices) {
                if (dev.getAddress().compareTo(device.getAddress()) == 0) {
                    alreadyFound = true;
                }
            }
            return alreadyFound;
        }

        // Only STATE_OFF and STATE_ON lead to action: turning on restarts a scan and turning off
        // ends it. The in-between states are only logged.
        private void onBluetoothStateChanged() {
            Log.d(TAG, "BT state changed to ~> " + bluetoothAdapter.getState());
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                onBluetoothDisabled();
            } else if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                onBluetoothEnabled();
            }
        }

        // Adds the device when any reported UUID string equals SERVICE_UUID. It also adds a device
        // whose name starts with "LMU", provided it reported at least one UUID, because that name
        // test sits inside the loop. devicesByAddress stops a device being added twice when
        // several of its UUIDs match. With a null array, nothing is added.
        private void parseUuids(BluetoothDevice device, Parcelable[] uuidExtra) {
            if (uuidExtra == null) {
                Log.d(TAG, "BT: " + device.getName() + " did not enumerate secondary advertisement packet with service IDs");
            } else {
                String name = device.getName();
                String address = device.getAddress();
                Log.d(TAG, "Parsing UUIDS of device " + name + " address = " + address + " UUID # = " + uuidExtra.length);

                for (Parcelable uuid : uuidExtra) {
                    String uuidStr = uuid.toString();
                    Log.d(TAG, "UUID: " + uuidStr);
                    Boolean knownUuid = ServiceUuids.SERVICE_UUID.toString().equals(uuidStr);
                    Boolean isDownloader_V2 = (name != null && ((name.startsWith("LMU"))));
                    if ((knownUuid || isDownloader_V2) && !devicesByAddress.containsKey(address)) {
                        devicesByAddress.put(address, device);
                        adapter.addDevice(device, -1);
                    }
                }
            }
        }

        // A repeated reply for an address is dropped without moving the queue on, so each device
        // advances the chain at most once.
        private void onUuidReceived(Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Parcelable[] uuidExtra = intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
            if (isAlreadyInterrogated(device)) {
                Log.d(TAG, "IGNORING DUPLICATE SERVICE DISCOVERY " + device.getAddress());
            } else {
                interrogatedAddresses.add(device.getAddress());
                parseUuids(device, uuidExtra);
                interrogateNextDevice();
            }
        }

        private Boolean isAlreadyInterrogated(BluetoothDevice device) {
            return interrogatedAddresses.contains(device.getAddress());
        }

        private void onBluetoothEnabled() {
            Log.d(TAG, "onBluetoothAdapterEnabled.... ");
            startScan();
        }

        private void onBluetoothDisabled() {
            Log.d(TAG, "onBluetoothAdapterDisabled!!!!.... ");
            stopDiscovery();
        }

        // Queries run only after discovery has stopped and while the scan is still live. Taking a
        // device starts its SDP query and cancels the scan timer, so the timeout no longer applies
        // once interrogation has begun. The reply arrives as ACTION_UUID and comes back here, and
        // an empty queue ends the scan.
        private void interrogateNextDevice() {
            if (bluetoothAdapter.isDiscovering()) {
                Log.d(TAG, "Blocking interrogation during active BT discovery scan");
            } else if (!scanning) {
                Log.d(TAG, "Scanning has been cancelled, so we will stop interrogations");
            } else if (discoveredDevices.isEmpty()) {
                onNoMoreDevices();
            } else {
                stopTimers();
                BluetoothDevice dev = discoveredDevices.remove(0);
                boolean success = dev.fetchUuidsWithSdp();
                Log.d(TAG, "Interrogating device dev = " + dev.getAddress() + " name= " + dev.getName() + " result= " + success);
            }
        }

        // Ends the scan only if no new discovery has started in the meantime.
        private void onNoMoreDevices() {
            Log.d(TAG, "onNoMoreDevicesToInterrogate");
            if (!bluetoothAdapter.isDiscovering()) {
                onScanStopped();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "action = " + action);
            // Found devices are only queued here; the UUID filter is applied later, when their
            // replies arrive.
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Log.d(TAG, "Found device with name ~> " + device.getName());
                if (!isAlreadyFound(device)) {
                    discoveredDevices.add(device);
                } else {
                    Log.d(TAG, "Has already been discovered");
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d(TAG, "BT Discovery finished.. starting interrogation");
                // Sorting before the first query puts the LMU-named devices at the front of the
                // queue.
                sortDevices();
                interrogateNextDevice();
            } else if (BluetoothDevice.ACTION_UUID.equals(action)) {
                onUuidReceived(intent);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                onBluetoothStateChanged();
            }
        }
    };

    //================================ Private Methods ========================================================================================

    private static void onDialogCancelled(DialogInterface dialog) {
    }

    private void onScanTimeout(String name) {
        checkScanResults();
    }

    /**
     * Request code 1 sends the answer to case 1 of onRequestPermissionsResult.
     */
    private void requestLocationPermission(DialogInterface dialog) {
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
    }

    /**
     * Runtime permission checks apply from API 23 (M) on; on older versions, coarse location
     * counts as granted.
     */
    private boolean needsLocationPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !PermissionHelper.INSTANCE.isLocationGranted(getActivity());
    }

    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.bt_grant_title);
        builder.setMessage(R.string.bt_grant_message);

        // Permission is requested whether the dialog is closed with OK or cancelled.
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> requestLocationPermission(dialog));
        builder.setOnCancelListener(dialog -> requestLocationPermission(dialog));
        builder.show();
    }

    /**
     * Needs a live activity, so it runs from onCreateView. It builds a one-column grid list with
     * dividers and an adapter that reports taps back to this fragment.
     */
    private void setupViews() {
        // Receivers are registered before the null-adapter check, so they stay registered until
        // onDestroy while the activity finishes.
        BluetoothManager manager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager.getAdapter();
        registerBluetoothEvents();

        // When there is no adapter, the activity is finished and adapter stays null. startScan
        // relies on bluetoothAdapter being null to skip scanning in that case.
        if (bluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }

        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        DividerItemDecoration listDivider = new DividerItemDecoration(getActivity().getDrawable(R.drawable.divider));
        mRecyclerView.addItemDecoration(listDivider);

        adapter = new BLEDeviceRecyclerViewAdapter(this);
        mRecyclerView.setAdapter(adapter);
        adapter.clear();
    }

    /**
     * One receiver is registered under four filters. The single unregisterReceiver call in
     * onDestroy removes all four registrations.
     */
    private void registerBluetoothEvents() {
        Log.d(TAG, "registerForBluetoothAdapterEvents");
        IntentFilter foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        getActivity().registerReceiver(receiver, foundFilter);

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        getActivity().registerReceiver(receiver, filter);

        IntentFilter uuidFilter = new IntentFilter(BluetoothDevice.ACTION_UUID);
        getActivity().registerReceiver(receiver, uuidFilter);

        IntentFilter adapterFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(receiver, adapterFilter);
    }

    /**
     * Shown after location permission is refused. The Settings button opens this app's details
     * page, while OK or cancel just closes the dialog. The spinner is hidden because no scan will
     * run.
     */
    private void showBluetoothDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.bt_not_enabled_title);
        builder.setMessage(R.string.bt_not_enabled_limited_func_message);
        builder.setPositiveButton(R.string.nav_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                intent.setData(uri);
                startActivity(intent);
            }
        });

        builder.setNegativeButton(android.R.string.ok, null);
        builder.setOnCancelListener(dialog -> onDialogCancelled(dialog));
        builder.show();
        hideSpinner();
    }

    private void disconnectDevices() {
        if (connectionManager != null) {
            Log.d(TAG, "Disconnecting all connected devices");
            connectionManager.disconnectAll();
        }
    }

    /**
     * Returns the adapter state at the moment of the call. If Bluetooth is off, it launches the
     * system enable prompt and returns false, and the user's answer arrives later in
     * onActivityResult with request code 1.
     */
    private Boolean ensureBluetoothEnabled() {
        if (!bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "BT is disabled, requesting user permissions");
            Intent enableBTI = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBTI, 1);
        }
        return bluetoothAdapter.isEnabled();
    }

    /**
     * Cancels and drops the current timeout so that a stale timer cannot fire checkScanResults
     * later.
     */
    private void stopTimers() {
        Log.d(TAG, "stopTimers");
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Cancels any discovery in progress before starting a fresh one. Both results are only logged.
     */
    private void startDiscovery() {
        Log.d(TAG, "doDiscovery()");
        String msg;

        if (bluetoothAdapter.cancelDiscovery()) {
            msg = "cancelDiscovery sucesses";
        } else {
            msg = "cancelDiscovery failure";
        }
        Log.d(TAG, msg);

        if (bluetoothAdapter.startDiscovery()) {
            msg = "startDiscovery sucess";
        } else {
            msg = "startDiscovery failure";
        }

        Log.d(TAG, msg);
    }


    /**
     * Empties the query queue, cancels discovery and clears scanning, and either of the first and
     * last steps stops the query chain. It also runs when no scan is active, as from onDestroy,
     * which is why both fields are null-checked.
     */
    private void stopDiscovery() {
        Log.d(TAG, "cancelDiscovery");
        if (discoveredDevices != null && !discoveredDevices.isEmpty()) {
            discoveredDevices.clear();
        }

        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }
        onScanStopped();
    }

    /**
     * Both conditions must hold. checkBluetoothReady deals with whichever one fails, Bluetooth
     * first.
     */
    private Boolean canScan() {
        return bluetoothAdapter.isEnabled() && !needsLocationPermission();
    }

    /**
     * A disabled Bluetooth is handled first: the enable prompt goes up, and the permission check
     * waits for the startScan call that onActivityResult makes.
     */
    private void checkBluetoothReady() {
        String message;
        if (!ensureBluetoothEnabled()) {
            message = "BT is turned off, abandoning scan";
        } else if (needsLocationPermission()) {
            showPermissionDialog();
            return;
        } else {
            message = "BT is prepared and ready to go";
        }
        Log.d(TAG, message);
    }

    /**
     * Every scan starts here: from onStart, from the enable and permission results, and from the
     * receiver when Bluetooth turns on. Recreating the three collections gives each scan empty
     * state, and the timer starts before discovery does.
     */
    private void startScan() {
        Log.d(TAG, "scanBTSPPDevices");
        // Without an adapter the screen is closing and there is nothing to scan with.
        if (bluetoothAdapter == null) {
            return;
        }
        if (!canScan()) {
            checkBluetoothReady();
            return;
        }

        if (scanning) {
            Log.d(TAG, "Already scanning, can't initiate another scan");
            return;
        }

        scanning = true;
        Log.d(TAG, "Scan has began");
        startTimer();
        if (adapter != null) {
            adapter.clear();
        }
        discoveredDevices = new ArrayList<BluetoothDevice>();
        devicesByAddress = new HashMap<>();
        interrogatedAddresses = new HashSet<>();
        startDiscovery();
        showSpinner();
    }

    /**
     * Does not cancel discovery or the timer. Callers that need those go through stopDiscovery or
     * stopTimers.
     */
    private void onScanStopped() {
        Log.d(TAG, "scanningStopped");
        scanning = false;
        hideSpinner();
    }

    /**
     * Posted with runOnUiThread so the view change runs on the main thread whichever thread calls
     * it. It needs the fragment to still have an activity.
     */
    private void showSpinner() {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressIndicator.setVisibility(View.VISIBLE);
                Log.d(TAG, "Start spinner");
            }
        });
    }

    private void hideSpinner() {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressIndicator.setVisibility(View.INVISIBLE);
                Log.d(TAG, "Stop spinner");
            }
        });
    }

    /**
     * Replaces any running timeout. When the TimeoutTimer callback runs, onScanTimeout checks
     * whether the scan has found anything.
     */
    private void startTimer() {
        stopTimers();
        this.timer = new TimeoutTimer(30, "BTConnectionToggle", name -> onScanTimeout(name));
    }

    /**
     * Acts only while the fragment is attached, its window has focus and the list is still empty;
     * in that case it shows a toast and stops the scan. A non-empty list lets the scan carry on.
     */
    private void checkScanResults() {
        if (this.isAdded() && this.getActivity().hasWindowFocus()) {
            if (adapter != null) {
                if (adapter.getItemCount() == 0) {
                    Log.d(TAG, "Something is wrong with the BT Scan, showing a toast");
                    getActivity().runOnUiThread(() -> showScanToast());
                    stopDiscovery();
                }
            }
        }
    }

    /**
     * Each LMU-named device is inserted at index 0 and every other device is appended. So [A,
     * LMU1, B, LMU2] becomes [LMU2, LMU1, A, B]: LMU devices first in reverse order of finding,
     * then the rest in order of finding. A null queue, before any scan, is left as it is.
     */
    private void sortDevices() {
        if (discoveredDevices == null) return;
        ArrayList<BluetoothDevice> sortList = new ArrayList<>();
        for (BluetoothDevice d : discoveredDevices){
            if(d.getName() != null && d.getName().contains("LMU")){
                sortList.add(0,d);
            }else{
                sortList.add(d);
            }
        }
        discoveredDevices = sortList;
        for (BluetoothDevice d : discoveredDevices){
            Log.i("Bruto",""+d.getName());
        }
    }


    private void showScanToast() {
        String text = getString(R.string.bt_toggle_message);
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(getActivity(), text, duration);
        toast.show();

    }

    //================================ API Methods ========================================================================================


    @Override
    public void onDeviceSelected(Object object) {
        // Stops discovery and the timer before leaving, so no scan or timeout outlives the tap.
        // The object comes from the adapter as a BluetoothDevice and is passed on under
        // "EXTRAS_DEVICE".
        stopDiscovery();
        stopTimers();
        BluetoothDevice device = (BluetoothDevice) object;
        Intent intent = new Intent(getActivity(), BrutoDeviceChecksActivity.class);
        intent.putExtra("EXTRAS_DEVICE", device);
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled enable prompt (request code 1) closes the screen, and that path returns
        // before super is called. Any other result starts a scan.
        if (requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            getActivity().finish();
            Log.d(TAG, "BT permission request has been denied");
            return;
        } else {
            Log.d(TAG, "BT permissions have been accepted");
            startScan();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //================================ Fragment Overrides ========================================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_devices, container, false);
        //check does phone support Bluetooth Low Energy
        if (!this.getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this.getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            this.getActivity().finish();
        }
        ButterKnife.bind(this, rootView);
        ((TrackApp) getActivity().getApplication()).getComponent().inject(this);
        // setupViews uses the bound views, so it comes after ButterKnife.bind.
        setupViews();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopDiscovery();
        // Any RuntimeException from unregisterReceiver, such as when the receiver is not
        // registered, is ignored.
        try {
            getActivity().unregisterReceiver(receiver);
            Log.d(TAG, "unregisterReceiver");
        } catch (RuntimeException e) {
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "OnPause()");
        // The list is emptied on every pause and a running scan is stopped; onStart begins a new
        // scan when the fragment starts again.
        if (adapter != null) {
            adapter.clear();
        }
        if (this.scanning) {
            stopDiscovery();
        }


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 1, the location request, is handled. A grant starts a scan; a refusal
        // shows the Settings dialog.
        switch (requestCode) {
            case 1: {
                // An interrupted request gives an empty array and counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "coarse location permission granted");
                    startScan();
                } else {
                    showBluetoothDisabledDialog();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "OnResume ()");
        // Each resume asks connectionManager, if present, to disconnect all devices, including on
        // return from the checks screen.
        disconnectDevices();
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "OnStart()");
        // A scan is attempted on every start, and the scanning guard in startScan stops a second
        // one while a scan is running.
        startScan();
    }
}
