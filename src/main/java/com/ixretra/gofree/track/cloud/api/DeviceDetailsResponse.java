package com.ixretra.gofree.track.cloud.api;

/**
 * The vessel profile of a device. A placeholder profile is the one the cloud answers with before
 * anyone has set one up.
 */
public class DeviceDetailsResponse {
    public String esn;
    public String imageUrl;
    public String securityStatus;
    public boolean placeholder;

    public boolean isValid() {
        // A missing or empty esn makes the reply invalid, whatever the other fields hold.
        return esn != null && !esn.isEmpty();
    }

    public boolean isPlaceholder() {
        return placeholder;
    }
}
