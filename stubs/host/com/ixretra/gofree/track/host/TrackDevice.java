package com.ixretra.gofree.track.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Parcelable;

import com.ixretra.ble.service.BleSerialPort;
import com.ixretra.gofree.track.constants.ServiceUuids;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a Track device, which can't be had here: it lives in Robolectric's Bluetooth
 * shadows and answers the app's commands from its own small state (ESN, IMEI, the Wi-Fi networks
 * it sees with their passwords, the network it was given and whether it joined it). It advertises
 * over BLE and serves its serial service over GATT, and answers classic discovery, SDP and SPP.
 */
public final class TrackDevice {
    public final BluetoothDevice device;
    public String esn;
    public String imei = "356938035643809";
    /** The networks the device sees, each with its password. */
    public final Map<String, String> networks = new LinkedHashMap<>();
    public String savedSsid;
    public boolean joined;
    /** Every command the device received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public TrackDevice(String address, String name, String esn) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        this.esn = esn;
    }

    /** The reply line to one command. */
    public synchronized String answer(String command) {
        received.add(command);
        if (command.equals("ESN?")) {
            return "ESN=" + esn + ";IMEI=" + imei;
        }
        if (command.equals("WIFI?")) {
            return "SSID=" + (savedSsid == null ? "" : savedSsid) + ";CONNECTED=" + (joined ? 1 : 0)
                    + ";NETWORKS=" + String.join(",", networks.keySet());
        }
        if (command.startsWith("WIFISET=")) {
            String[] network = command.substring("WIFISET=".length()).split(";", 2);
            savedSsid = network[0];
            joined = network.length == 2 && network[1].equals(networks.get(network[0]));
            return joined ? "OK" : "ERR";
        }
        if (command.startsWith("CHECK")) {
            return command + "=OK";
        }
        return "ERR";
    }

    /** The reply lines to the complete commands among bytes, each ending with a line feed. */
    private synchronized List<byte[]> receive(byte[] bytes) {
        pending.write(bytes, 0, bytes.length);
        byte[] all = pending.toByteArray();
        List<byte[]> replies = new ArrayList<>();
        int start = 0;
        // only whole commands are decoded, so a character cut across two writes stays whole
        for (int end = 0; end < all.length; end++) {
            if (all[end] == '\r') {
                String command = new String(all, start, end - start, StandardCharsets.UTF_8).trim();
                replies.add((answer(command) + "\r\n").getBytes(StandardCharsets.UTF_8));
                start = end + 1;
            }
        }
        pending.reset();
        pending.write(all, start, all.length - start);
        return replies;
    }

    /**
     * Makes the device visible to BLE scans, with the serial service in its advertisement (or
     * without, as an unrelated device), and serves the serial service to GATT clients.
     */
    public TrackDevice advertise(boolean serialService) {
        ByteBuffer record = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
        if (serialService) {
            UUID uuid = BleSerialPort.SERVICE_UUID;
            record.put((byte) 17).put((byte) 0x07);
            record.putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
        }
        if (device.getName() != null) {
            byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
            record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        }
        ScanRecord scanRecord = ScanRecord.parseFromBytes(Arrays.copyOf(record.array(), record.position()));
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device, scanRecord, -60, System.nanoTime()));
        if (serialService) {
            shadowOf(device).setGattConnectionInterceptor(this::serveGatt);
        }
        return this;
    }

    /** The serial service's data (FIFO) characteristic. */
    private static final UUID DATA_UUID = UUID.fromString("2456E1B9-26E2-8F83-E744-F34F01E9D703");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Whether the GATT client has asked for notifications through the data characteristic's descriptor. */
    private volatile boolean notifying;

    private void serveGatt(BluetoothGatt gatt) {
        notifying = false;
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(BleSerialPort.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE);
        data.addDescriptor(config);
        service.addCharacteristic(data);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(data);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = d.getUuid().equals(CLIENT_CONFIG_UUID)
                        && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] written = c.getValue().clone();
                app.onCharacteristicWrite(g, c, status);
                radio.execute(() -> {
                    for (byte[] reply : receive(written)) {
                        if (!notifying) {
                            continue;
                        }
                        // notifications carry at most 20 bytes
                        for (int i = 0; i < reply.length; i += 20) {
                            app.onCharacteristicChanged(g, c, Arrays.copyOfRange(reply, i, Math.min(reply.length, i + 20)));
                        }
                    }
                });
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Broadcasts what a classic discovery finds of devices, then that discovery has finished. */
    public static void discover(Context context, TrackDevice... devices) {
        for (TrackDevice device : devices) {
            context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device.device));
        }
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    private int sdpAnswered;

    /**
     * Answers an SDP request the app has made since the last call with the device's services: the
     * serial port profile, or none. Returns whether there was one.
     */
    public boolean answerSdp(Context context, boolean serialPortProfile) {
        if (shadowOf(device).getFetchUuidsWithSdpCount() == sdpAnswered) {
            return false;
        }
        sdpAnswered++;
        Parcelable[] uuids = serialPortProfile ? new Parcelable[] {new ParcelUuid(ServiceUuids.SERVICE_UUID)}
                : new Parcelable[] {ParcelUuid.fromString("0000110A-0000-1000-8000-00805F9B34FB")};
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_UUID)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_UUID, uuids));
        return true;
    }

    /** Serves the device's classic serial port (SPP) until the app's link ends. */
    public void serveSpp() {
        try {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(ServiceUuids.SERVICE_UUID);
            InputStream fromApp = shadowOf(socket).getOutputStreamSink();
            OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[256];
                try {
                    for (int read; (read = fromApp.read(buffer)) != -1; ) {
                        for (byte[] reply : receive(Arrays.copyOf(buffer, read))) {
                            toApp.write(reply);
                            toApp.flush();
                        }
                    }
                } catch (IOException e) {
                    // the app closed the link
                }
            }, "TrackDevice SPP");
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
