/*
 * Encrypts a string with AES/ECB/PKCS5Padding into uppercase hex and decrypts such hex back to
 * text. Both methods read the raw key bytes reflectively. Both log any Exception through the
 * application and return an empty string instead of throwing.
 */
package app.support;

import com.pixplicity.dinolib.app.DinoApplication;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class AesCodec {

    public static String encrypt(String decrypted, SecretKeySpec password) throws Throwable {
        byte[] encrypted = null;
        try {
            // read the raw key bytes
            byte[] encoded;
            try {
                encoded = (byte[]) Class.forName("javax.crypto.SecretKey").getMethod("getEncoded").invoke(password);
            } catch (Throwable e) {
                // A failure inside getEncoded arrives wrapped, so its cause is rethrown. An
                // Exception cause is then logged by the outer catch, and anything else escapes
                // through throws Throwable.
                throw e.getCause();
            }

            byte[] seedValue = decrypted.getBytes();
            SecretKeySpec keySpec = new SecretKeySpec(encoded, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            encrypted = cipher.doFinal(seedValue);
        } catch (Exception e) {
            DinoApplication.getInstance().log(null, e);
        }
        // On failure encrypted is still null, and toHex turns that into an empty string. Otherwise
        // each byte becomes two digits, so a 5-byte input padded to one 16-byte block gives 32 hex
        // characters.
        return toHex(encrypted);
    }

    public static String decrypt(String encrypted, SecretKeySpec password) throws Throwable {
        byte[] decrypted = null;
        try {
            // read the raw key bytes
            byte[] encoded;
            try {
                encoded = (byte[]) Class.forName("javax.crypto.SecretKey").getMethod("getEncoded").invoke(password);
            } catch (Throwable e) {
                throw e.getCause();
            }

            byte[] rawKey = encoded;
            // Two hex digits make one byte, so an odd trailing digit is dropped. A non-hex pair
            // fails with a NumberFormatException, which is logged and gives an empty result.
            byte[] enc = new byte[encrypted.length() / 2];
            for (int i = 0; i < enc.length; i++) {
                enc[i] = Integer.valueOf(encrypted.substring(2 * i, 2 * i + 2), 16).byteValue();
            }
            SecretKeySpec keySpec = new SecretKeySpec(rawKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            decrypted = cipher.doFinal(enc);
        } catch (Exception e) {
            DinoApplication.getInstance().log(null, e);
        }
        return (decrypted == null) ? "" : new String(decrypted);
    }

    private static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        final String HEX = "0123456789ABCDEF";
        // Masking after the shift undoes sign extension: for byte -1, b >> 4 is -1 and & 0x0f
        // gives 15, so the byte prints as FF.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
