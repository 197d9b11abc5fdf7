package com.ixretra.gofree.track.cloud.api;

public class SecuritySwitchResponse {
    /**
     * Stays false when the reply lacks the field, so apply then reports failure.
     */
    public boolean success;

    /** Whether the cloud applied the switch. */
    public boolean apply() {
        return success;
    }
}
