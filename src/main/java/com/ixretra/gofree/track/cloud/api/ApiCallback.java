package com.ixretra.gofree.track.cloud.api;

/**
 * Receives the answer of a TrackApiClient call: the response object, or the failure.
 */
public interface ApiCallback {
    <T> void onResult(T result);

    /**
     * Called instead of onResult when the call fails.
     */
    void onError(Throwable error);
}
