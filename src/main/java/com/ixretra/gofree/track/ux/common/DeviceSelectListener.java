package com.ixretra.gofree.track.ux.common;

/**
 * Told which item of a device list the user picked.
 */
public interface DeviceSelectListener {
    /**
     * Takes Object, so each listener must cast to the item type its list shows.
     */
    void onDeviceSelected(Object device);
}
