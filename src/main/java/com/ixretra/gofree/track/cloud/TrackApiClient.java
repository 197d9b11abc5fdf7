/*
 * Wraps TrackService: each method fills a request object from its arguments, enqueues the call and
 * turns the reply into ApiCallback calls, onResult with the response body on an HTTP success and
 * onError otherwise. Replies arrive asynchronously, so each request method returns before its
 * callback runs. signIn also keeps the returned token in a field and in SharedPreferences under
 * "TOKEN", and signOut, the one method that makes no request, clears both.
 */
package com.ixretra.gofree.track.cloud;

import android.content.SharedPreferences;
import android.util.Log;

import com.ixretra.gofree.track.cloud.api.AccessPinsRequest;
import com.ixretra.gofree.track.cloud.api.AccessPinsResponse;
import com.ixretra.gofree.track.cloud.api.AccessRequest;
import com.ixretra.gofree.track.cloud.api.AccessRequestResponse;
import com.ixretra.gofree.track.cloud.api.ApiCallback;
import com.ixretra.gofree.track.cloud.api.DeviceDetailsRequest;
import com.ixretra.gofree.track.cloud.api.DeviceDetailsResponse;
import com.ixretra.gofree.track.cloud.api.SecuritySwitchRequest;
import com.ixretra.gofree.track.cloud.api.SecuritySwitchResponse;
import com.ixretra.gofree.track.cloud.api.SignInRequest;
import com.ixretra.gofree.track.cloud.api.SignInResponse;
import com.ixretra.gofree.track.cloud.api.TagResponse;
import com.ixretra.gofree.track.cloud.api.UploadPhotoRequest;
import com.ixretra.gofree.track.cloud.api.UploadTokenRequest;
import com.ixretra.gofree.track.cloud.api.UploadTokenResponse;
import com.ixretra.gofree.track.ux.util.TimeUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import java.io.IOException;
import java.util.Date;

/**
 * Client for the TrackService API. It provides methods for user sign in, device access
 * and the credentials needed to upload a photo.
 *
 */
public class TrackApiClient {

    /**
     * The service and prefs are fixed at construction; prefs may be null, which signIn and signOut
     * check.
     */
    private final TrackService service;
    private final SharedPreferences prefs;
    /**
     * Latest sign-in token, null after signOut.
     */
    private String token;
    private static final String LOG_TAG = TrackApiClient.class.getSimpleName();


    public TrackApiClient(TrackService service, SharedPreferences sharedPref){
        this.service = service;
        this.prefs = sharedPref;
    }

    /**
     * A non-2xx reply is passed on as a Throwable whose message is "HTTP" and the status code,
     * e.g. "HTTP 403"; transport failures pass the original Throwable.
     */
    public void fetchUploadToken(final ApiCallback callback) {
        UploadTokenRequest request = new UploadTokenRequest(  );
        service.fetchUploadToken(request).enqueue(new Callback<UploadTokenResponse>() {
            @Override
            public void onResponse(Call<UploadTokenResponse> call, Response<UploadTokenResponse> response) {
                if(response.isSuccessful() ){
                    // A success with an empty body hands null to onResult, which TokenFetchTask
                    // ignores.
                    UploadTokenResponse responseDTO = response.body();
                    callback.onResult(responseDTO);
                } else {
                    callback.onError(new Throwable("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<UploadTokenResponse> call, Throwable t){
                callback.onError(t);

            }
        });

    }

    /**
     * Fills only deviceId; errors are reported as in fetchUploadToken.
     */
    public void fetchDeviceDetails(final String deviceId, final ApiCallback callback){
        DeviceDetailsRequest deviceProfileRequest = new DeviceDetailsRequest();
        deviceProfileRequest.deviceId = deviceId;

        service.fetchDeviceDetails(deviceProfileRequest).enqueue(new Callback<DeviceDetailsResponse>() {
            @Override
            public void onResponse(Call<DeviceDetailsResponse> call, Response<DeviceDetailsResponse> response) {
                if(response.isSuccessful() ){
                    DeviceDetailsResponse deviceProfileResponse = response.body();
                    callback.onResult(deviceProfileResponse);
                } else {
                    callback.onError(new Throwable("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<DeviceDetailsResponse> call, Throwable t){
                callback.onError(t);

            }
        });
    }

    /**
     * Success needs both a 2xx status and a non-null token; otherwise onError receives null, not a
     * Throwable.
     */
    public void signIn(final String username, final String password, final ApiCallback callback){
        SignInRequest requestDto = new SignInRequest();
        requestDto.username = username;
        requestDto.password = password;

        this.service.signIn( requestDto ).enqueue(new Callback<SignInResponse>(){
            @Override
            public void onResponse(Call<SignInResponse> call, Response<SignInResponse> response) {
                if(response.isSuccessful() ) {
                    if( response.body().token == null ){
                        callback.onError(null);
                        return;
                    }
                    // The token is stored before onResult, so the callback can already read
                    // "TOKEN" from prefs.
                    TrackApiClient.this.token = response.body().token ;
                    if(TrackApiClient.this.prefs != null){
                        // Without prefs the token lives only in this instance's field.
                        TrackApiClient.this.prefs.edit().putString("TOKEN", TrackApiClient.this.token).apply();
                    }
                    callback.onResult(response.body());
                } else {
                    // The error body is read only to log it; a read failure is printed and onError
                    // still follows.
                    try {
                        Log.d(TrackApiClient.class.getName(), response.errorBody().string());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    callback.onError(null);

                }
            }

            @Override
            public void onFailure(Call<SignInResponse> call, Throwable t) {
                callback.onError(t);
            }
        });
    }

    /**
     * This method wraps up the call to the TrackService.uploadPhoto  but first instantiates a
     * UploadPhotoRequest object to be sent in the body of the request.
     */
    public void  uploadPhoto(final String accountId, final String deviceId, final String deviceTimestamp, final ApiCallback callback){

        UploadPhotoRequest request = new UploadPhotoRequest();
        request.deviceTimestamp = deviceTimestamp;
        request.accountId = accountId;
        request.deviceId = deviceId;
        // createdAt is stamped now by TimeUtils.currentTimestamp, and the owner is the same
        // account as the uploader.
        request.createdAt = TimeUtils.currentTimestamp();
        request.ownerAccountId = accountId;

        this.service.uploadPhoto(request).enqueue(new Callback<TagResponse>(){

            @Override
            public void onResponse(Call<TagResponse> call, Response<TagResponse> response) {
                // Status alone decides success; the body's content is not inspected here.
                if(response.isSuccessful()){
                    callback.onResult( response.body() );
                } else {
                    callback.onError(new Throwable("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<TagResponse> call, Throwable t) {
                callback.onError(t);

            }
        });
    }

    /**
     * Sends the file extension of the uploaded photo. An unsuccessful response is reported
     * to the callback as an error.
     */
    public void setPhotoExtension(final String accountId, final String deviceId, final String extension, final String deviceTimestamp, Date createdAt, final ApiCallback callback){
        // Unlike uploadPhoto, createdAt is the caller's date formatted by
        // TimeUtils.formatTimestamp, and the extension is also sent.
        UploadPhotoRequest request = new UploadPhotoRequest();
        request.deviceTimestamp = deviceTimestamp;
        request.accountId = accountId;
        request.deviceId = deviceId;
        request.createdAt = TimeUtils.formatTimestamp(createdAt);
        request.ownerAccountId = accountId;
        request.extension = extension;

        this.service.setPhotoExtension(request).enqueue(new Callback<TagResponse>(){

            @Override
            public void onResponse(Call<TagResponse> call, Response<TagResponse> response) {
                if(response.isSuccessful()){
                    callback.onResult( response.body() );
                } else {
                    // Every non-2xx status gives the same message, without the code.
                    Throwable t = new Throwable( "UploadUnsuccessful" );
                    callback.onError( t );
                }
            }

            @Override
            public void onFailure(Call<TagResponse> call, Throwable t) {
                callback.onError(t);

            }
        });
    }

    /**
     * Runs synchronously on the calling thread; a null callback is skipped.
     */
    public void signOut( ApiCallback callback ){
        this.token = null;
        if(this.prefs != null) {
            // remove and apply clear the pref in memory at once, before onResult(null) fires.
            this.prefs.edit().remove("TOKEN").apply();
        }
        if(callback != null)
            callback.onResult(null);

    }

    /**
     * Sends only deviceId; reply handling matches fetchDeviceDetails.
     */
    public void fetchAccessPins(final String deviceId, final ApiCallback callback){
        AccessPinsRequest request = new AccessPinsRequest();
        request.deviceId = deviceId;

        service.fetchAccessPins(request).enqueue(new Callback<AccessPinsResponse>() {
            @Override
            public void onResponse(Call<AccessPinsResponse> call, Response<AccessPinsResponse> response) {
                if(response.isSuccessful() ){
                    AccessPinsResponse accessPinsResponse = response.body();
                    callback.onResult(accessPinsResponse);
                } else {
                    callback.onError(new Throwable("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<AccessPinsResponse> call, Throwable t){
                callback.onError(t);
            }
        });
    }

    /**
     * On a non-2xx reply onError gets null rather than an HTTP message, so callers must handle a
     * null Throwable.
     */
    public void switchSecuritySystem( String deviceId, String securityMode, final ApiCallback callback ){
        SecuritySwitchRequest securityRequest = new SecuritySwitchRequest();
        securityRequest.deviceId = deviceId;
        securityRequest.securityMode = securityMode;
        service.switchSecuritySystem(securityRequest).enqueue(new Callback<SecuritySwitchResponse>() {
            @Override
            public void onResponse(Call<SecuritySwitchResponse> call, Response<SecuritySwitchResponse> response) {
                if(response.isSuccessful() ){
                    SecuritySwitchResponse switchResponse = response.body();
                    callback.onResult(switchResponse);
                } else {
                    callback.onError(null);
                }
            }

            @Override
            public void onFailure(Call<SecuritySwitchResponse> call, Throwable t){
                callback.onError(t);
            }
        });
    }

    /**
     * The email address goes in the request next to deviceId; errors carry the HTTP code.
     */
    public void requestDeviceAccess(final String deviceId, final String accessEmailAddress, final ApiCallback callback){
        AccessRequest request = new AccessRequest();
        request.deviceId = deviceId;
        request.emailAddress = accessEmailAddress;

        service.requestAccess(request).enqueue(new Callback<AccessRequestResponse>() {
            @Override
            public void onResponse(Call<AccessRequestResponse> call, Response<AccessRequestResponse> response) {
                if(response.isSuccessful() ){
                    AccessRequestResponse responseDTO = response.body();
                    callback.onResult(responseDTO);
                } else {
                    callback.onError(new Throwable("HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<AccessRequestResponse> call, Throwable t){
                callback.onError(t);
            }
        });

    }
}
