/*
 * Reads ASN.1 elements from a stream one tag at a time and turns each into a primitive object. For
 * a constructed tag, readObject recurses through a nested DataSource: over a BoundedInputStream
 * for a definite length, or over the same stream for an indefinite one. For a primitive tag it
 * reads the body through a BoundedInputStream. readVector gathers elements until readObject
 * returns null, which marks the end of data or an end-of-contents marker. Only one-byte tags and
 * lengths of up to four bytes are read.
 */
package app.support;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Parses ASN.1 in DER, or BER with indefinite lengths, from a stream: one element at a time, or all
 * that remain as a vector. Knows INTEGER, OCTET STRING, NULL, SEQUENCE, SET, T61String, IA5String,
 * UTCTime and context-specific tags.
 */
public class DataSource {
    private final InputStream in;
    /**
     * True for a reader of indefinite-length contents. Such a reader must meet a 00 00 marker and
     * may not simply run out of data.
     */
    private final boolean untilEndOfContents;

    public DataSource(InputStream in) {
        this(in, false);
    }

    private DataSource(InputStream in, boolean untilEndOfContents) {
        this.in = in;
        this.untilEndOfContents = untilEndOfContents;
    }

    /** The next element, or null where the data (or an indefinite length's contents) ends. */
    public Asn1Primitive readObject() throws IOException {
        int tag = in.read();
        if (tag < 0) {
            // Running out inside indefinite contents means the end marker is missing, so it is an
            // error; at top level it is just the end.
            if (untilEndOfContents) {
                throw new EOFException("Data ends before the end of contents");
            }
            return null;
        }
        int length = readLength();
        // The 00 00 pair ends indefinite contents. At top level it falls through to the switch and
        // is rejected as unknown tag 0.
        if (tag == 0 && length == 0 && untilEndOfContents) {
            return null;
        }
        // All five low bits set means the tag number continues in further bytes, which this reader
        // does not parse.
        if ((tag & 0x1F) == 0x1F) {
            throw new IOException("Tag numbers above 30 are not read");
        }
        // Bit 0x20 marks a constructed encoding, whose contents are themselves elements.
        if ((tag & 0x20) != 0) {
            DataSource contents = length < 0 ? new DataSource(in, true)
                    : new DataSource(new BoundedInputStream(in, length), false);
            // 0x30 is SEQUENCE, 0x31 is SET and 0x24 is a constructed OCTET STRING. Context class
            // bits 10 together with the constructed bit give an explicitly tagged object.
            if (tag == 0x30) {
                return length < 0 ? new SourceAdapter(contents).read().toPrimitive()
                        : new ByteSourceAdapter(contents).read();
            } else if (tag == 0x31) {
                return new DerSet(contents.readVector(), false);
            } else if (tag == 0x24) {
                return new ConstructedOctetString(contents.readVector().elements);
            } else if ((tag & 0xC0) == 0x80) {
                // An explicit tag wraps exactly one element, so a second one is an error. For
                // example, A0 03 02 01 05 gives tag [0] around INTEGER 5.
                Asn1Primitive inner = contents.readObject();
                if (contents.readObject() != null) {
                    throw new IOException("Explicit tag [" + (tag & 0x1F) + "] holds more than one object");
                }
                return new DerTaggedObject(true, tag & 0x1F, inner);
            }
            throw new IOException("Unknown constructed tag " + tag);
        }
        // A primitive encoding must state its length up front.
        if (length < 0) {
            throw new IOException("Indefinite length for primitive tag " + tag);
        }
        BoundedInputStream body = new BoundedInputStream(in, length);
        switch (tag) {
            case 2:
                return new Asn1Integer(body.toByteArray());
            case 4:
                return new StreamToBodyAdapter(body).readBody().toPrimitive();
            case 5:
                // NULL must have no contents; the shared DerNull.INSTANCE is returned.
                if (length != 0) {
                    throw new IOException("NULL with contents");
                }
                return DerNull.INSTANCE;
            case 20:
                return new TeletexString(body.toByteArray());
            case 22:
                return new Ia5String(body.toByteArray());
            case 23:
                return new UtcTime(body.toByteArray());
            default:
                // A context-specific primitive tag becomes an implicitly tagged object that holds
                // the raw body bytes.
                if ((tag & 0xC0) == 0x80) {
                    return new DerTaggedObject(false, tag & 0x1F, new BytesPart(body.toByteArray()));
                }
                throw new IOException("Unknown tag " + tag);
        }
    }

    /** -1 for the indefinite form. */
    private int readLength() throws IOException {
        int length = in.read();
        if (length < 0) {
            throw new EOFException("Data ends before a length");
        }
        // 0x80 alone is the indefinite form. A byte below 0x80 is the length itself, so 0x05 means
        // 5.
        if (length == 0x80) {
            return -1;
        }
        // Long form: the low seven bits count the length bytes that follow, read big-endian, so 82
        // 01 00 gives 256.
        if (length > 0x80) {
            int size = length & 0x7F;
            // More than four length bytes cannot fit in an int.
            if (size > 4) {
                throw new IOException("Length of " + size + " bytes");
            }
            length = 0;
            for (int i = 0; i < size; i++) {
                int next = in.read();
                if (next < 0) {
                    throw new EOFException("Data ends inside a length");
                }
                length = (length << 8) | next;
            }
            // Four bytes with the top bit set overflow to a negative int, which is rejected.
            if (length < 0) {
                throw new IOException("Negative length");
            }
        }
        return length;
    }

    /** Every element up to the end of the data. */
    public Asn1Vector readVector() throws IOException {
        Asn1Vector vector = new Asn1Vector();
        // Stops at the first null, so an end marker inside indefinite contents ends that vector.
        for (Asn1Primitive element = readObject(); element != null; element = readObject()) {
            vector.elements.addElement(element);
        }
        return vector;
    }
}
