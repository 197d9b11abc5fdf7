/*
 * Parses a KEY=value;KEY=value reply into a map, with keys and values trimmed; a null reply gives
 * an empty map.
 */
package com.ixretra.gofree.track.bluetooth.bruto.response;

import java.util.HashMap;
import java.util.Map;

/**
 * Splits a device reply of the form KEY=value;KEY=value into its fields.
 */
final class ReplyFields {
    private ReplyFields() {
    }

    static Map<String, String> parse(String reply) {
        Map<String, String> fields = new HashMap<>();
        if (reply == null) {
            return fields;
        }
        for (String pair : reply.trim().split(";")) {
            int equals = pair.indexOf('=');
            // Pairs with no '=' or with an empty key are skipped, and a repeated key keeps its
            // last value, so "A=1;B;A=2" gives {A=2}.
            if (equals > 0) {
                fields.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
        }
        return fields;
    }
}
