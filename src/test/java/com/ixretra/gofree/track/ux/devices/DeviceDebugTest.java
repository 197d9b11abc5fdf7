/*
 * One Robolectric test of BrutoDeviceDebugActivity over a serial (RFCOMM) link to a TrackDevice
 * that knows one network. The test waits for the final reply, then checks the five commands the
 * device received in order, the name line, and the whole status log, split into lines. Destroying
 * the screen afterwards must leave the socket for the service UUID not connected.
 */
package com.ixretra.gofree.track.ux.devices;

import static com.ixretra.gofree.track.Phone.pumpUntil;
import static com.ixretra.gofree.track.Phone.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.TextView;

import com.ixretra.gofree.track.Phone;
import com.ixretra.gofree.track.R;
import com.ixretra.gofree.track.constants.ServiceUuids;
import com.ixretra.gofree.track.host.TrackDevice;

import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDebugTest {

    @Test
    public void connectsOverSerialAndShowsTheRepliesToItsFiveCommandsInTurn() throws Exception {
        Phone.ready();
        TrackDevice track = new TrackDevice("00:11:22:33:44:01", "Track 1", "4123456789");
        // The one network the device knows; it appears as the last line of the WIFI? reply in the
        // log.
        track.networks.put("Marina", "harbour-light");
        track.serveSpp();
        BrutoDeviceDebugActivity debug = start(BrutoDeviceDebugActivity.class,
                new Intent().putExtra("EXTRAS_DEVICE", track.device));

        TextView status = debug.findViewById(R.id.statusText);
        // Waits for the last reply, so every exchange has been logged before the asserts run.
        pumpUntil(() -> status.getText().toString().contains("rcvd: CHECKF=OK"));
        assertEquals(Arrays.asList("CHECK1", "CHECK2", "ESN?", "WIFI?", "CHECKF"), track.received);
        assertEquals("Track 1 (00:11:22:33:44:01)", ((TextView) debug.findViewById(R.id.text_device_name)).getText().toString());
        // Each sent command is logged with its trailing carriage return. The text starts with a
        // line break, so the first split element is empty.
        assertEquals(Arrays.asList("", "Connecting...", "Connected", "SPP Connected",
                "sent: CHECK1\r", "rcvd: CHECK1=OK",
                "sent: CHECK2\r", "rcvd: CHECK2=OK",
                "sent: ESN?\r", "ENS: 4123456789", "IEMI: 356938035643809",
                "sent: WIFI?\r", "WIFI: SSID null", "WIFI: Connected false", "Marina",
                "sent: CHECKF\r", "rcvd: CHECKF=OK"), Arrays.asList(status.getText().toString().split("\n")));

        Phone.screen(debug).pause().stop().destroy();
        // Checked after destroy, so closing the screen must have shut the serial socket.
        assertFalse(track.device.createRfcommSocketToServiceRecord(ServiceUuids.SERVICE_UUID).isConnected());
    }
}
