/*
 * Holds a single approved flag, which isApproved returns unchanged.
 */
package com.ixretra.gofree.track.cloud.api;

public class AccessRequestResponse {
    public boolean approved;

    public boolean isApproved() {
        return approved;
    }
}
