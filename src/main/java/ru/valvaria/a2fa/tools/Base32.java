/*
 * Turns Base32 text into bytes by collecting 5 bits per character and writing a byte whenever 8 or
 * more are held.
 */
package ru.valvaria.a2fa.tools;

import java.io.ByteArrayOutputStream;

/**
 * Base32 decoding as RFC 4648 gives it (A-Z, 2-7). Lower case and padding are accepted.
 */
public class Base32 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    public static byte[] decode(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        // Only trailing '=' is removed; an '=' anywhere else is not in ALPHABET and throws.
        String data = text.toUpperCase().replaceAll("=+$", "");
        for (int i = 0; i < data.length(); i++) {
            int value = ALPHABET.indexOf(data.charAt(i));
            if (value < 0) {
                throw new IllegalArgumentException("Illegal Base32 character: " + data.charAt(i));
            }
            // Example with "MY": M=12 gives 5 bits. Y=24 makes the buffer 408 with 10 bits, so
            // (408>>2)&0xff = 102 is written and 2 bits remain. Bits left over at the end are
            // dropped.
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }
}
