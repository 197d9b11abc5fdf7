/*
 * Checks that a parsed WifiResponse keeps the SSID as sent, and that after normalize the SSID is
 * dropped when CONNECTED is 0 and the networks list is empty.
 */
package com.ixretra.gofree.track.bluetooth.bruto.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import org.junit.Test;

public class DeviceRepliesTest {

    @Test
    public void wifiReplyKeepsTheSsidOnlyOnceJoined() {
        WifiResponse notJoined = new WifiResponse();
        notJoined.parse("SSID=Marina;CONNECTED=0;NETWORKS=");
        assertEquals("Marina", notJoined.ssid);
        notJoined.normalize();
        assertNull(notJoined.ssid);
        assertEquals(Collections.emptyList(), notJoined.networks);
    }
}
