/*
 * Checks the Bluetooth LE device list reached from the navigation screen. It lists advertising
 * devices and opens a device's checks, asks for location access and for Bluetooth to be switched
 * on, and closes with a message when the hardware is missing. Coming back from the checks
 * disconnects and scans again. Each test sets up the phone's state before opening the list, mostly
 * through Phone.ready.
 */
package com.ixretra.gofree.track.ux.devices;

import static com.ixretra.gofree.track.Phone.app;
import static com.ixretra.gofree.track.Phone.dialogTitle;
import static com.ixretra.gofree.track.Phone.pump;
import static com.ixretra.gofree.track.Phone.pumpUntil;
import static com.ixretra.gofree.track.Phone.rows;
import static com.ixretra.gofree.track.Phone.screen;
import static com.ixretra.gofree.track.Phone.start;
import static com.ixretra.gofree.track.Phone.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.ixretra.gofree.track.Phone;
import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.host.TrackDevice;
import com.ixretra.gofree.track.ux.nav.NavigationActivity;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BleDevicesTest {
    private TrackDevice track;

    /**
     * The three devices differ in name and in the flag passed to advertise; only those passed true
     * are listed, the nameless one as Unknown device.
     */
    private void advertise() {
        track = new TrackDevice("00:11:22:33:44:01", "Track 1", "4123456789").advertise(true);
        new TrackDevice("00:11:22:33:44:02", "Speaker", "0").advertise(false);
        new TrackDevice("00:11:22:33:44:03", null, "0").advertise(true);
    }

    /**
     * start registers the screen with Phone so that screen(nav) can drive its lifecycle later; the
     * tap and the 50 ms pump let the list fill.
     */
    private static NavigationActivity openList() {
        NavigationActivity nav = start(NavigationActivity.class, new Intent());
        nav.findViewById(R.id.nav_ble_devices).performClick();
        pump(50);
        return nav;
    }

    /**
     * The tests compare which rows are there, not their order.
     */
    private static List<String> sorted(List<String> texts) {
        Collections.sort(texts);
        return texts;
    }

    private static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.list);
    }

    @Test
    public void listsEachAdvertisingDeviceOnceAndOpensItsChecks() {
        Phone.ready();
        advertise();
        NavigationActivity nav = openList();

        RecyclerView list = list(nav);
        List<String> names = rows(list, R.id.text_device_name);
        assertEquals(Arrays.asList("Track 1", "Unknown device"), sorted(names));
        // Both listed devices' addresses appear, the named one and the nameless one.
        assertEquals(Arrays.asList("00:11:22:33:44:01", "00:11:22:33:44:03"), sorted(rows(list, R.id.text_device_address)));

        // Tapping the Track 1 row starts the checks screen with the same BluetoothDevice object as
        // EXTRAS_DEVICE, and no LE scan is still running afterwards.
        Phone.row(list, R.id.text_device_name, "Track 1").performClick();
        Intent checks = shadowOf(nav).getNextStartedActivity();
        assertEquals(BrutoDeviceChecksActivity.class.getName(), checks.getComponent().getClassName());
        assertSame(track.device, checks.getParcelableExtra("EXTRAS_DEVICE"));
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void asksForLocationAfterItsRationaleAndListsOnceGranted() {
        Phone.ready();
        // Location access is denied after ready, so the list first shows a dialog; dismissing it
        // and pumping leads to the permission request checked next.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        NavigationActivity nav = openList();
        ShadowDialog.getLatestDialog().dismiss();
        pump(50);

        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(nav).getLastRequestedPermission().requestedPermissions[0]);
        advertise(); // Android gives scan results only to an app with location access
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The grant is delivered by calling onRequestPermissionsResult directly, using the request
        // code the activity asked with.
        nav.onRequestPermissionsResult(shadowOf(nav).getLastRequestedPermission().requestCode,
                new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        pump(50);
        assertEquals(Arrays.asList("Track 1", "Unknown device"), sorted(rows(list(nav), R.id.text_device_name)));
    }

    @Test
    public void asksToSwitchBluetoothOnAndClosesWhenDeclined() {
        Phone.ready();
        // with Bluetooth off there is no LE scanner either
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        NavigationActivity nav = openList();

        // Declining the request to enable Bluetooth finishes the navigation screen; pausing it
        // through its controller moves the lifecycle on as Android would after finish.
        Phone.declineBluetooth(nav);
        assertTrue(nav.isFinishing());
        screen(nav).pause();
    }

    @Test
    public void withoutBluetoothShowsWhyAndCloses() {
        // Only the LE feature and location access are set here; Bluetooth itself is marked
        // unsupported, so the list shows the not-supported toast and finishes.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        NavigationActivity nav = openList();

        assertEquals(app().getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(nav.isFinishing());
        screen(nav).pause();
    }

    @Test
    public void withoutBluetoothLeShowsWhyAndCloses() {
        Phone.ready();
        // With the LE feature absent, the list shows the other message, ble_not_supported, and
        // finishes.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        NavigationActivity nav = openList();

        assertEquals(app().getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(nav.isFinishing());
    }

    @Test
    public void comingBackDisconnectsAndScansAgainFromAnEmptyList() throws Exception {
        Phone.ready();
        // Only one device advertises here, so after coming back the list must hold exactly one
        // row.
        track = new TrackDevice("00:11:22:33:44:01", "Track 1", "4123456789").advertise(true);
        NavigationActivity nav = openList();
        RecyclerView list = list(nav);
        Phone.row(list, R.id.text_device_name, "Track 1").performClick();
        // follow pauses the navigation screen, starts the checks screen and stops the navigation
        // screen; by then the list has been emptied.
        BrutoDeviceChecksActivity checks = (BrutoDeviceChecksActivity) Phone.follow(nav);
        assertEquals(0, list.getAdapter().getItemCount());

        // no cloud here: the access check fails with the link up, and cancelling closes the checks
        pumpUntil(() -> dialogTitle() != null);
        // Tapping the negative button of the dialog finishes the checks screen.
        tapDialog(DialogAction.NEGATIVE);
        assertTrue(checks.isFinishing());
        // Mirrors Android going back: the finishing checks screen pauses, the navigation screen
        // restarts and resumes, and then the checks screen stops and is destroyed.
        screen(checks).pause();
        screen(nav).restart().start().resume();
        screen(checks).stop().destroy();
        pump(50);
        // Each connection records a BluetoothGatt on the shadow device; the last one must be
        // closed, showing the link was dropped, and a fresh scan refills the list with just Track
        // 1.
        List<BluetoothGatt> links = shadowOf(track.device).getBluetoothGatts();
        assertTrue(shadowOf(links.get(links.size() - 1)).isClosed());
        assertEquals(Arrays.asList("Track 1"), rows(list, R.id.text_device_name));
    }
}
