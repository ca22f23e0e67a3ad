package app.support;

import java.io.IOException;

/**
 * A context-specific tagged object [tagNo] over obj: explicit tagging wraps obj's encoding, implicit
 * tagging replaces its tag. Without obj it is empty. The subclass writes encodeTo(AmfOutput).
 */
public abstract class Asn1Object2 extends Asn1Primitive {
    final int tagNo;
    final boolean explicit;
    final boolean empty;
    final Asn1Encodable obj;

    Asn1Object2(int tagNo, Asn1Primitive object) {
        this(true, tagNo, object);
    }

    Asn1Object2(boolean explicit, int tagNo, Asn1Encodable obj) {
        this.explicit = explicit;
        this.tagNo = tagNo;
        this.obj = obj;
        this.empty = obj == null;
    }

    abstract void encodeTo(AmfOutput output) throws IOException;

    @Override
    final void encode(Asn1OutputStream out) throws IOException {
        encodeTo((AmfOutput) out);
    }

    @Override
    boolean asn1Equals(Asn1Object other) {
        if (!(other instanceof Asn1Object2)) {
            return false;
        }
        Asn1Object2 that = (Asn1Object2) other;
        return tagNo == that.tagNo && explicit == that.explicit && empty == that.empty
                && (empty || obj.toPrimitive().equals(that.obj.toPrimitive()));
    }

    @Override
    public int hashCode() {
        return 31 * tagNo + (empty ? 0 : obj.toPrimitive().hashCode());
    }
}
