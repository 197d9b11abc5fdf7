/*
 * Checks that HexCodec writes each byte as two upper-case hex digits, -1 as FF and -128 as 80, and
 * that decodeHex turns hex back into the same text.
 */
package com.ixretra.codec;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class HexCodecTest {

    @Test
    public void encodesBytesAsUpperCaseHexAndDecodesHexBackToText() {
        assertEquals("00FF7F80", HexCodec.encodeHex(new byte[] {0, -1, 127, -128}));
        assertEquals("", HexCodec.encodeHex(new byte[0]));
        assertEquals("ESN?\r", HexCodec.decodeHex(HexCodec.encodeHex("ESN?\r".getBytes(StandardCharsets.US_ASCII))));
    }
}
