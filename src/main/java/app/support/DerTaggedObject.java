/*
 * Writes a tagged ASN.1 value in DER form. It either wraps the inner value's full DER encoding
 * under a constructed context tag (explicit), or reuses that encoding with only its tag byte
 * swapped (implicit). An empty tagged object becomes a constructed tag with zero length.
 */
package app.support;

import java.io.IOException;

public class DerTaggedObject
        extends Asn1TaggedObject
{
    private static final byte[]  EMPTY = new byte[0];

    public DerTaggedObject(
            int          tagNo,
            Asn1Primitive object)
    {
        super(tagNo, object);
    }

    public DerTaggedObject(
            boolean         explicit,
            int             tagNo,
            Asn1Encodable obj)
    {
        super(explicit, tagNo, obj);
    }

    @Override
     void encode(Asn1OutputStream output)
            throws IOException
    {
        // 160 = context-specific constructed tag, 128 = context-specific primitive tag
        if (!empty)
        {
            // The inner value is encoded on its own first, so its tag byte and length can be
            // reused or wrapped.
            byte[]  bytes = obj.toPrimitive().getEncoded("DER");

            if (!explicit)
            {
                // implicit tagging keeps the inner encoding and only replaces its tag byte
                output.writeTag(((bytes[0] & 0x20) != 0) ? 160 : 128, tagNo);
                // Skipping index 0 drops only the inner tag byte, so this relies on that tag
                // fitting in one byte; for example, a SEQUENCE starting 0x30 has bit 0x20 set and
                // is rewritten under tag 160.
                output.write(bytes, 1, bytes.length - 1);
                return;
            }

            // Explicit tagging keeps the inner tag and adds an outer length that covers the whole
            // inner encoding.
            output.writeTag(160, tagNo);
            output.writeLength(bytes.length);
            output.write(bytes);
        }
        else
        {
            // An empty object still gets a constructed tag, followed by length 0 and no content.
            byte[]  bytes = EMPTY;

            output.writeTag(160, tagNo);
            output.writeLength(bytes.length);
            output.write(bytes);
        }
    }

}
