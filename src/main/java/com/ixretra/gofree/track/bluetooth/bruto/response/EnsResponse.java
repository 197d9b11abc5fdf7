package com.ixretra.gofree.track.bluetooth.bruto.response;

import java.util.Map;

/**
 * The device's reply to the ESN command: its ESN and IMEI.
 */
public class EnsResponse {
    public String esn;
    public String imei;
    private String rawResponse;

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    /**
     * Stores the raw text first so that a later call to parse() with no argument reads the same
     * reply again.
     */
    public void parse(String rawResponse) {
        setRawResponse(rawResponse);
        parse();
    }

    public void parse() {
        // A null reply gives no fields, so esn and imei both end up null and validate fails.
        Map<String, String> fields = ReplyFields.parse(rawResponse);
        esn = fields.get("ESN");
        imei = fields.get("IMEI");
    }

    /** Whether the reply held an ESN made of digits. */
    public boolean validate() {
        return esn != null && esn.matches("\\d+");
    }
}
