package com.ixretra.gofree.track.bluetooth.device;

import com.ixretra.gofree.track.bluetooth.bruto.BrutoDeviceInfo;

/**
 * Asks the current device for its Wi-Fi state, reopening the link if needed.
 */
public interface BrutoDeviceSync {
    /** Queues the Wi-Fi status request when a network has been saved. */
    void sync(BrutoDeviceInfo wifiInfo);

    /** Opens the link if needed and sends what is queued. */
    void start();

    /** Drops what is still queued. */
    void stop();
}
