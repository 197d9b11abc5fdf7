/*
 * Runs on an AsyncTask to request S3 upload credentials through TrackApiClient, then saves them to
 * SharedPreferences under the keys PhotoUploader reads, together with an expiry time.
 * doInBackground only enqueues the request and returns at once, so the outcome arrives later
 * through the Callback: onSuccess after the credentials are saved, or onFailure with a message
 * otherwise.
 */
package com.ixretra.gofree.track.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.ixretra.gofree.track.cloud.api.ApiCallback;
import com.ixretra.gofree.track.cloud.api.UploadTokenResponse;
import com.ixretra.gofree.track.ux.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * TokenFetchTask fetches an S3 upload token in the background and stores the returned credentials.
 *
 */
public class TokenFetchTask extends AsyncTask<String, String, String> {
    /**
     * Seconds added to the current time for the stored expiry: a fetch at 12:00:00 records
     * 17:59:10.
     */
    final Integer EXPIRATION_SECONDS = 21550;
    private TrackApiClient client;
    private Context context;
    private SharedPreferences prefs;
    private Callback callback;

    public TokenFetchTask(Context context, TrackApiClient client, SharedPreferences sharedPref, Callback storeTokenCallback){
        this.context = context;
        this.client = client;
        this.prefs = sharedPref;
        this.callback = storeTokenCallback;
    }

    /**
     * Requests an upload token and passes the result on to the callback.
     */
    private void fetchToken(){
        client.fetchUploadToken(new ApiCallback() {

            @Override
            public <T> void onResult(T result) {
                // Any other result type, including a null body, reaches neither callback method.
                if(result instanceof  UploadTokenResponse){
                    UploadTokenResponse response = (UploadTokenResponse)result;
                    if(response.isSuccessful() ) {
                        // Saving first means the callback already sees the new values in prefs, as
                        // apply updates them in memory at once.
                        storeCredentials(response);
                        if(callback != null){
                            callback.onSuccess(response);
                        }
                    } else {
                        if(callback != null){
                            callback.onFailure(response.message);
                        }
                    }
                }
            }

            @Override
            public void onError(Throwable error) {
                // The failure message may be null; it is passed on as it is.
                Log.d("AWS Token", String.valueOf(error.getLocalizedMessage()));
                if(callback != null){
                    callback.onFailure(error.getLocalizedMessage());
                }

            }
        });
    }

    /**
     * Stores the successful returned credentials
     */
    private void storeCredentials(UploadTokenResponse uploadTokenResponse) {
        // Each key is written by its own edit and apply, one after another.
        prefs.edit().putString("KEY", uploadTokenResponse.accessKey ).apply();
        prefs.edit().putString("SECRET", uploadTokenResponse.secretKey ).apply();
        prefs.edit().putString("BUCKET", uploadTokenResponse.bucket ).apply();
        prefs.edit().putString("SESSION", uploadTokenResponse.sessionToken ).apply();
        prefs.edit().putString("REGION", uploadTokenResponse.region ).apply();
        String expirationDateString = computeExpirationDate();
        prefs.edit().putString("EXPIRATION_DATE", expirationDateString).apply();
    }

    /**
     * Takes the current date time and adds the number of seconds that the token is valid until.
     * This is saved in our SharedPreferences as a String.
     * @return The expiration date in string format
     */
    private String computeExpirationDate(){
        // Uses TimeUtils.now as the base time and TimeUtils.formatDate for the stored text.
        Date date = TimeUtils.now();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis( date.getTime()  );
        cal.add(Calendar.SECOND, this.EXPIRATION_SECONDS);
        Date expirationDate = cal.getTime();
        return TimeUtils.formatDate(expirationDate);
    }

    protected String runFetch(String... varargs){
        // fetchToken only enqueues, so "Completed" is returned before any response arrives.
        fetchToken();
        return "Completed";
    }

    @Override
    protected String doInBackground(String[] varargs){
        return runFetch(varargs);
    }

    public interface Callback<T> {
        void onSuccess(T result);
        void onFailure(String result);
    }
}
