/*
 * Declares the HTTP endpoints TrackApiClient calls through Retrofit: each method is a POST whose
 * argument becomes the request body and whose Call, once enqueued, yields the typed response.
 * Paths are relative to the base URL given when the service is built, grouped under Vessel,
 * Account and Device.
 */
package com.ixretra.gofree.track.cloud;

import com.ixretra.gofree.track.cloud.api.AccessPinsRequest;
import com.ixretra.gofree.track.cloud.api.AccessPinsResponse;
import com.ixretra.gofree.track.cloud.api.AccessRequest;
import com.ixretra.gofree.track.cloud.api.AccessRequestResponse;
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

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Service interface for the vessel, account and device endpoints.
 */
public interface TrackService {

    /**
     * Its response carries the key, secret, session token, bucket and region that TokenFetchTask
     * stores.
     */
    @POST("Vessel/GetUploadToken")
    Call<UploadTokenResponse> fetchUploadToken(@Body UploadTokenRequest request);

    /**
     * Both photo endpoints take UploadPhotoRequest and return TagResponse; they differ in path and
     * in which fields TrackApiClient fills.
     */
    @POST("Vessel/UploadPhoto")
    Call<TagResponse> uploadPhoto(@Body UploadPhotoRequest request);

    @POST("Vessel/PhotoExtension")
    Call<TagResponse> setPhotoExtension(@Body UploadPhotoRequest request);


    @POST("Account/SignIn")
    Call<SignInResponse> signIn(@Body SignInRequest request);



    @POST("Device/Details")
    Call<DeviceDetailsResponse> fetchDeviceDetails(@Body DeviceDetailsRequest request);



    @POST("Device/AccessPINsV2")
    Call<AccessPinsResponse> fetchAccessPins(@Body AccessPinsRequest request);

    @POST("Device/SecuritySystemSwitch")
    Call<SecuritySwitchResponse> switchSecuritySystem(@Body SecuritySwitchRequest request);

    @POST("Device/AccessRequest")
    Call<AccessRequestResponse> requestAccess(@Body AccessRequest request);
}
