/*
 * Carries a device ID and an email address in two public fields.
 */
package com.ixretra.gofree.track.cloud.api;

public class AccessRequest {
    public String deviceId;
    public String emailAddress;
}
