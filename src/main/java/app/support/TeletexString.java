/*
 * Holds an ASN.1 T61String as text. Each input byte becomes the char with the same unsigned value,
 * and encoding writes each char's low eight bits. Text built from bytes therefore encodes back to
 * the same bytes. Equality and hashCode both depend only on text.
 */
package app.support;

import java.io.IOException;

public final class TeletexString extends Asn1Primitive {

    String text;

    public TeletexString(byte[] bytes) {
        char[] chars = new char[bytes.length];

        for (int i = 0; i != chars.length; i++) {
            // Masking stops sign extension: byte -1 becomes char 255, not 0xFFFF.
            chars[i] = (char) (bytes[i] & 0xff);
        }

        this.text = new String(chars);
    }

    @Override
    public String toString() {
        return text;
    }

    @Override
    void encode(Asn1OutputStream out) throws IOException {
        char[] string = this.text.toCharArray();
        byte[] bytes = new byte[string.length];
        for (int i = 0; i != bytes.length; i++) {
            bytes[i] = (byte) string[i];
        }

        // T61String tag
        out.write(20);
        out.writeLength(bytes.length);
        out.write(bytes);
    }

    @Override
    boolean asn1Equals(Asn1Object o) {
        if (!(o instanceof TeletexString)) {
            return false;
        }

        TeletexString s = (TeletexString) o;

        return text.equals(s.text);
    }

    @Override
    public int hashCode() {
        return this.text.hashCode();
    }
}
