package com.ixretra.gofree.track.ux.devices;

import static com.ixretra.gofree.track.Phone.app;
import static com.ixretra.gofree.track.Phone.dialogTitle;
import static com.ixretra.gofree.track.Phone.pump;
import static com.ixretra.gofree.track.Phone.pumpUntil;
import static com.ixretra.gofree.track.Phone.start;
import static com.ixretra.gofree.track.Phone.tapDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.gson.JsonObject;
import com.ixretra.gofree.track.Phone;
import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.cloud.PhotoUploader;
import com.ixretra.gofree.track.host.S3StandIn;
import com.ixretra.gofree.track.host.TrackCloud;
import com.ixretra.gofree.track.ux.nav.NavigationActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tests for picking, showing and uploading the vessel photo.
 */
@RunWith(RobolectricTestRunner.class)
public class VesselPhotoTest {
    private TrackCloud cloud;

    @Before
    public void setUp() throws Exception {
        // each test is a new app process: no uploader is left from an earlier one
        Field uploader = PhotoUploader.class.getDeclaredField("instance");
        // The field is private and static, so it is cleared by reflection.
        uploader.setAccessible(true);
        uploader.set(null, null);
        Phone.ready();
        cloud = new TrackCloud().start();
    }

    @After
    public void tearDown() throws IOException {
        cloud.stop();
    }

    /** Opens the picker on the detail screen, picks source, and grants what the app then asks for. */
    private static ShadowActivity.IntentForResult pick(Activity detail, DialogAction source, String permission) {
        Phone.tap(detail.findViewById(R.id.button_vessel_change_icon));
        assertEquals("Vessel photo", dialogTitle());
        tapDialog(source);
        ShadowActivity.PermissionsRequest request = shadowOf(detail).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        shadowOf(app()).grantPermissions(permission);
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // The picker screen is started for a result only after the permission is granted.
        return shadowOf(detail).getNextStartedActivityForResult();
    }

    @Test
    public void pickedPhotoShowsUprightAndIsUploadedWithTheFetchedCredentials() throws Exception {
        // Bucket and region come from the cloud's upload settings.
        JsonObject upload = cloud.data.getAsJsonObject("upload");
        S3StandIn s3 = S3StandIn.start(upload.get("bucket").getAsString(), upload.get("region").getAsString());
        try {
            start(NavigationActivity.class, new Intent());
            // Uploads need the session that the navigation screen stores once it has started.
            pumpUntil(() -> PreferenceManager.getDefaultSharedPreferences(app()).contains("SESSION"));
            BLEDeviceDetailActivity detail = Phone.openDetail("4123456789");

            ShadowActivity.IntentForResult gallery = pick(detail, DialogAction.POSITIVE, Manifest.permission.READ_EXTERNAL_STORAGE);
            assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
            File picture = File.createTempFile("vessel", ".jpg");
            // A 2560 by 1280 landscape picture tagged as rotated 90 degrees. Upright it is 1280 by
            // 2560, and it is shown at 640 by 1280.
            ImageIO.write(new BufferedImage(2560, 1280, BufferedImage.TYPE_INT_RGB), "jpg", picture);
            ExifInterface exif = new ExifInterface(picture.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
            exif.saveAttributes();
            shadowOf(detail).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            // a second photo, picked a second later, before the first upload has ended
            Thread.sleep(1500);
            // Delivered directly, with request code 200, while the first upload may still be
            // running.
            detail.onActivityResult(200, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            pump(50);

            Bitmap shown = ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.image_vessel)).getDrawable()).getBitmap();
            assertEquals(640, shown.getWidth());
            assertEquals(1280, shown.getHeight());
            pumpUntil(() -> cloud.photos.size() == 2);
            for (JsonObject photo : cloud.photos) {
                String fileName = photo.get("accountId").getAsString();
                assertNotNull(s3.get(upload.get("bucket").getAsString(), fileName));
                // The local copy is removed once it has been uploaded.
                assertFalse(new File(Environment.getExternalStorageDirectory() + "/Bruto/" + fileName).exists());
            }
            assertNotEquals(cloud.photos.get(0).get("accountId"), cloud.photos.get(1).get("accountId"));
        } finally {
            s3.stop();
        }
    }

    @Test
    public void cameraPhotoIsTheThumbnailItReturns() throws Exception {
        BLEDeviceDetailActivity detail = Phone.openDetail("4123456789");

        ShadowActivity.IntentForResult camera = pick(detail, DialogAction.NEGATIVE, Manifest.permission.CAMERA);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera's thumbnail is shown as the same Bitmap object, with no scaling or rotation.
        Bitmap thumbnail = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        shadowOf(detail).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        pump(50);
        assertSame(thumbnail, ((BitmapDrawable) ((ImageView) detail.findViewById(R.id.image_vessel)).getDrawable()).getBitmap());
    }

    @Test
    public void pictureThatCannotBeReadShowsTheUploadErrorAlert() throws Exception {
        BLEDeviceDetailActivity detail = Phone.openDetail("4123456789");

        ShadowActivity.IntentForResult gallery = pick(detail, DialogAction.POSITIVE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(detail).receiveResult(gallery.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File("/no/such/picture.jpg"))));
        pump(50);
        // A picture that cannot be read gives the upload error alert rather than a crash.
        assertEquals("Upload failed", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
    }
}
