/*
 * Robolectric tests of the classic-device list reached from the navigation screen. Each test
 * starts NavigationActivity, clicks its classic-devices entry, and then drives one situation
 * through the Phone and TrackDevice helpers: discovery with answers to the service-record queries,
 * a discovery timeout, an adapter that is off or missing, or a refused location permission. The
 * checks look at what the screen shows (list rows, spinner visibility, toasts, dialog titles) or
 * what it does next (the activity it starts, or finishing). openList and dialogTitle hold the
 * steps that several tests share.
 */
package com.ixretra.gofree.track.ux.devices;

import static com.ixretra.gofree.track.Phone.app;
import static com.ixretra.gofree.track.Phone.pump;
import static com.ixretra.gofree.track.Phone.rows;
import static com.ixretra.gofree.track.Phone.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixretra.gofree.track.Phone;
import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.host.TrackDevice;
import com.ixretra.gofree.track.ux.nav.NavigationActivity;

import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ClassicDevicesTest {

    /**
     * Starts the navigation screen with an empty intent and taps the classic-devices entry. It
     * then pumps, so the list's start-up work (starting discovery, or showing a dialog or toast)
     * has run before the caller checks anything.
     */
    private static NavigationActivity openList() {
        NavigationActivity nav = start(NavigationActivity.class, new Intent());
        nav.findViewById(R.id.nav_classic_devices).performClick();
        pump(50);
        return nav;
    }

    /**
     * Reads the title view of the most recent dialog, so a dialog must already have been shown
     * when this is called.
     */
    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void listsSerialPortAndLmuDevicesAskingLmuFirstAndOpensChecks() {
        Phone.ready();
        TrackDevice track = new TrackDevice("00:11:22:33:44:01", "Track 1", "4123456789");
        TrackDevice lmu = new TrackDevice("00:11:22:33:44:02", "LMU-2", "4123456790");
        TrackDevice speaker = new TrackDevice("00:11:22:33:44:03", "Speaker", "0");
        NavigationActivity nav = openList();
        View spinner = nav.findViewById(R.id.progress_indicator);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(View.VISIBLE, spinner.getVisibility());

        // Discovery reports Speaker twice and before the others. The asserts below show that
        // queries are not sent in discovery order, that only one query is pending at a time, and
        // that each next query goes out only after the previous answer has been pumped through.
        TrackDevice.discover(app(), speaker, lmu, track, speaker);
        pump(50);
        // answerSdp returns whether the device had been asked, so true here means LMU-2 was
        // queried before Speaker and Track 1.
        assertTrue("LMU devices are asked first", lmu.answerSdp(app(), false));
        // Speaker is not asked until LMU-2's answer has been handled, which is why the first call
        // is false and the call after the pump is true.
        assertFalse(speaker.answerSdp(app(), false));
        pump(50);
        assertTrue(speaker.answerSdp(app(), false));
        pump(50);
        // the system often repeats a result: the repeat asks no further device and ends nothing
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID).putExtra(BluetoothDevice.EXTRA_DEVICE, speaker.device));
        pump(50);
        // Track 1 has still not answered, so the duplicate result for Speaker must not have hidden
        // the spinner.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertTrue(track.answerSdp(app(), true));
        pump(50);

        RecyclerView list = nav.findViewById(R.id.list);
        // Speaker answered false and is left out, while LMU-2 is listed even though it also
        // answered false. The rows follow the query order, not the discovery order.
        assertEquals(Arrays.asList("LMU-2", "Track 1"), rows(list, R.id.text_device_name));
        // The spinner becomes INVISIBLE, not GONE, once the last queued device has answered.
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        Phone.row(list, R.id.text_device_name, "Track 1").performClick();
        Intent checks = shadowOf(nav).getNextStartedActivity();
        assertEquals(BrutoDeviceChecksActivity.class.getName(), checks.getComponent().getClassName());
        // The very BluetoothDevice object from the row travels under "EXTRAS_DEVICE", which is the
        // key the checks screen reads.
        assertSame(track.device, checks.getParcelableExtra("EXTRAS_DEVICE"));
    }

    @Test
    public void findingNothingBeforeTheTimeoutSaysSoAndStops() {
        Phone.ready();
        NavigationActivity nav = openList();

        // Advances the main looper's clock by 30 seconds with nothing found, so the list's timeout
        // fires.
        shadowOf(nav.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(app().getString(R.string.bt_toggle_message), ShadowToast.getTextOfLatestToast());
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(View.INVISIBLE, nav.findViewById(R.id.progress_indicator).getVisibility());
    }

    @Test
    public void asksToSwitchBluetoothOnAndClosesWhenDeclined() {
        Phone.ready();
        // Bluetooth is off, so opening the list should prompt the user to switch it on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        NavigationActivity nav = openList();

        // Refusing that prompt finishes the navigation screen itself, not just the list.
        Phone.declineBluetooth(nav);
        assertTrue(nav.isFinishing());
    }

    @Test
    public void withoutBluetoothShowsWhyAndCloses() {
        // Phone.ready is not called here; the LE feature is reported present, but the adapter is
        // marked unsupported.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        NavigationActivity nav = openList();

        assertEquals(app().getString(R.string.error_bluetooth_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(nav.isFinishing());
        // Drives the finishing screen through pause, stop and destroy, so its teardown also runs
        // with no adapter.
        Phone.screen(nav).pause().stop().destroy();
    }

    @Test
    public void asksForLocationAndSaysWhatIsLimitedWhenRefused() {
        Phone.ready();
        // Coarse location is denied before the list opens, so the list first shows the
        // bt_grant_title dialog to explain the request.
        shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        NavigationActivity nav = openList();
        assertEquals(app().getString(R.string.bt_grant_title), dialogTitle());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump(50);
        // The dialog's positive button leads to a runtime request, and the first permission in it
        // is coarse location.
        ShadowActivity.PermissionsRequest request = shadowOf(nav).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);
        // The denial is fed back by hand, using the recorded request code and permission list.
        nav.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // After the refusal a second dialog, with the bt_not_enabled_title title, replaces the
        // grant dialog.
        assertEquals(app().getString(R.string.bt_not_enabled_title), dialogTitle());
    }
}
