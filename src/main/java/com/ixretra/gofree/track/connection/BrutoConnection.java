/*
 * Opens an RFCOMM socket to a device on a thread of its own, then reads incoming bytes until the
 * stream ends or fails. It posts each chunk and every state change to the listener through a
 * main-thread Handler. connect records the device, publishes state 2 and starts that thread. send
 * writes on the caller's thread, and only once the state is 4. prepare and the socket assignment
 * in run lock the same object.
 */
package com.ixretra.gofree.track.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.ixretra.gofree.track.bluetooth.bruto.BrutoDeviceListener;
import com.ixretra.gofree.track.constants.ServiceUuids;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * A classic Bluetooth serial (SPP) link to a Track device. States: 0 none, 2 connecting,
 * 3 connected, 4 serial connected, -1 connection failed, -2 connection lost. The listener hears of
 * states and replies on the main thread.
 */
public class BrutoConnection {
    private static final String TAG = BrutoConnection.class.getSimpleName();
    private final BluetoothAdapter adapter;
    private final BrutoDeviceListener listener;
    private final Handler mainThread;
    /**
     * Volatile because the reading thread writes it while callers of getState and send read it
     * from other threads.
     */
    private volatile int state = 0;
    private BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream output;

    public BrutoConnection(Context context, BrutoDeviceListener listener) {
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.listener = listener;
        this.mainThread = new Handler(context.getMainLooper());
    }

    /** Closes any earlier link so that a new connect starts from state 0. */
    public synchronized void prepare() {
        closeSocket();
        state = 0;
    }

    public void connect(BluetoothDevice device, boolean secure) {
        this.device = device;
        setState(2);
        new Thread(() -> run(secure), "BrutoConnection").start();
    }

    public int getState() {
        return state;
    }

    public void send(byte[] bytes) {
        // Read once into a local so that a closeSocket on another thread, which nulls the field,
        // cannot null it between the check and the write.
        OutputStream out = output;
        if (state != 4 || out == null) {
            Log.d(TAG, "send without a serial link");
            return;
        }
        // Called directly on the sending thread rather than posted, with the bytes decoded in the
        // platform default charset.
        listener.onSent(device, new String(bytes));
        try {
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            setState(-2);
        }
    }

    private void run(boolean secure) {
        try {
            BluetoothSocket socket = secure
                    ? device.createRfcommSocketToServiceRecord(ServiceUuids.SERVICE_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(ServiceUuids.SERVICE_UUID);
            synchronized (this) {
                this.socket = socket;
            }
            // Discovery is cancelled first because an ongoing scan slows down or disrupts a
            // connection attempt.
            adapter.cancelDiscovery();
            socket.connect();
            setState(3);
            InputStream input = socket.getInputStream();
            output = socket.getOutputStream();
            setState(4);
            byte[] buffer = new byte[1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // Copied because the next read refills buffer while the posted callback may not
                // have run yet.
                byte[] received = Arrays.copyOf(buffer, read);
                mainThread.post(() -> listener.onReceived(device, received));
            }
            setState(-2);
        } catch (IOException e) {
            Log.d(TAG, "link ended ~> " + e.getLocalizedMessage());
            // A state still at 2 means the failure came before connect succeeded, so it counts as
            // a failed connection (-1); later failures count as a lost link (-2).
            setState(state == 2 ? -1 : -2);
        }
    }

    private void setState(int state) {
        this.state = state;
        // The lambda captures the parameter, not the field, so the listener hears each state as it
        // was set even if the field has since moved on.
        mainThread.post(() -> listener.onStateChanged(device, state));
    }

    private synchronized void closeSocket() {
        output = null;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.d(TAG, "close failed ~> " + e.getLocalizedMessage());
            }
            socket = null;
        }
    }
}
