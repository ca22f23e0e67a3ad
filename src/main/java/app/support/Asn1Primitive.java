/*
 * Ends the toPrimitive chain. A primitive is its own form, so Asn1Object's equals and hashCode
 * land on the subclass's asn1Equals and hashCode.
 */
package app.support;

import java.io.IOException;

/**
 * An ASN.1 value in the form that is encoded. A subclass writes encode and its value equality,
 * asn1Equals.
 */
public abstract class Asn1Primitive extends Asn1Object {

    @Override
    public Asn1Primitive toPrimitive() {
        return this;
    }

    abstract void encode(Asn1OutputStream out) throws IOException;

    abstract boolean asn1Equals(Asn1Object other);

    @Override
    public abstract int hashCode();
}
