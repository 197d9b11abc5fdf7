package com.ixretra.gofree.track.bluetooth.bruto;

import android.bluetooth.BluetoothDevice;

import com.ixretra.gofree.track.bluetooth.bruto.response.WifiResponse;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Turns what a device link reports into events: states as they come, each sent command, and each
 * reply line paired with the oldest command still unanswered. A reply to the Wi-Fi command also
 * lists the networks the device sees and reports the network it was given.
 */
public class BrutoDeviceListener {
    private final BrutoEventListener listener;
    /**
     * Commands in send order. Each reply line takes the head, so pairing relies on the device
     * answering every command in order.
     */
    private final LinkedList<String> unanswered = new LinkedList<>();
    /**
     * Bytes after the last newline, kept until the rest of the line arrives.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public BrutoDeviceListener(BrutoEventListener listener) {
        this.listener = listener;
    }

    public void onStateChanged(BluetoothDevice device, int state) {
        // States 0 and below (none, failed, lost) end the link, so pairing state is cleared.
        if (state <= 0) {
            reset();
        }
        listener.onDeviceStateChanged(device, state);
    }

    /** Forgets unanswered commands and partial replies, as when a link ends. */
    synchronized void reset() {
        unanswered.clear();
        pending.reset();
    }

    public void onSent(BluetoothDevice device, String command) {
        synchronized (this) {
            unanswered.add(command);
        }
        listener.onCommandSent(device, command);
    }

    public void onReceived(BluetoothDevice device, byte[] data) {
        ArrayList<String[]> replies = new ArrayList<>();
        // Listeners run after the lock is released, so a slow listener does not hold up onSent on
        // the sending thread.
        synchronized (this) {
            // a character may fall across two pieces of data: decode only whole lines
            pending.write(data, 0, data.length);
            byte[] bytes = pending.toByteArray();
            int start = 0;
            for (int end = 0; end < bytes.length; end++) {
                if (bytes[end] == '\n') {
                    // Carriage returns are stripped: "OK\r\n" gives "OK".
                    String line = new String(bytes, start, end - start, StandardCharsets.UTF_8).replace("\r", "");
                    // A line with nothing unanswered is paired with a null command.
                    replies.add(new String[] {unanswered.poll(), line});
                    start = end + 1;
                }
            }
            pending.reset();
            // Keeps only the unfinished tail: after "OK\nES" the next call starts from "ES".
            pending.write(bytes, start, bytes.length - start);
        }
        for (String[] reply : replies) {
            onReply(device, reply[0], reply[1]);
        }
    }

    private void onReply(BluetoothDevice device, String command, String reply) {
        listener.onCommandResponse(device, command, reply);
        // A null command, or any command other than the Wi-Fi query, stops after the plain
        // response event.
        if (!BrutoCommands.INSTANCE.getWifiCommand().getCommandString().equals(command)) {
            return;
        }
        WifiResponse wifi = new WifiResponse();
        wifi.parse(reply);
        ArrayList<BrutoDeviceInfo> networks = new ArrayList<>();
        for (String ssid : wifi.networks) {
            networks.add(new BrutoDeviceInfo(ssid));
        }
        listener.onDevicesListed(device, networks);
        listener.onWifiNameReceived(device, wifi.ssid, reply);
        // Joined is reported only when the device says CONNECTED and names a network.
        if (wifi.connected && wifi.ssid != null) {
            listener.onWifiStatusUpdate(device, wifi.ssid);
        }
    }
}
