package com.ixretra.gofree.track.device.bruto;

import com.ixretra.gofree.track.bluetooth.bruto.BrutoCommand;

/**
 * Sends queued commands to the current device, in order.
 */
public interface CommandSender {
    /** Queues a command; it goes out on the next start. */
    void send(BrutoCommand command);

    /** Sends the queue, opening the link first if it is closed. */
    void start();

    boolean isRunning();

    /** Drops every queued command. */
    void reset();
}
