/*
 * Holds the one field of an access pins request: the device ID.
 */
package com.ixretra.gofree.track.cloud.api;

public class AccessPinsRequest {
    public String deviceId;
}
