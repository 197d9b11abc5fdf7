package com.ixretra.gofree.track.cloud.api;

/** Temporary S3 credentials, the bucket and its region; message tells why when unsuccessful. */
public class UploadTokenResponse {
    public boolean success;
    public String message;
    public String accessKey;
    public String secretKey;
    public String sessionToken;
    public String bucket;
    public String region;

    public boolean isSuccessful() {
        // Check this before using the credentials. When false, message says why.
        return success;
    }
}
