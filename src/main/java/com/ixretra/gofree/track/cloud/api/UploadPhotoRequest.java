package com.ixretra.gofree.track.cloud.api;

/** Tells the cloud of an uploaded photo. */
public class UploadPhotoRequest {
    public String accountId;
    public String ownerAccountId;
    public String deviceId;
    /**
     * The dates travel as strings, so their format is whatever the caller wrote.
     */
    public String deviceTimestamp;
    public String createdAt;
    public String extension;
}
