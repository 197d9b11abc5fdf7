/*
 * Receives an upload's outcome: an error, or a status with the file name.
 */
package com.ixretra.gofree.track.cloud;

public interface TrackCallback {
    void onError(Throwable error);

    void onResult(String status, String fileName);
}
