package com.ixretra.gofree.track.device.bruto;

/**
 * Keeps a device link alive with a periodic command.
 */
public interface HeartBeat {
    /**
     * Starts the periodic command. It keeps going until stop.
     */
    void start();

    void stop();
}
