/*
 * Prefills the SSID from a parcelable WIFI_INFO extra when one is present. On send it builds a
 * network from whatever the SSID field then holds, so an edited name wins. DeviceService queues
 * the set and query commands and starts them, the SSID is stored, and the screen closes without
 * waiting for the device's answer.
 */
package com.ixretra.gofree.track.ux.wifi;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.bluetooth.bruto.BluetoothConnectionManager;
import com.ixretra.gofree.track.bluetooth.bruto.BrutoDeviceInfo;
import com.ixretra.gofree.track.core.device.DeviceService;
import com.ixretra.gofree.track.core.device.DeviceStore;
import com.ixretra.gofree.track.ux.TrackApp;

/**
 * Asks for the password of a network (WIFI_INFO, or one typed in), gives the network to the
 * device and keeps it as the saved network.
 */
public class WifiPasswordActivity extends AppCompatActivity {
    /**
     * Package-private for the members injector; null until inject runs in onCreate.
     */
    BluetoothConnectionManager bluetoothConnectionManager;
    DeviceService deviceService;
    DeviceStore deviceStore;
    private EditText ssidField;
    private EditText passwordField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_password);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ((TrackApp) getApplication()).getComponent().inject(this);
        ssidField = findViewById(R.id.edit_wifi_ssid);
        passwordField = findViewById(R.id.edit_wifi_password);
        BrutoDeviceInfo network = getIntent().getParcelableExtra("WIFI_INFO");
        if (network != null) {
            ssidField.setText(network.getSsid());
        }
        findViewById(R.id.button_wifi_send).setOnClickListener(v -> sendNetwork());
    }

    private void sendNetwork() {
        BrutoDeviceInfo network = new BrutoDeviceInfo(ssidField.getText().toString());
        deviceService.sendNetwork(network, passwordField.getText().toString());
        // Stored even if the device later rejects the network, since nothing here waits for a
        // reply; an empty password is sent as an empty string.
        deviceStore.saveWifiInfo(network);
        finish();
    }
}
