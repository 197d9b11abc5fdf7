package com.ixretra.gofree.track.cloud.api;

/** The cloud's answer to a photo request. */
public class TagResponse {
    /**
     * Stays false when the reply lacks the field, so apply then reports failure.
     */
    public boolean success;

    /** Whether the cloud applied the request. */
    public boolean apply() {
        return success;
    }
}
