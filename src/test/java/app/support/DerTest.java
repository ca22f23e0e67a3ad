/*
 * Checks the ASN.1 encoder and parser on hand-built byte arrays: DER set ordering, explicit and
 * implicit tagging, an RSA public key sequence, BER versus DER for a chunked octet string, and
 * refusal of truncated or ill-typed input. Most cases compare exact bytes, then parse them back
 * and compare objects.
 */
package app.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;

public class DerTest {

    /**
     * Narrows ints to bytes so values above 127, such as 0xA0, can be written plainly.
     */
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    private static Asn1Primitive parse(byte[] der) throws IOException {
        return new DataSource(new ByteArrayInputStream(der)).readObject();
    }

    @Test
    public void setIsSortedAndTaggedObjectsEncode() throws IOException {
        Asn1Vector vector = new Asn1Vector();
        vector.elements.add(new Ia5String("b".getBytes()));
        vector.elements.add(new Asn1Integer(BigInteger.valueOf(5)));
        // Added as IA5String then INTEGER, but the DER set sorts by encoding, so INTEGER (tag 2)
        // comes first; length 6 is two 3-byte elements.
        byte[] set = DerFactory.createSet(vector, true).getEncoded("DER");
        assertArrayEquals(bytes(0x31, 6, 2, 1, 5, 0x16, 1, 'b'), set);

        DerTaggedObject explicit = new DerTaggedObject(0, new Asn1Integer(BigInteger.valueOf(5)));
        // Explicit tag 0 wraps the whole INTEGER in constructed context tag 0xA0; implicit tag 1
        // replaces the IA5String tag with primitive 0x81 and keeps only its content.
        assertArrayEquals(bytes(0xA0, 3, 2, 1, 5), explicit.getEncoded("DER"));
        DerTaggedObject implicit = new DerTaggedObject(false, 1, new Ia5String("b".getBytes()));
        assertArrayEquals(bytes(0x81, 1, 'b'), implicit.getEncoded("DER"));

        assertEquals(explicit, parse(explicit.getEncoded("DER")));
        assertEquals(DerFactory.createSet(vector, true), parse(set));
    }

    @Test
    public void rsaPublicKeyParsesAndEncodesBack() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        RSAPublicKey key = (RSAPublicKey) generator.generateKeyPair().getPublic();
        byte[] modulus = key.getModulus().toByteArray();
        ByteArrayOutputStream der = new ByteArrayOutputStream();
        // A 1024-bit modulus takes 129 bytes with its sign byte, so both lengths use long form
        // 0x81 plus one byte; the sequence body is 3 header bytes, the modulus and the 5-byte
        // exponent INTEGER.
        der.write(bytes(0x30, 0x81, 3 + modulus.length + 5, 2, 0x81, modulus.length));
        der.write(modulus);
        der.write(bytes(2, 3, 1, 0, 1));

        RsaPublicKey parsed = new RsaPublicKey((Asn1Sequence) parse(der.toByteArray()));
        assertEquals(key.getModulus(), parsed.modulus);
        assertEquals(key.getPublicExponent(), parsed.exponent);
        assertArrayEquals(der.toByteArray(), parsed.getEncoded("DER"));
    }

    @Test
    public void octetStringChunksUseIndefiniteLengthOnlyInBer() throws IOException {
        java.util.Vector<BytesPart> chunks = new java.util.Vector<>();
        chunks.add(new BytesPart(bytes(0xAA)));
        chunks.add(new BytesPart(bytes(0xBB)));
        ConstructedOctetString string = new ConstructedOctetString(chunks);
        byte[] ber = string.getEncoded("BER");
        // BER keeps the chunks under indefinite length 0x80, closed by two zero end-of-contents
        // bytes; DER joins them into one primitive OCTET STRING, and parsing the BER yields that
        // joined value.
        assertArrayEquals(bytes(0x24, 0x80, 4, 1, 0xAA, 4, 1, 0xBB, 0, 0), ber);
        assertArrayEquals(bytes(4, 2, 0xAA, 0xBB), string.getEncoded("DER"));
        assertEquals(new BytesPart(bytes(0xAA, 0xBB)), parse(ber));
    }

    @Test
    public void badDataIsRefused() {
        // Truncation ends in EOFException: a sequence claiming 5 body bytes with 3 present, then
        // an indefinite string with no end-of-contents; RsaPublicKey refuses one INTEGER alone or
        // a non-INTEGER second element.
        assertThrows(EOFException.class, () -> parse(bytes(0x30, 5, 2, 1, 5)));
        assertThrows(EOFException.class, () -> parse(bytes(0x24, 0x80, 4, 1, 0xAA)));
        assertThrows(IOException.class, () -> parse(bytes(0x06, 1, 1)));
        assertThrows(IllegalArgumentException.class,
                () -> new RsaPublicKey((Asn1Sequence) parse(bytes(0x30, 3, 2, 1, 5))));
        assertThrows(IllegalArgumentException.class,
                () -> new RsaPublicKey((Asn1Sequence) parse(bytes(0x30, 6, 2, 1, 5, 0x16, 1, 'b'))));
    }
}
