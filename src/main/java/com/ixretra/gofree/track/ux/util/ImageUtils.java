package com.ixretra.gofree.track.ux.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a picked image for upload: scaled down, and turned upright by its EXIF orientation.
 */
public final class ImageUtils {
    private ImageUtils() {
    }

    /** Decodes the image at uri so that neither side is longer than maxSide; null if it is no image. */
    public static Bitmap decodeBitmap(Context context, Uri uri, int maxSide) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the image size and allocates no pixels.
        options.inJustDecodeBounds = true;
        // Two streams are opened because the size pass consumes the first one.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // A stream that is no image leaves the sizes at -1, so the loop never runs and the decode
        // below returns null.
        options.inSampleSize = 1;
        // Finds the largest power of two that keeps the long side at or above maxSide. Example:
        // 4000 px with maxSide 1000 passes 2 (2000) and 4 (1000) but not 8 (500), so it decodes at
        // 4, giving 1000 px.
        while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSide) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            return null;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // After subsampling, the long side lies between maxSide and twice maxSide, unless the
        // image was smaller to begin with.
        if (longest <= maxSide) {
            return bitmap;
        }
        // One factor for both sides keeps the aspect ratio. Example: 1500x1000 with maxSide 1000
        // scales by 0.667, giving 1000x667.
        float scale = maxSide / (float) longest;
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * The file behind uri: a file uri's path, or the media store's path of a content uri. A content
     * uri without one gives null.
     */
    public static String getFilePath(Context context, Uri uri, boolean copyToCache) {
        if ("file".equals(uri.getScheme())) {
            // A file uri carries its path directly, so no query is needed.
            return uri.getPath();
        }
        String[] projection = {MediaStore.Images.Media.DATA};
        // query may return null. try-with-resources skips close for a null resource, and the
        // checks below then return null.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /** Turns bitmap by the orientation in the EXIF data of the file at path, if there is one. */
    public static Bitmap applyExifRotation(Bitmap bitmap, String path) throws IOException {
        if (path == null) {
            return bitmap;
        }
        // A missing tag reads as ORIENTATION_NORMAL and falls to the default branch, so the bitmap
        // comes back unchanged.
        int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        int degrees;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            // Only the three plain rotations turn the bitmap. Every other value returns it as is.
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Returns a new bitmap and leaves the given one as it was.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
