/*
 * Holds the current device's details and link, and passes device events on to registered screens.
 * setBleService and setSerialPort install the link, as BleSettings does. Replies from the port are
 * posted to the main thread, split into lines by a BrutoDeviceListener and handed to every
 * listener through the inner forwarding listener. sendCommand records each command with that
 * listener before writing it, so replies pair with commands in order. disconnectAll closes the
 * link and forgets it, along with any unanswered commands.
 */
package com.ixretra.gofree.track.bluetooth.bruto;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.ixretra.ble.service.BleSerialPort;
import com.ixretra.ble.service.BleService;
import com.ixretra.gofree.track.core.device.DeviceStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's hub for the current Track device: which device it is and what is known of it, its BLE
 * link and serial port, and the screens that listen to it. Listeners hear of commands and replies
 * on the main thread.
 */
public class BluetoothConnectionManager {
    private final DeviceStore deviceStore;
    private final BrutoDeviceInfo deviceInfo = new BrutoDeviceInfo();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so events can be delivered without a lock while screens add or remove
     * listeners.
     */
    private final Set<BrutoEventListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * Receives the parsed events and forwards each one to every listener registered at that
     * moment.
     */
    private final BrutoDeviceListener deviceListener = new BrutoDeviceListener(new BrutoEventListener() {
        @Override
        public void onDeviceStateChanged(BluetoothDevice device, int state) {
            for (BrutoEventListener listener : listeners) {
                listener.onDeviceStateChanged(device, state);
            }
        }

        @Override
        public void onCommandSent(BluetoothDevice device, String command) {
            for (BrutoEventListener listener : listeners) {
                listener.onCommandSent(device, command);
            }
        }

        @Override
        public void onCommandResponse(BluetoothDevice device, String command, String response) {
            for (BrutoEventListener listener : listeners) {
                listener.onCommandResponse(device, command, response);
            }
        }

        @Override
        public void onDevicesListed(BluetoothDevice device, ArrayList<BrutoDeviceInfo> devices) {
            for (BrutoEventListener listener : listeners) {
                listener.onDevicesListed(device, devices);
            }
        }

        @Override
        public void onWifiNameReceived(BluetoothDevice device, String currentSsid, String ssidList) {
            for (BrutoEventListener listener : listeners) {
                listener.onWifiNameReceived(device, currentSsid, ssidList);
            }
        }

        @Override
        public void onWifiStatusUpdate(BluetoothDevice device, String wifiName) {
            for (BrutoEventListener listener : listeners) {
                listener.onWifiStatusUpdate(device, wifiName);
            }
        }
    });
    /**
     * Guarded by this, together with serialPort; the worker thread sets both, and sendCommand and
     * disconnectAll read them.
     */
    private BleService bleService;
    private BleSerialPort serialPort;

    public BluetoothConnectionManager(DeviceStore deviceStore) {
        this.deviceStore = deviceStore;
    }

    /** Makes the named device the current one. */
    public void setDeviceNames(BrutoDeviceNames deviceNames) {
        // Only the Bluetooth device changes; the ESN, status and SSID already in deviceInfo stay
        // as they were.
        deviceInfo.device = deviceNames.device;
    }

    /** Makes listener the only one. */
    public void setListener(BrutoEventListener listener) {
        // Clear then add, so after this exactly one listener hears events.
        listeners.clear();
        listeners.add(listener);
    }

    public void addListener(BrutoEventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(BrutoEventListener listener) {
        listeners.remove(listener);
    }

    public synchronized void setBleService(BleService bleService) {
        this.bleService = bleService;
    }

    /** Replies from serialPort reach the listeners from now on. */
    public synchronized void setSerialPort(BleSerialPort serialPort) {
        // Clears unanswered commands and partial lines from an earlier port, so the first reply
        // here is not paired with a stale command.
        deviceListener.reset();
        serialPort.setReceiver(bytes -> {
            // Posting moves line parsing and every listener callback onto the main thread, in the
            // order the data arrived.
            mainThread.post(() -> deviceListener.onReceived(deviceInfo.device, bytes));
            // The Kotlin receiver returns Unit, so the Java lambda must return Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        });
        this.serialPort = serialPort;
    }

    public synchronized boolean hasSerialPort() {
        return serialPort != null;
    }

    /** Writes command to the serial port; its reply comes to the listeners. */
    public void sendCommand(BrutoCommand command) throws IOException {
        BleSerialPort port;
        // The port is read under the lock but written outside it, so a write that blocks for up to
        // ten seconds does not hold up setSerialPort or disconnectAll.
        synchronized (this) {
            port = serialPort;
        }
        if (port == null) {
            throw new IOException("No serial port open");
        }
        // Posted before the write starts, so the command is recorded as unanswered ahead of its
        // reply, which arrives later on the same main thread.
        mainThread.post(() -> deviceListener.onSent(deviceInfo.device, command.getCommandString()));
        port.sendCommand(command.getCommandString());
    }

    public BrutoCommand getEsnCommand() {
        // Hands out the ESN query from BrutoCommands.
        return BrutoCommands.INSTANCE.getEnsCommand();
    }

    public BrutoDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /** The network last given to the device. */
    public BrutoDeviceInfo getWifiInfo() {
        return deviceStore.getWifiInfo();
    }

    public synchronized void disconnectAll() {
        if (bleService != null) {
            bleService.disconnect();
        }
        bleService = null;
        serialPort = null;
        // Unanswered commands are forgotten too, so no reply from a new link is paired with a
        // command sent on this one.
        deviceListener.reset();
    }
}
