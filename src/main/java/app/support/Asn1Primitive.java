package app.support;

import java.io.IOException;

/**
 * An ASN.1 value in the form that is encoded. A subclass writes encode, and its value equality
 * either as asn1Equals or under that method's other name, isEqualTo.
 */
public abstract class Asn1Primitive extends Asn1Object {

    @Override
    public Asn1Primitive toPrimitive() {
        return this;
    }

    abstract void encode(Asn1OutputStream out) throws IOException;

    boolean asn1Equals(Asn1Object other) {
        return isEqualTo(other);
    }

    boolean isEqualTo(Asn1Object other) {
        return asn1Equals(other);
    }

    @Override
    public abstract int hashCode();
}
