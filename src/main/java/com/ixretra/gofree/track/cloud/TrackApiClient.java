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

import e.l;

import java.io.IOException;
import java.util.Date;

/**
 * Client for the TrackService API. It provides methods for user sign in, device access
 * and the credentials needed to upload a photo.
 *
 */
public class TrackApiClient {

    private final TrackService service;
    private final SharedPreferences prefs;
    private String token;
    private static final String LOG_TAG = PhotoUploader.class.getSimpleName();


    public TrackApiClient(TrackService service, SharedPreferences sharedPref){
        this.service = service;
        this.prefs = sharedPref;
    }

    public void fetchUploadToken(final ApiCallback callback) {
        UploadTokenRequest request = new UploadTokenRequest(  );
        service.fetchUploadToken(request).a(new e.d_2<UploadTokenResponse>() {
            @Override
            public void a(e.b_2<UploadTokenResponse> call, l<UploadTokenResponse> response) {
                if(response.a() ){
                    UploadTokenResponse responseDTO = response.b();
                    callback.onResult(responseDTO);
                }
            }

            @Override
            public void a(e.b_2<UploadTokenResponse> call, Throwable t){
                callback.onError(t);

            }
        });

    }

    public void fetchDeviceDetails(final String deviceId, final ApiCallback callback){
        DeviceDetailsRequest deviceProfileRequest = new DeviceDetailsRequest();
        deviceProfileRequest.deviceId = deviceId;

        service.fetchDeviceDetails(deviceProfileRequest).a(new e.d_2<DeviceDetailsResponse>() {
            @Override
            public void a(e.b_2<DeviceDetailsResponse> call, l<DeviceDetailsResponse> response) {
                if(response.a() ){
                    DeviceDetailsResponse deviceProfileResponse = response.b();
                    callback.onResult(deviceProfileResponse);
                }
            }

            @Override
            public void a(e.b_2<DeviceDetailsResponse> call, Throwable t){
                callback.onError(t);

            }
        });
    }

    public void signIn(final String username, final String password, final ApiCallback callback){
        SignInRequest requestDto = new SignInRequest();
        requestDto.username = username;
        requestDto.password = password;

        this.service.signIn( requestDto ).a(new e.d_2<SignInResponse>(){
            @Override
            public void a(e.b_2<SignInResponse> call, l<SignInResponse> response) {
                if(response.a() ) {
                    if( response.b().token == null ){
                        callback.onError(null);
                        return;
                    }
                    TrackApiClient.this.token = response.b().token ;
                    if(TrackApiClient.this.prefs != null){
                        TrackApiClient.this.prefs.edit().putString("TOKEN", TrackApiClient.this.token).apply();
                    }
                    callback.onResult(response.b());
                } else {
                    try {
                        Log.d(TrackApiClient.class.getName(), response.c().g());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    callback.onError(null);

                }
            }

            @Override
            public void a(e.b_2<SignInResponse> call, Throwable t) {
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
        request.createdAt = TimeUtils.currentTimestamp();
        request.ownerAccountId = accountId;

        this.service.uploadPhoto(request).a(new e.d_2<TagResponse>(){

            @Override
            public void a(e.b_2<TagResponse> call, l<TagResponse> response) {
                if(response.a()){
                    callback.onResult( response.b() );
                }
            }

            @Override
            public void a(e.b_2<TagResponse> call, Throwable t) {
                callback.onError(t);

            }
        });
    }

    /**
     * Sends the file extension of the uploaded photo. An unsuccessful response is reported
     * to the callback as an error.
     */
    public void setPhotoExtension(final String accountId, final String deviceId, final String extension, final String deviceTimestamp, Date createdAt, final ApiCallback callback){
        UploadPhotoRequest request = new UploadPhotoRequest();
        request.deviceTimestamp = deviceTimestamp;
        request.accountId = accountId;
        request.deviceId = deviceId;
        request.createdAt = TimeUtils.formatTimestamp(createdAt);
        request.ownerAccountId = accountId;
        request.extension = extension;

        this.service.setPhotoExtension(request).a(new e.d_2<TagResponse>(){

            @Override
            public void a(e.b_2<TagResponse> call, l<TagResponse> response) {
                if(response.a()){
                    callback.onResult( response.b() );
                } else {
                    Throwable t = new Throwable( "UploadUnsuccessful" );
                    callback.onError( t );
                }
            }

            @Override
            public void a(e.b_2<TagResponse> call, Throwable t) {
                callback.onError(t);

            }
        });
    }

    public void signOut( ApiCallback callback ){
        this.token = null;
        if(this.prefs != null) {
            this.prefs.edit().remove("TOKEN").apply();
        }
        if(callback != null)
            callback.onResult(null);

    }

    public void fetchAccessPins(final String deviceId, final ApiCallback callback){
        AccessPinsRequest deviceProfileRequest = new AccessPinsRequest();
        deviceProfileRequest.deviceId = deviceId;

        service.fetchAccessPins(deviceProfileRequest).a(new e.d_2<AccessPinsResponse>() {
            @Override
            public void a(e.b_2<AccessPinsResponse> call, l<AccessPinsResponse> response) {
                if(response.a() ){
                    AccessPinsResponse accessPinsResponse = response.b();
                    callback.onResult(accessPinsResponse);
                }
            }

            @Override
            public void a(e.b_2<AccessPinsResponse> call, Throwable t){
                callback.onError(t);
            }
        });
    }

    public void switchSecuritySystem( String deviceId, String securityMode, final ApiCallback callback ){
        SecuritySwitchRequest securityRequest = new SecuritySwitchRequest();
        securityRequest.deviceId = deviceId;
        securityRequest.securityMode = securityMode;
        service.switchSecuritySystem(securityRequest).a(new e.d_2<SecuritySwitchResponse>() {
            @Override
            public void a(e.b_2<SecuritySwitchResponse> call, l<SecuritySwitchResponse> response) {
                if(response.a() ){
                    SecuritySwitchResponse switchResponse = response.b();
                    callback.onResult(switchResponse);
                } else {
                    callback.onError(null);
                }
            }

            @Override
            public void a(e.b_2<SecuritySwitchResponse> call, Throwable t){
                callback.onError(t);
            }
        });;
    }

    public void requestDeviceAccess(final String deviceId, final String accessEmailAddress, final ApiCallback callback){
        AccessRequest deviceProfileRequest = new AccessRequest();
        deviceProfileRequest.deviceId = deviceId;
        deviceProfileRequest.emailAddress = accessEmailAddress;

        service.requestAccess(deviceProfileRequest).a(new e.d_2<AccessRequestResponse>() {
            @Override
            public void a(e.b_2<AccessRequestResponse> call, l<AccessRequestResponse> response) {
                if(response.a() ){
                    AccessRequestResponse responseDTO = response.b();
                    callback.onResult(responseDTO);
                }
            }

            @Override
            public void a(e.b_2<AccessRequestResponse> call, Throwable t){
                callback.onError(t);
            }
        });

    }
}
