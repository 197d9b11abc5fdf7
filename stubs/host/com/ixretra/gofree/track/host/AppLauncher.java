package com.ixretra.gofree.track.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app the way Android does, under Robolectric (its host here): the application, then
 * the launcher activity from the manifest, with the three stand-ins up (a Track device, the cloud
 * API and S3). Prints what the screen shows. -Dtap="label,label" taps those labels in turn, as a
 * user would ("hint=text" types into a field, "back" presses back), and prints each screen that
 * follows; an activity the app starts is started too, and a finished one returns to the one below.
 * When the app asks the system for a picture, the user picks or takes one. -Dactivity=.ux.X
 * starts that activity instead of the launcher, with the stand-in device as EXTRAS_DEVICE.
 * Run: mvn -q test -Dtest=AppLauncher [-Dactivity=...] [-Dtap=...]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    private Activity screen;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the phone: Bluetooth LE, switched on; the user has granted what the app asks for
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        TrackCloud cloud = new TrackCloud().start();
        JsonObject upload = cloud.data.getAsJsonObject("upload");
        S3StandIn s3 = S3StandIn.start(upload.get("bucket").getAsString(), upload.get("region").getAsString());
        TrackDevice device = new TrackDevice("00:11:22:33:44:55", "Track 4123", "4123456789").advertise(true);
        device.networks.put("Marina", "harbour-light");
        device.networks.put("Clubhouse", "anchor");
        device.serveSpp();
        try {
            // -Dactivity=.ux.X starts that activity instead, as a caller would, with the device
            String activity = System.getProperty("activity", "");
            Intent launch = activity.isEmpty()
                    ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                    : new Intent().setClassName(app, (activity.startsWith(".") ? app.getPackageName() : "") + activity)
                            .putExtra("EXTRAS_DEVICE", device.device);
            open(launch);
            String taps = System.getProperty("tap", "");
            for (String label : taps.isEmpty() ? new String[0] : taps.split(",")) {
                System.out.println("\n> " + label.trim());
                if (label.trim().equals("back")) {
                    screen.onBackPressed();
                } else {
                    tap(label.trim());
                }
                settle();
                if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                    TrackDevice.discover(app, device);
                    settle();
                }
                while (device.answerSdp(app, true)) {
                    settle();
                }
                if (!followStartedActivity()) {
                    closeFinished();
                }
            }
        } finally {
            s3.stop();
            cloud.stop();
        }
    }

    private void open(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> below = screens.peek();
        if (below != null) {
            below.pause();
        }
        screens.push(Robolectric.buildActivity(type, intent).setup().windowFocusChanged(true));
        screen = screens.peek().get();
        if (below != null) {
            below.stop();
        }
        settle();
        print();
        followStartedActivity();
    }

    /** Starts what the app asked to start, if anything; tells whether it did. */
    private boolean followStartedActivity() throws Exception {
        Intent started = shadowOf(screen).getNextStartedActivity();
        if (started == null) {
            return false;
        }
        if (started.getComponent() != null
                && started.getComponent().getPackageName().equals(screen.getPackageName())) {
            System.out.println("\n(the app starts " + started.getComponent().getShortClassName() + ")");
            open(started);
        } else {
            System.out.println("\n(the app asks the system: " + started.getAction() + " " + started.getDataString() + ")");
            answerAsTheSystem(started);
            print();
        }
        return true;
    }

    /** The picture a user picks from the library or takes with the camera, when the app asks. */
    private void answerAsTheSystem(Intent request) throws Exception {
        if (Intent.ACTION_CHOOSER.equals(request.getAction())) {
            File picture = new File(screen.getCacheDir(), "picked.jpg");
            ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", picture);
            System.out.println("(the user picks " + picture + ")");
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        } else if (MediaStore.ACTION_IMAGE_CAPTURE.equals(request.getAction())) {
            System.out.println("(the user takes a photo)");
            shadowOf(screen).receiveResult(request, Activity.RESULT_OK,
                    new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        } else {
            return;
        }
        settle();
    }

    /** Like Android, returns to the screen below once the current one has finished. */
    private void closeFinished() throws InterruptedException {
        while (screen.isFinishing() && screens.size() > 1) {
            screens.pop().pause().stop().destroy();
            screen = screens.peek().restart().start().resume().windowFocusChanged(true).get();
            settle();
        }
        print();
    }

    /** Taps the view showing label, or with "hint=text" types text into the field with that hint. */
    private void tap(String label) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : screen.getWindow().getDecorView();
        String[] typed = label.split("=", 2);
        View target = find(root, typed[0]);
        if (target instanceof EditText && typed.length == 2) {
            ((EditText) target).setText(typed[1]);
            return;
        }
        if (target == null) {
            System.out.println("(nothing labelled \"" + label + "\" on the screen)");
            return;
        }
        while (!target.isClickable() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (label.equalsIgnoreCase(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && (((TextView) view).getText().toString().trim().equalsIgnoreCase(label)
                || label.equalsIgnoreCase(String.valueOf(((TextView) view).getHint())))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the app's background work and the main thread's messages run for two seconds. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private void print() {
        System.out.println("\n=== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        describe(screen.getWindow().getDecorView(), "");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("--- dialog");
            describe(dialog.getWindow().getDecorView(), "");
        }
    }

    private static void describe(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            String checked = view instanceof CompoundButton ? (((CompoundButton) view).isChecked() ? "[x] " : "[ ] ") : "";
            if (text.length() > 0) {
                System.out.println(indent + view.getClass().getSimpleName() + ": " + checked + text);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), indent + (view.getId() != View.NO_ID ? "  " : ""));
            }
        } else if (view.getId() != View.NO_ID) {
            CharSequence description = view.getContentDescription();
            System.out.println(indent + view.getClass().getSimpleName() + (description != null ? ": " + description : ""));
        }
    }
}
