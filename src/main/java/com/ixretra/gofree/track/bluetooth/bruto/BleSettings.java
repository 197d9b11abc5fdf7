/*
 * Queues commands for the current device and sends them on a single worker thread. start marks the
 * queue as running and schedules sendQueue once. sendQueue opens the BLE link and serial port
 * through the connection manager when none is open, then takes commands one by one through next
 * until the queue is empty. Any exception ends the run: the link is dropped, the queue emptied and
 * running cleared, so the next start reconnects.
 */
package com.ixretra.gofree.track.bluetooth.bruto;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.ixretra.ble.service.BleSerialPort;
import com.ixretra.ble.service.BluetoothLeService;
import com.ixretra.gofree.track.bluetooth.device.BrutoDeviceSync;
import com.ixretra.gofree.track.device.bruto.CommandSender;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The command queue of the current device. Starting it sends every queued command, in order, on a
 * background thread; when no serial port is open it first opens the BLE link to the current device.
 */
public class BleSettings implements CommandSender, BrutoDeviceSync {
    private static final String TAG = BleSettings.class.getSimpleName();
    private final Context context;
    private final BluetoothConnectionManager connectionManager;
    private final LinkedList<BrutoCommand> queue = new LinkedList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Guarded by this. It is true from start until next finds the queue empty or sending fails, so
     * at most one sendQueue runs at a time.
     */
    private boolean running;

    public BleSettings(Context context, BluetoothConnectionManager connectionManager) {
        this.context = context.getApplicationContext();
        this.connectionManager = connectionManager;
    }

    @Override
    public synchronized void send(BrutoCommand command) {
        queue.add(command);
    }

    @Override
    public synchronized void start() {
        // A command queued during a run is still sent by that run, because its loop polls the same
        // queue.
        if (running) {
            return;
        }
        running = true;
        worker.execute(this::sendQueue);
    }

    @Override
    public synchronized boolean isRunning() {
        return running;
    }

    @Override
    public synchronized void reset() {
        queue.clear();
    }

    @Override
    public void sync(BrutoDeviceInfo wifiInfo) {
        if (wifiInfo.getSsid() != null) {
            send(BrutoCommands.INSTANCE.getWifiCommand());
        }
    }

    @Override
    public void stop() {
        reset();
    }

    /** The next command, or null after marking the queue as no longer running. */
    private synchronized BrutoCommand next() {
        BrutoCommand command = queue.poll();
        if (command == null) {
            // Clearing running in the same lock as the empty poll means a command queued after
            // this point starts a new run instead of being left behind.
            running = false;
        }
        return command;
    }

    private void sendQueue() {
        try {
            if (!connectionManager.hasSerialPort()) {
                openLink();
            }
            for (BrutoCommand command; (command = next()) != null; ) {
                connectionManager.sendCommand(command);
            }
        } catch (Exception e) {
            Log.d(TAG, "sending failed ~> " + e.getLocalizedMessage());
            // Dropping the link makes hasSerialPort false, so the next run opens a fresh link.
            connectionManager.disconnectAll();
            synchronized (this) {
                queue.clear();
                running = false;
            }
        }
    }

    private void openLink() throws IOException {
        BluetoothDevice device = connectionManager.getDeviceInfo().getDevice();
        if (device == null) {
            throw new IOException("No device selected");
        }
        BluetoothLeService service = new BluetoothLeService(device, context);
        // The service is registered before connecting, so disconnectAll can close it even when
        // connect or discovery fails.
        connectionManager.setBleService(service);
        service.connect();
        service.discoverServices();
        BleSerialPort serialPort = new BleSerialPort(service);
        serialPort.open();
        // The port is published only once it is open, so hasSerialPort stays false after a partial
        // failure.
        connectionManager.setSerialPort(serialPort);
    }
}
