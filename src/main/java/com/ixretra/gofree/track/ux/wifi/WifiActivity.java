/*
 * Shows the networks the connected device reports. On each resume the list is cleared and
 * DeviceService queues and starts a Wi-Fi listing command. The reply arrives through
 * onDevicesListed, which appends every entry to the adapter. The activity registers itself with
 * the connection manager as an event listener once, in onCreate.
 */
package com.ixretra.gofree.track.ux.wifi;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.bluetooth.bruto.BluetoothConnectionManager;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoDeviceInfo;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoEventListener;
import com.ixretra.gofree.track.core.device.DeviceService;
import com.ixretra.gofree.track.core.device.DeviceStore;
import com.ixretra.gofree.track.ux.TrackApp;
import com.ixretra.gofree.track.ux.common.DeviceSelectListener;

import java.util.ArrayList;

/**
 * Lists the Wi-Fi networks the current device sees; a row opens the password screen for it.
 */
public class WifiActivity extends AppCompatActivity implements DeviceSelectListener, BrutoEventListener {
    /**
     * Package-private so that the members injector in this package can assign them during inject.
     */
    BluetoothConnectionManager bluetoothConnectionManager;
    DeviceService deviceService;
    DeviceStore deviceStore;
    private WifiRecyclerViewAdapter adapter;

    public static Intent createIntent(Context context) {
        return new Intent(context, WifiActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ((TrackApp) getApplication()).getComponent().inject(this);
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new WifiRecyclerViewAdapter(this);
        list.setAdapter(adapter);
        // Needs the injected manager, so it must come after the inject call above, which leaves
        // the field null until it runs.
        bluetoothConnectionManager.addListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing first keeps rows from piling up when the user comes back from the password
        // screen and the list is requested again.
        adapter.clear();
        deviceService.listNetworks();
    }

    @Override
    public void onDevicesListed(BluetoothDevice device, ArrayList<BrutoDeviceInfo> networks) {
        // An empty list adds nothing, and entries are appended in the order the device sent them.
        for (BrutoDeviceInfo network : networks) {
            adapter.add(network);
        }
    }

    @Override
    public void onDeviceSelected(Object network) {
        // the rows open the password screen themselves
    }
}
