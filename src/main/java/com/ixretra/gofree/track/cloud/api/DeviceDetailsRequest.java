/*
 * Carries only the device ID, in one public field.
 */
package com.ixretra.gofree.track.cloud.api;

public class DeviceDetailsRequest {
    public String deviceId;
}
