/*
 * A mutable list that callers fill and then hand to a container constructor, which copies the
 * elements.
 */
package app.support;

import java.util.Vector;

/**
 * Elements gathered for a SEQUENCE or SET.
 */
public class Asn1Vector {
    public final Vector<Asn1Encodable> elements = new Vector<Asn1Encodable>();
}
