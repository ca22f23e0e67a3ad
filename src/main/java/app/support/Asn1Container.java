/*
 * A shared base for constructed ASN.1 values. It keeps the element list and gives value equality
 * and hashing over it. Elements are added with addObject and read back in insertion order through
 * size and getObjects. sort reorders them in place by their own DER encodings, which is the order
 * a DER SET needs. equals and hashCode walk the elements' primitive forms in stored order.
 */
package app.support;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A constructed ASN.1 value holding elements: a SET (DerSet), or a SEQUENCE (Asn1Sequence). The
 * subclass writes encode.
 */
public abstract class Asn1Container extends Asn1Primitive {
    /**
     * Elements keep insertion order, which is also the encoding order unless sort is called.
     */
    private final Vector<Asn1Encodable> elements = new Vector<Asn1Encodable>();

    void addObject(Asn1Encodable object) {
        elements.addElement(object);
    }

    public int size() {
        return elements.size();
    }

    /**
     * A live enumeration over the stored elements. Its raw type means callers cast each element
     * themselves.
     */
    public Enumeration getObjects() {
        return elements.elements();
    }

    /** Puts the elements in DER set order: by their encodings, compared as unsigned bytes. */
    void sort() {
        Collections.sort(elements, new Comparator<Asn1Encodable>() {
            @Override
            public int compare(Asn1Encodable first, Asn1Encodable second) {
                // Each comparison encodes both elements again, so sorting n elements costs about n
                // log n encodings.
                byte[] a = encoding(first);
                byte[] b = encoding(second);
                for (int i = 0; i < a.length && i < b.length; i++) {
                    if (a[i] != b[i]) {
                        // Masking to 0 to 255 compares bytes as unsigned, so 0x80 sorts after
                        // 0x7F. For example, a first byte of 0x02 against 0x30 gives a negative
                        // result, so the INTEGER comes first.
                        return (a[i] & 0xFF) - (b[i] & 0xFF);
                    }
                }
                // When one encoding is a prefix of the other, the shorter one sorts first.
                return a.length - b.length;
            }
        });
    }

    private static byte[] encoding(Asn1Encodable element) {
        try {
            return element.toPrimitive().getEncoded("DER");
        } catch (IOException e) {
            // Unchecked because Comparator.compare cannot throw IOException; the exception leaves
            // through Collections.sort.
            throw new IllegalArgumentException("Cannot encode " + element, e);
        }
    }

    @Override
    boolean asn1Equals(Asn1Object other) {
        // A SEQUENCE never equals a non-sequence container with the same elements, and containers
        // of different sizes are never equal.
        if (!(other instanceof Asn1Container)
                || (other instanceof Asn1Sequence) != (this instanceof Asn1Sequence)
                || ((Asn1Container) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            // Elements are compared position by position, so two containers holding the same
            // elements in a different stored order are not equal.
            if (!elements.get(i).toPrimitive().equals(((Asn1Container) other).elements.get(i).toPrimitive())) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Starts from the size and folds in each element's hash in order. Equal containers
        // therefore always get equal hashes.
        int hash = size();
        for (Asn1Encodable element : elements) {
            hash = 31 * hash + element.toPrimitive().hashCode();
        }
        return hash;
    }
}
