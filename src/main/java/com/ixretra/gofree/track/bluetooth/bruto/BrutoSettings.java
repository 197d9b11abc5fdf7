/*
 * Runs a repeating heartbeat on the main thread and ends the device link. start schedules beat ten
 * seconds out, and each beat queues the first check command, starts the sender and schedules
 * itself again, until stop removes it. disconnect stops the heartbeat before dropping the link,
 * and close also empties the sender's queue.
 */
package com.ixretra.gofree.track.bluetooth.bruto;

import android.os.Handler;
import android.os.Looper;

import com.ixretra.gofree.track.bluetooth.device.BrutoConnectionManager;
import com.ixretra.gofree.track.device.bruto.CommandSender;
import com.ixretra.gofree.track.device.bruto.HeartBeat;

/**
 * The link settings of the current device: a heartbeat command every ten seconds while it runs,
 * and the calls that end the link.
 */
public class BrutoSettings implements HeartBeat, BrutoConnectionManager {
    static final long HEARTBEAT_MILLIS = 10_000;
    private final BluetoothConnectionManager connectionManager;
    private final CommandSender commandSender;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            commandSender.send(BrutoCommands.INSTANCE.getFirstCheckCommand());
            commandSender.start();
            handler.postDelayed(this, HEARTBEAT_MILLIS);
        }
    };

    public BrutoSettings(BluetoothConnectionManager connectionManager, CommandSender commandSender) {
        this.connectionManager = connectionManager;
        this.commandSender = commandSender;
    }

    @Override
    public void start() {
        // Removing the beat first keeps a single beat pending when start is called twice.
        handler.removeCallbacks(beat);
        handler.postDelayed(beat, HEARTBEAT_MILLIS);
    }

    @Override
    public void stop() {
        handler.removeCallbacks(beat);
    }

    @Override
    public void disconnect() {
        stop();
        connectionManager.disconnectAll();
    }

    @Override
    public void close() {
        commandSender.reset();
        disconnect();
    }
}
