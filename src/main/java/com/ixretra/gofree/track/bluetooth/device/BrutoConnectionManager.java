package com.ixretra.gofree.track.bluetooth.device;

/**
 * Ends the link to the current device.
 */
public interface BrutoConnectionManager {
    /** Drops the link; queued commands stay for the next link. */
    void disconnect();

    /** Drops the link and the commands still queued for it. */
    void close();
}
