/*
 * Robolectric tests of BLEDeviceDetailActivity, opened through Phone.openDetail against a
 * TrackCloud that is started before and stopped after each test. They compare the screen for two
 * ESNs: a placeholder photo with the photo button for one, and a loaded photo without the button
 * for the other. They also cover a security toggle that reaches the cloud record, the Wi-Fi text
 * when the device is joined but names no network, and the "Disconnected" alert that Bluetooth
 * turning off or this device's link dropping raises.
 */
package com.ixretra.gofree.track.ux.devices;

import static com.ixretra.gofree.track.Phone.app;
import static com.ixretra.gofree.track.Phone.dialogTitle;
import static com.ixretra.gofree.track.Phone.pump;
import static com.ixretra.gofree.track.Phone.pumpUntil;
import static com.ixretra.gofree.track.Phone.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.ixretra.gofree.track.Phone;
import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.host.TrackCloud;
import com.ixretra.gofree.track.host.TrackDevice;

import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDetailTest {
    private TrackCloud cloud;

    @Before
    public void setUp() throws IOException {
        Phone.ready();
        cloud = new TrackCloud().start();
    }

    @After
    public void tearDown() throws IOException {
        cloud.stop();
    }

    @Test
    public void showsTheAdminTheVesselProfileAndSwitchesItsSecurity() throws Exception {
        BLEDeviceDetailActivity detail = Phone.openDetail("4123456789");

        assertEquals("Track 1", ((TextView) detail.findViewById(R.id.textDeviceName)).getText().toString());
        ImageView photo = detail.findViewById(R.id.image_vessel);
        // The image must come from the placeholder resource, not from a loaded photo.
        assertEquals(R.drawable.image_placeholder, shadowOf(photo.getDrawable()).getCreatedFromResId());
        CheckBox security = detail.findViewById(R.id.checkbox_security_system);
        assertTrue(security.isChecked());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.button_vessel_change_icon).getVisibility());

        pump(300);
        Phone.tap(security);
        // The tap's effect is checked on the cloud's stored record, whose securityStatus must
        // become the string "false".
        pumpUntil(() -> "false".equals(cloud.device("4123456789").get("securityStatus").getAsString()));
    }

    @Test
    public void showsOthersTheVesselPhotoWithoutThePhotoButton() throws Exception {
        // Seeds this device's cloud record with securityStatus "true" before the screen loads it.
        cloud.device("4123456790").addProperty("securityStatus", "true");
        BLEDeviceDetailActivity detail = Phone.openDetail("4123456790");

        ImageView photo = detail.findViewById(R.id.image_vessel);
        // The photo arrives asynchronously, so the test waits for any drawable before checking
        // that it is not the placeholder.
        pumpUntil(() -> photo.getDrawable() != null);
        assertNotEquals(R.drawable.image_placeholder, shadowOf(photo.getDrawable()).getCreatedFromResId());
        assertTrue(((CheckBox) detail.findViewById(R.id.checkbox_security_system)).isChecked());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.button_vessel_change_icon).getVisibility());
    }

    @Test
    public void aDeviceOnANetworkItDoesNotNameLeavesTheWifiStatusAsItIs() throws Exception {
        TrackDevice track = new TrackDevice("00:11:22:33:44:01", "Track 1", "4123456789").advertise(true);
        // The device reports being joined, while the phone's saved WIFI_SSID is Marina, a network
        // the device does not name.
        track.joined = true;
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("WIFI_SSID", "Marina").apply();
        BLEDeviceDetailActivity detail = Phone.openDetail(track);

        pumpUntil(() -> track.received.contains("WIFI?"));
        // Waiting for WIFI? only shows that the query was sent; the extra pump lets the reply be
        // handled before the labels are read.
        pump(300);
        assertEquals("not connected", ((TextView) detail.findViewById(R.id.txvWifiStatus)).getText().toString());
        // The name label has two spaces before ">>".
        assertEquals("Wi-Fi unknown  >>", ((TextView) detail.findViewById(R.id.txt_wifi_name)).getText().toString());
    }

    @Test
    public void bluetoothSwitchedOffShowsTheDisconnectedAlertWhoseOkCloses() throws Exception {
        BLEDeviceDetailActivity detail = Phone.openDetail("4123456789");

        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        pump(50);
        assertEquals("Disconnected", dialogTitle());
        // NEGATIVE is the alert's OK here, and tapping it finishes the detail screen.
        tapDialog(DialogAction.NEGATIVE);
        assertTrue(detail.isFinishing());
    }

    @Test
    public void onlyTheVesselDevicesLostLinkShowsTheDisconnectedAlert() throws Exception {
        Phone.openDetail("4123456789");

        // The unrelated address goes first and must raise no dialog (dialogTitle is null). If it
        // came second, an alert already raised by the device's own address would hide the check.
        for (String address : new String[] {"00:11:22:33:44:99", "00:11:22:33:44:01"}) {
            app().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE,
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)));
            pump(50);
            assertEquals(address.endsWith("99") ? null : "Disconnected", dialogTitle());
        }
    }
}
