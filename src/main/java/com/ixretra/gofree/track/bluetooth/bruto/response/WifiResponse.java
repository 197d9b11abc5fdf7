package com.ixretra.gofree.track.bluetooth.bruto.response;

import java.util.ArrayList;
import java.util.Map;

/**
 * The device's reply to the Wi-Fi command: the network it was given, whether it joined it, and the
 * networks it sees.
 */
public class WifiResponse {
    public String ssid;
    public boolean connected;
    public final ArrayList<String> networks = new ArrayList<>();
    private Map<String, String> fields;

    public void parse(String rawResponse) {
        fields = ReplyFields.parse(rawResponse);
        String saved = fields.get("SSID");
        // An empty SSID counts as none, so ssid is null and never empty.
        ssid = saved == null || saved.isEmpty() ? null : saved;
        // Only the exact value "1" means joined. A missing or other value gives false.
        connected = "1".equals(fields.get("CONNECTED"));
        // Cleared first, so parsing a second reply never keeps networks from the first.
        networks.clear();
        String seen = fields.get("NETWORKS");
        if (seen != null) {
            for (String network : seen.split(",")) {
                // Skips empty entries, such as those left by a trailing or doubled comma.
                if (!network.isEmpty()) {
                    networks.add(network);
                }
            }
        }
    }

    /** Whether the reply was a Wi-Fi status at all. */
    public boolean validate() {
        // fields is null only until parse has run. After that it is an empty map at worst.
        return fields != null && fields.containsKey("CONNECTED");
    }

    /** Keeps the SSID only when the device has joined that network. */
    public void normalize() {
        if (!connected) {
            ssid = null;
        }
    }
}
