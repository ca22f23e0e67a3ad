/*
 * Converts bytes to hex text by looking up each four-bit half in a digit table; an empty array
 * gives an empty string.
 */
package app.support;

/**
 * Bytes as lower-case hex, two digits each.
 */
final class HexUtil {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexUtil() {
    }

    static String toHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The & 0xF after the shift drops the sign bits that >> copies from a negative byte.
            // For example, (byte) 0xA5 gives -6 >> 4, masked to 0xA, so the output is 'a' then
            // '5'.
            hex[2 * i] = DIGITS[(bytes[i] >> 4) & 0xF];
            hex[2 * i + 1] = DIGITS[bytes[i] & 0xF];
        }
        return new String(hex);
    }
}
