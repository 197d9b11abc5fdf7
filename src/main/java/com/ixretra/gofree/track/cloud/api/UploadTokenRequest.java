package com.ixretra.gofree.track.cloud.api;

/** Asks for temporary credentials to upload one photo. */
public class UploadTokenRequest {
}
