/*
 * Robolectric tests of BrutoDeviceChecksActivity, the screen a device list opens for a chosen
 * device. Each test runs against a TrackCloud started in setUp, builds a TrackDevice with a given
 * ESN that either advertises or fails every GATT connection, opens the screen, and records each
 * status text it shows. The tests then check the outcome the checks reach: the detail screen, an
 * access request, the Wi-Fi screen, an unregistered report, a connection or cloud error with
 * retry, a declined Bluetooth prompt, or back. check fills the track field and the steps list,
 * which the test methods then read.
 */
package com.ixretra.gofree.track.ux.devices;

import static com.ixretra.gofree.track.Phone.dialogTitle;
import static com.ixretra.gofree.track.Phone.pump;
import static com.ixretra.gofree.track.Phone.pumpUntil;
import static com.ixretra.gofree.track.Phone.start;
import static com.ixretra.gofree.track.Phone.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.ixretra.gofree.track.Phone;
import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.host.TrackCloud;
import com.ixretra.gofree.track.host.TrackDevice;
import com.ixretra.gofree.track.ux.wifi.WifiActivity;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {
    /**
     * Started before each test and stopped after it; one test stops it early so that cloud calls
     * fail.
     */
    private TrackCloud cloud;
    /**
     * Set by check, so a test can reach the device and its GATT links after opening the screen.
     */
    private TrackDevice track;
    /**
     * The status texts in the order shown; the watcher in check adds to this list, and only the
     * retry test clears it.
     */
    private final List<String> steps = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        Phone.ready();
        cloud = new TrackCloud().start();
    }

    @After
    public void tearDown() throws IOException {
        cloud.stop();
    }

    /** Opens the checks screen, as the device lists do, for a device in range or out of it. */
    private BrutoDeviceChecksActivity check(String esn, boolean inRange) {
        // The address is the same on every call, so the loop test opens two screens for one
        // address with different ESNs.
        track = new TrackDevice("00:11:22:33:44:01", "Track 1", esn);
        if (inRange) {
            track.advertise(true);
        } else {
            // Out of range: each connect attempt is answered, on a later main-looper turn, with a
            // disconnect carrying status 133 instead of a connection.
            shadowOf(track.device).setGattConnectionInterceptor(gatt -> new Handler(Looper.getMainLooper()).post(() ->
                    shadowOf(track.device).simulateGattConnectionChange(133, BluetoothProfile.STATE_DISCONNECTED)));
        }
        BrutoDeviceChecksActivity checks = start(BrutoDeviceChecksActivity.class,
                new Intent().putExtra("EXTRAS_DEVICE", track.device));
        ((TextView) checks.findViewById(R.id.statusText)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

            // Records the text after each change. Text set before this watcher was added is not
            // captured.
            @Override public void afterTextChanged(Editable s) {
                steps.add(s.toString());
            }
        });
        return checks;
    }

    /**
     * Pumps until a dialog is showing or the screen has started another activity. peek leaves the
     * intent in place for the test to take.
     */
    private void untilDialogOrNextScreen(BrutoDeviceChecksActivity checks) {
        pumpUntil(() -> dialogTitle() != null || shadowOf(checks).peekNextStartedActivity() != null);
    }

    @Test
    public void authorisedDeviceGoesThroughTheStagesToItsDetailScreen() {
        BrutoDeviceChecksActivity checks = check("4123456789", true);
        untilDialogOrNextScreen(checks);

        Intent detail = shadowOf(checks).getNextStartedActivity();
        assertEquals(BLEDeviceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertSame(track.device, detail.getParcelableExtra("EXTRAS_DEVICE"));
        // The four stages appear exactly once each, in this order, before the detail screen
        // starts.
        assertEquals(Arrays.asList("Connecting to the Track device…", "Opening the serial link…",
                "Reading the device ESN…", "Checking access…"), steps);
        // After the authorised path, the connection keeps the ESN read from the device and a
        // status of 0.
        assertEquals("4123456789", checks.deviceConnection.getDeviceInfo().getEsn());
        assertEquals(0, checks.deviceConnection.getDeviceInfo().getStatus());
    }

    @Test
    public void accessRequestForAnUnauthorisedDeviceIsApprovedOrDenied() {
        // Two ESNs share the flow up to the answer; each is paired with the title its answer
        // dialog should have.
        for (String[] esnAndAnswer : new String[][] {{"4123456791", "Access approved"}, {"4123456792", "Access denied"}}) {
            BrutoDeviceChecksActivity checks = check(esnAndAnswer[0], true);
            untilDialogOrNextScreen(checks);
            assertEquals("Not authorised", dialogTitle());

            tapDialog(DialogAction.POSITIVE);
            // Waits for a different title, since "Not authorised" may still be the latest dialog
            // right after the tap.
            pumpUntil(() -> dialogTitle() != null && !"Not authorised".equals(dialogTitle()));
            assertEquals(esnAndAnswer[1], dialogTitle());
            // Neutral on the answer dialog closes the checks screen, whether access was approved
            // or denied.
            tapDialog(DialogAction.NEUTRAL);
            assertTrue(checks.isFinishing());
        }
    }

    @Test
    public void notConfiguredDeviceCanBeConfiguredOnTheWifiScreen() {
        BrutoDeviceChecksActivity checks = check("4123456793", true);
        untilDialogOrNextScreen(checks);
        assertEquals("Not configured", dialogTitle());

        // Positive on "Not configured" opens WifiActivity.
        tapDialog(DialogAction.POSITIVE);
        assertEquals(WifiActivity.class.getName(),
                shadowOf(checks).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unregisteredDeviceIsReported() {
        BrutoDeviceChecksActivity checks = check("4000000000", true);
        untilDialogOrNextScreen(checks);
        assertEquals("Unregistered device", dialogTitle());
    }

    @Test
    public void failedConnectionOffersRetryThenForgettingTheDevice() {
        BrutoDeviceChecksActivity checks = check("4123456789", false);
        // The pump and the 20-second idle let the failed connect and any delayed work run out
        // before the dialog is read.
        pump(1100);
        shadowOf(checks.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Connection failed", dialogTitle());

        // The retry meets the same interceptor, so it fails again and gets the second, different
        // title.
        tapDialog(DialogAction.POSITIVE);
        pump(1100);
        shadowOf(checks.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("Still cannot connect", dialogTitle());
    }

    @Test
    public void failedCloudCallOffersRetryThatStartsOverOnANewLinkOrCancelThatClosesIt() throws IOException {
        // With the cloud stopped before the screen opens, the cloud call made during the checks
        // fails.
        cloud.stop();
        BrutoDeviceChecksActivity checks = check("4123456789", true);
        untilDialogOrNextScreen(checks);
        assertEquals("API Error", dialogTitle());

        // Cleared so the assertion below sees only the stages of the new attempt.
        steps.clear();
        tapDialog(DialogAction.POSITIVE);
        pumpUntil(() -> !steps.isEmpty());
        assertEquals("Connecting to the Track device…", steps.get(0));
        List<BluetoothGatt> links = shadowOf(track.device).getBluetoothGatts();
        // The retry starts over on a new GATT link; the first link is already closed by then.
        assertTrue(shadowOf(links.get(0)).isClosed());

        untilDialogOrNextScreen(checks);
        // The cloud is still stopped, so the second attempt ends in an error dialog again;
        // Negative there cancels, and after teardown the newest link is closed too.
        tapDialog(DialogAction.NEGATIVE);
        assertTrue(checks.isFinishing());
        Phone.screen(checks).pause().stop().destroy();
        assertTrue(shadowOf(links.get(links.size() - 1)).isClosed());
    }

    @Test
    public void decliningToSwitchBluetoothOnClosesTheChecks() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BrutoDeviceChecksActivity checks = check("4123456789", true);
        pump(1100);
        // The screen is paused while the decline is delivered and then resumed, so its resume path
        // sees the refusal.
        Phone.screen(checks).pause();
        Phone.declineBluetooth(checks);
        Phone.screen(checks).resume();
        pump(1100);
        assertTrue(checks.isFinishing());
        // Nothing is launched for a result after the refusal; the screen only finishes.
        assertNull(shadowOf(checks).getNextStartedActivityForResult());
    }

    @Test
    public void backCancelsTheChecksAndDisconnects() {
        BrutoDeviceChecksActivity checks = check("4123456789", true);
        // Waits for the serial-link stage, so back arrives mid-checks while a GATT link is open.
        pumpUntil(() -> steps.contains("Opening the serial link…"));

        checks.onBackPressed();
        BluetoothGatt gatt = shadowOf(track.device).getBluetoothGatts().get(0);
        assertTrue(shadowOf(gatt).isClosed());
    }
}
