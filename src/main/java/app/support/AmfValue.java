package app.support;

import java.io.IOException;

/**
 * An Asn1Primitive whose subclass names its encoder writeTo and its equality equalsValue.
 */
public abstract class AmfValue extends Asn1Primitive {

    abstract void writeTo(AmfOutput out) throws IOException;

    abstract boolean equalsValue(Asn1Primitive other);

    @Override
    final void encode(Asn1OutputStream out) throws IOException {
        writeTo((AmfOutput) out);
    }

    @Override
    final boolean asn1Equals(Asn1Object other) {
        return other instanceof Asn1Primitive && equalsValue((Asn1Primitive) other);
    }
}
