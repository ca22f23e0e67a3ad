/*
 * The base of the ASN.1 writers. writeObject is the entry point: it reduces the object to its
 * primitive form, and that form's encode calls back into writeTag, writeLength and writeEncoded.
 * Those produce the identifier, length and content octets on the wrapped stream.
 */
package app.support;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes ASN.1 objects as identifier, length and contents octets: DerOutputStream, or
 * BerOutputStream for indefinite lengths.
 */
public abstract class Asn1OutputStream extends FilterOutputStream {

    Asn1OutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(byte[] bytes, int offset, int length) throws IOException {
        // Sends the whole range straight to the wrapped stream, instead of FilterOutputStream's
        // byte-by-byte default.
        out.write(bytes, offset, length);
    }

    /** Definite form: one byte below 128, else 0x80 plus the count of the big-endian bytes that follow. */
    void writeLength(int length) throws IOException {
        if (length < 128) {
            write(length);
            return;
        }
        // Counts the bytes the length needs. For example, 300 (0x012C) needs 2, which gives 0x82
        // 0x01 0x2C.
        int size = 1;
        for (int rest = length >>> 8; rest != 0; rest >>>= 8) {
            size++;
        }
        write(0x80 | size);
        for (int shift = (size - 1) * 8; shift >= 0; shift -= 8) {
            // write(int) keeps only the low 8 bits, so each shift emits one byte, most significant
            // first.
            write(length >> shift);
        }
    }

    void writeEncoded(int tag, byte[] contents) throws IOException {
        write(tag);
        // The tag is written as one raw identifier byte, so it must already carry its class and
        // constructed bits and fit in one byte.
        writeLength(contents.length);
        write(contents);
    }

    /** Identifier octets: the class and constructed flags with the tag number, base 128 from 31 up. */
    void writeTag(int flags, int tagNo) throws IOException {
        if (tagNo < 31) {
            write(flags | tagNo);
            return;
        }
        // 0x1F in the low five bits marks that the tag number follows in base-128 digits.
        write(flags | 0x1F);
        // Five 7-bit digits cover all 32 bits of an int.
        byte[] digits = new byte[5];
        int start = digits.length;
        // Digits are filled from the end. The last digit has its top bit clear and earlier ones
        // have it set; for example, tag 200 gives 0x81 0x48.
        digits[--start] = (byte) (tagNo & 0x7F);
        for (int rest = tagNo >>> 7; rest != 0; rest >>>= 7) {
            digits[--start] = (byte) (0x80 | rest & 0x7F);
        }
        write(digits, start, digits.length - start);
    }

    public void writeObject(Object object) throws IOException {
        // null also fails here, because instanceof is false for it.
        if (!(object instanceof Asn1Encodable)) {
            throw new IOException("Not an ASN.1 object: " + object);
        }
        ((Asn1Encodable) object).toPrimitive().encode(this);
    }
}
