package com.ixretra.gofree.track.cloud.api;

/** securityMode is "1" to arm the security system and "0" to disarm it. */
public class SecuritySwitchRequest {
    public String deviceId;
    /**
     * A string, not a boolean: only "1" or "0" are meant.
     */
    public String securityMode;
}
