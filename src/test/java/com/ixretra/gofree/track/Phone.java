package com.ixretra.gofree.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.ixretra.gofree.track.host.TrackDevice;
import com.ixretra.gofree.track.ux.devices.BLEDeviceDetailActivity;
import com.ixretra.gofree.track.ux.devices.BrutoDeviceChecksActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the tests share: the phone's state, running the main thread while the app's own threads
 * work, starting screens as Android does, and reading what they show.
 */
public final class Phone {
    /**
     * Maps each activity built by start to its controller, so tests can drive its lifecycle later.
     */
    private static final Map<Activity, ActivityController<?>> SCREENS = new WeakHashMap<>();

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Bluetooth LE hardware, switched on, and location access granted. */
    public static void ready() {
        // With LE hardware, an enabled adapter and coarse location granted, screens that check
        // these go on.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** Declines the app's request to switch Bluetooth on. */
    public static void declineBluetooth(Activity activity) {
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        // Fails the test unless the next activity started for a result is the enable request.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
    }

    /** Runs the main thread, its clock going at about real speed, until condition holds. */
    public static void pumpUntil(BooleanSupplier condition) {
        // The deadline uses the wall clock, not the looper's clock: the wait gives up after 20
        // seconds of real time.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Short slices let the app's own threads make progress between runs of the main
            // thread.
            pump(10);
        }
    }

    public static void pump(long millis) {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            // Each 10 ms of looper time is matched by a 10 ms sleep, so the main thread's clock
            // keeps close to real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start and resume; window focus is then given, as a visible screen
        // would have it.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true);
        SCREENS.put(screen.get(), screen);
        return screen.get();
    }

    /** The lifecycle of a screen that start started. */
    public static ActivityController<?> screen(Activity activity) {
        // Returns null for an activity that start did not build.
        return SCREENS.get(activity);
    }

    /**
     * Starts the activity that from asked Android to start, pausing from before and stopping it
     * after, as Android does.
     */
    public static Activity follow(Activity from) throws ClassNotFoundException {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("an activity was started", intent);
        // from is paused before the next screen starts and stopped after it, in Android's order.
        screen(from).pause();
        // The class comes from the component name in the intent that was started.
        Activity next = start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        screen(from).stop();
        return next;
    }

    /** Reaches the detail screen as a user does: through the checks of an authorised device. */
    public static BLEDeviceDetailActivity openDetail(String esn) throws ClassNotFoundException {
        return openDetail(new TrackDevice("00:11:22:33:44:01", "Track 1", esn).advertise(true));
    }

    public static BLEDeviceDetailActivity openDetail(TrackDevice track) throws ClassNotFoundException {
        BrutoDeviceChecksActivity checks = start(BrutoDeviceChecksActivity.class,
                new Intent().putExtra("EXTRAS_DEVICE", track.device));
        // Waits until the checks screen asks for the next screen.
        pumpUntil(() -> shadowOf(checks).peekNextStartedActivity() != null);
        BLEDeviceDetailActivity detail = (BLEDeviceDetailActivity) follow(checks);
        // The detail screen counts as loaded once pbVesselImage turns INVISIBLE.
        pumpUntil(() -> detail.findViewById(R.id.pbVesselImage).getVisibility() == View.INVISIBLE);
        return detail;
    }

    /** The title of the material dialog on screen, or null. */
    public static String dialogTitle() {
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // A dialog that was dismissed also gives null.
        return dialog != null && dialog.isShowing() ? dialog.getTitleView().getText().toString() : null;
    }

    /**
     * The latest dialog must be a MaterialDialog that is present, or the cast or the call throws.
     */
    public static void tapDialog(DialogAction action) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
    }

    /**
     * Taps view and lets the main thread run, as a frame would: ButterKnife's debounced clicks are
     * allowed again only then.
     */
    public static void tap(View view) {
        view.performClick();
        // idle runs the tasks the click queued before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row of list whose view id shows text. */
    public static View row(RecyclerView list, int id, String text) {
        // If no row shows text, indexOf gives -1 and getChildAt returns null.
        return list.getChildAt(rows(list, id).indexOf(text));
    }

    /** The text of view id in each row of list. */
    public static List<String> rows(RecyclerView list, int id) {
        // Measuring and laying out at 1000 by 2000 makes the list create its rows; only rows that
        // fit are read.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }
}
