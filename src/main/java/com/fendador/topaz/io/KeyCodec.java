package com.fendador.topaz.io;

import com.fendador.topaz.device.TopazException;

/**
 * Reads the unlock key as the device expects it: each pair of hex digits is one byte.
 */
public final class KeyCodec {

    /**
     * Gives the bytes of the hex digits; any other character, or an odd count, is error 8256.
     */
    public static byte[] decode(String key) throws TopazException {
        // An empty key gives an empty array. An odd length throws on the first character, so
        // rounding the length down never matters.
        byte[] bytes = new byte[key.length() / 2];
        for (int i = 0; i < key.length(); i++) {
            char c = key.charAt(i);
            // Character.digit also accepts non-ASCII digits, such as full-width ones; the < 128
            // test limits input to 0-9, a-f and A-F.
            int digit = c < 128 ? Character.digit(c, 16) : -1;
            if (digit < 0 || key.length() % 2 != 0) {
                throw new TopazException(8256);
            }
            // Each digit shifts in 4 bits: "a5" gives 0x0a and then 0xa5.
            bytes[i / 2] = (byte) (bytes[i / 2] << 4 | digit);
        }
        return bytes;
    }
}
