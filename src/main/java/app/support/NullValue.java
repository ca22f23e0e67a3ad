package app.support;

import java.io.IOException;

/**
 * Asn1 Null
 */
public abstract class NullValue extends Asn1Primitive {

    @Override
    public int hashCode() {
        // All NullValue instances compare equal, so they must share one constant hash code.
        return -1;
    }

    @Override
    final boolean asn1Equals(Asn1Object o) {
        // Any NullValue equals any other, whatever its subclass.
        if (!(o instanceof NullValue)) {
            return false;
        }
        return true;
    }

    /**
     * Encode the null value to the output ASN.1 stream
     *
     * @param out the output stream we are writing the object to
     */
    @Override
    abstract void encode(Asn1OutputStream out) throws IOException;

    /**
     * Returns a string representation
     */
    @Override
    public String toString() {
        return "NULL";
    }
}
