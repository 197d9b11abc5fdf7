package com.ixretra.gofree.track.bluetooth.bruto.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;

public class DeviceRepliesTest {

    @Test
    public void esnReplyGivesEsnAndImeiEitherWayItIsParsed() {
        EnsResponse direct = new EnsResponse();
        direct.parse("ESN=4123456789;IMEI=356938035643809");
        EnsResponse staged = new EnsResponse();
        staged.setRawResponse(" IMEI=356938035643809; ESN=4123456789 ");
        staged.parse();

        for (EnsResponse reply : Arrays.asList(direct, staged)) {
            assertEquals("4123456789", reply.esn);
            assertEquals("356938035643809", reply.imei);
            assertTrue(reply.validate());
        }
    }

    @Test
    public void esnReplyWithoutDigitsOrEsnIsInvalid() {
        EnsResponse letters = new EnsResponse();
        letters.parse("ESN=41A3;IMEI=1");
        assertFalse(letters.validate());
        EnsResponse other = new EnsResponse();
        other.parse("CHECK1=OK");
        assertNull(other.esn);
        assertFalse(other.validate());
    }

    @Test
    public void wifiReplyGivesTheSavedNetworkItsStateAndTheNetworksSeen() {
        WifiResponse wifi = new WifiResponse();
        wifi.parse("SSID=Marina;CONNECTED=1;NETWORKS=Marina,Clubhouse");
        assertTrue(wifi.validate());
        assertEquals(Arrays.asList("Marina", "Clubhouse"), wifi.networks);
        wifi.normalize();
        assertEquals("Marina", wifi.ssid);
        assertTrue(wifi.connected);
    }

    @Test
    public void wifiReplyKeepsTheSsidOnlyOnceJoined() {
        WifiResponse notJoined = new WifiResponse();
        notJoined.parse("SSID=Marina;CONNECTED=0;NETWORKS=");
        assertEquals("Marina", notJoined.ssid);
        notJoined.normalize();
        assertNull(notJoined.ssid);
        assertEquals(Collections.emptyList(), notJoined.networks);

        WifiResponse none = new WifiResponse();
        none.parse("SSID=;CONNECTED=0");
        assertNull(none.ssid);
        WifiResponse other = new WifiResponse();
        other.parse("ERR");
        assertFalse(other.validate());
    }
}
