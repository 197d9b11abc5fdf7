/*
 * Scales a bitmap to 70% of its size, writes it as a JPEG under a Bruto folder on external
 * storage, and uploads that file to S3 with public-read access. A caller runs start on the shared
 * instance; upload names the file, saves it and hands it to a TransferUtility built on a client
 * whose session credentials come from SharedPreferences keys written by TokenFetchTask. The client
 * and utility are cached across calls and rebuilt when the stored session changes. Each upload's
 * listener reports completion or error to the callback and deletes the local file.
 */
package com.ixretra.gofree.track.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.RegionUtils;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.CannedAccessControlList;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.util.Date;

/**
 * PhotoUploader takes  bitmap and uploads it to Amazon S3.
 * It uses BasicSessionCredentials to handle mobile client uploads directly to S3. This class is
 * a singleton. Set the callback interface to receive status messages related to the upload.
 */

public class PhotoUploader {

    private static final String LOG_TAG = PhotoUploader.class.getSimpleName();
    /**
     * These fields hold what the latest start passed in and are overwritten by each call; the
     * listener copies the name and callback it needs when it is created.
     */
    private Bitmap bitmap;
    private SharedPreferences prefs;
    /**
     * Cached client, kept with the session token it was built from (the session field), which
     * getS3Client compares to decide on a rebuild.
     */
    private AmazonS3Client s3Client;
    private Context context;
    private TransferUtility transferUtility;
    private TrackCallback callback;
    private TransferObserver observer;
    private static PhotoUploader instance;
    private String fileName;
    private String session;

    /**
     * Scale factors are target over source per axis, so 1000x800 scaled to 700x560 gives 0.7 and
     * 0.7; filtering is off.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newHeight, int newWidth) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(scaleWidth, scaleHeight);
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
            bitmap, 0, 0, width, height, matrix, false);
        return resizedBitmap;
    }

    private PhotoUploader(){}

    /**
     * Synchronized so threads racing on the first call still share one instance.
     */
    public static synchronized  PhotoUploader getInstance(){
        if(PhotoUploader.instance == null){
            PhotoUploader.instance = new PhotoUploader();
        }
        return PhotoUploader.instance;
    }

    private File saveScaledJpeg(String name, Bitmap bitmap) throws IOException {
         // The cast truncates: a 1001x501 bitmap gives 700x350.
         int resizedHeight =(int) (0.7 * bitmap.getHeight());
         int resizedWidth =(int) (0.7 * bitmap.getWidth());
        Bitmap scaledBitmap = scaleBitmap(bitmap, resizedHeight,resizedWidth);
        // The mkdirs result is not checked; if the folder still does not exist, opening the stream
        // below throws.
        File dir = new File(Environment.getExternalStorageDirectory()+"/Bruto/");
        if(!dir.exists()){
            dir.mkdirs();
        }
        Log.e("Original   dimensions", bitmap.getWidth()+" "+bitmap.getHeight());

        File file = new File(Environment.getExternalStorageDirectory()+"/Bruto/"+name);

        // Try-with-resources closes the stream before the catch runs, so a partly written file is
        // deleted and the error passes up to upload.
        try (OutputStream fOut = new FileOutputStream(file)) {
            // compress reports a failed write by its result, not by an exception
            if (!scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)) {
                throw new IOException("Could not write " + file);
            }
            Log.d(LOG_TAG, scaledBitmap.getWidth()+" "+scaledBitmap.getHeight());
            fOut.flush();
        } catch (Exception e) {
            file.delete();
            throw e;
        }
        return file;
    }

    /**
     * Resolves the same Bruto path saveScaledJpeg wrote to; a failed delete is silent.
     */
    private void deleteLocalFile(String fileName){
        File f = new File( Environment.getExternalStorageDirectory()+"/Bruto/"+fileName );
        boolean result = f.delete();
        if(result ){
            Log.d(LOG_TAG, "Success");
        }
    }

    /**
     * Stores the arguments on the shared instance before upload reads them, so prefs and context
     * must be non-null; any exception from upload, including one from a null bitmap, goes to the
     * callback instead of the caller.
     */
    public void start(SharedPreferences prefs, Bitmap bitmap, Context context, TrackCallback callback){
        this.prefs  = prefs;
        this.bitmap = bitmap;
        this.context = context;
        this.callback = callback;

        try {
            this.upload();
        } catch (Exception e){
            if(callback != null){
                callback.onError(e);
            }
        }

    }

    /**
     * Attempts to upload the bitmap file to Amazon S3 using a transfer utility object.
     */
    public void upload() throws Exception{
        // The file name is the hex MD5 of the current date-time text, 32 digits, plus ".png"; it
        // serves as both the local name and the S3 key.
        String createdAtString= DateFormat.getDateTimeInstance().format(new Date());

        String fileName = new String( Hex.encodeHex(DigestUtils.md5(createdAtString )) );

        this.fileName = fileName;
        this.fileName += ".png";
        // Empty until TokenFetchTask has stored a bucket.
        String BUCKET = prefs.getString("BUCKET", "");

        Log.d( LOG_TAG , this.fileName);
        String url = "https://s3.amazonaws.com/" + BUCKET + "/" + this.fileName ;
        Log.d( LOG_TAG , url);

        File file = this.saveScaledJpeg(this.fileName, this.bitmap);
        try {
            this.transferUtility = getTransferUtility();
            // The listener is created after this.fileName is set, so it captures this upload's
            // name.
            this.observer = this.transferUtility.upload( BUCKET, file.getName(), file, CannedAccessControlList.PublicRead );
            this.observer.setTransferListener(new UploadListener());
        } catch ( Exception e){
            // Only failures after the file was written reach here, so the local copy is removed
            // before rethrowing to start.
            deleteLocalFile(this.fileName);
            Log.d( LOG_TAG , String.valueOf(e.getLocalizedMessage()));
            throw e;
        }
    }

    public AmazonS3Client getS3Client(){

        // These keys are written by TokenFetchTask.storeCredentials; missing ones read as empty.
        String KEY = prefs.getString("KEY", "");
        String SECRET = prefs.getString("SECRET", "");
        String REGION = prefs.getString("REGION", "");
        String SESSION = prefs.getString("SESSION", "");
        BasicSessionCredentials sessionCredentials = null;

        // a client is built again when the stored session credentials have been replaced
        if( (s3Client == null || !SESSION.equals(this.session))
            && !KEY.isEmpty() && !SECRET.isEmpty() && !REGION.isEmpty() && !SESSION.isEmpty()
            ) {
            sessionCredentials = new BasicSessionCredentials(KEY, SECRET, SESSION);
            ClientConfiguration s3Configuration = new ClientConfiguration();
            // Connect and socket timeouts are 30 000 ms each.
            s3Configuration.setConnectionTimeout(30*1000);
            s3Configuration.setSocketTimeout(30*1000);
            AmazonS3Client client = new AmazonS3Client(sessionCredentials, s3Configuration );
            client.setRegion(RegionUtils.getRegion(REGION));
            this.s3Client = client;
            this.session = SESSION;
            // Clearing the utility makes getTransferUtility build a new one on this client.
            this.transferUtility = null;

        }
        // With any stored value empty, the old client, or null before the first build, is returned
        // unchanged.
        return this.s3Client;
    }

    public TransferUtility getTransferUtility(){
        // the client first: a new one drops the transfer utility built on the old one
        AmazonS3Client client = this.getS3Client();
        if(this.transferUtility == null ){
            // Needs the context stored by start; the application context is taken from it.
            this.transferUtility = new TransferUtility( client, this.context.getApplicationContext());
        }
        return transferUtility;
    }

    private class UploadListener implements TransferListener {
        // each upload reports and deletes its own file, whatever a later start sets
        private final String fileName = PhotoUploader.this.fileName;
        private final TrackCallback callback = PhotoUploader.this.callback;

        @Override
        public void onError(int id, Exception e) {
            Log.e(LOG_TAG, "Error during upload: " + id, e);
            Log.e(LOG_TAG, String.valueOf(e.getMessage()));
            if(callback != null){
                callback.onError(e);
            }
            deleteLocalFile(fileName);
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            Log.d(LOG_TAG, String.format("onProgressChanged: %d, total: %d, current: %d",
                id, bytesTotal, bytesCurrent));
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            Log.d(LOG_TAG, "onStateChanged: " + id + ", " + state);
            // Only COMPLETED reports success and deletes the file; other states are just logged.
            if(state==TransferState.COMPLETED){
                if(callback != null){
                    callback.onResult("Complete", fileName);
                }
                deleteLocalFile(fileName);
            }
        }
    }

}
