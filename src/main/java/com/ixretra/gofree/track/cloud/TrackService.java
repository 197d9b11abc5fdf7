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

import e.b.o;

/**
 * Service interface for the vessel, account and device endpoints.
 */
public interface TrackService {

    @o(a = "Vessel/GetUploadToken")
    e.b_2<UploadTokenResponse> fetchUploadToken(@e.b.a_2 UploadTokenRequest request);

    @o(a = "Vessel/UploadPhoto")
    e.b_2<TagResponse> uploadPhoto(@e.b.a_2 UploadPhotoRequest request);

    @o(a = "Vessel/PhotoExtension")
    e.b_2<TagResponse> setPhotoExtension(@e.b.a_2 UploadPhotoRequest request);


    @o(a = "Account/SignIn")
    e.b_2<SignInResponse> signIn(@e.b.a_2 SignInRequest request);



    @o(a = "Device/Details")
    e.b_2<DeviceDetailsResponse> fetchDeviceDetails(@e.b.a_2 DeviceDetailsRequest request);



    @o(a = "Device/AccessPINsV2")
    e.b_2<AccessPinsResponse> fetchAccessPins(@e.b.a_2 AccessPinsRequest request);

    @o(a = "Device/SecuritySystemSwitch")
    e.b_2<SecuritySwitchResponse> switchSecuritySystem(@e.b.a_2 SecuritySwitchRequest request);

    @o(a = "Device/AccessRequest")
    e.b_2<AccessRequestResponse> requestAccess(@e.b.a_2 AccessRequest request);
}
