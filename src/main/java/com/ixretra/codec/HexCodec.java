/*
 * Converts between text and hex: decodeHex turns each pair of hex digits into one char, and
 * encodeHex writes each byte as two uppercase digits taken from a table that the static
 * initializer fills.
 */
package com.ixretra.codec;

import android.util.Log;

public final class HexCodec
{
    public HexCodec()
    {
    }

    /**
     * Decodes a string of two-digit hex codes into the characters they stand for.
     */
    public static final String decodeHex(String hex)
    {
        StringBuilder builder;
        try {
            builder = new StringBuilder();

            int index = 0;
            // Steps two digits at a time; an odd length makes the last substring run past the end
            // and throw, e.g. "414" fails at index 2.
            for(int length = hex.length(); index < length; index += 2) {
                String data = hex.substring(index, index + 2);
                int integerValue = Integer.parseInt(data, 16);
                char letter = (char)(integerValue);
                builder.append(letter);
            }

            String decoded = builder.toString();
            return decoded;
        } catch (Exception e) {
            Log.d(":(", "decodeHexString failed ~> " + e.getLocalizedMessage());
            throw e;
        }
    }

    private static final char[] HEX_DIGITS;

    public static final String encodeHex(byte[] bytes) {
        StringBuffer result = new StringBuffer();
        int length = bytes.length;

        for(int index = 0; index < length; ++index) {
            byte octet = bytes[index];
            // Masking before the shift drops sign extension: byte -81 gives 160 >>> 4 = 10, so
            // 'A', then -81 & 15 = 15, so 'F'.
            result.append(HEX_DIGITS[(octet & 240) >>> 4]);
            result.append(HEX_DIGITS[octet & 15]);
        }

        String encoded = result.toString();
        return encoded;
    }

    static {
        String digits = "0123456789ABCDEF";
        char[] chars = digits.toCharArray();
        HEX_DIGITS = chars;
    }
}
