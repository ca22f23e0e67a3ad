/*
 * Stores the tag number, tagging mode and inner object of a tagged value. Equality covers all
 * three, with an empty flag standing in for a missing inner object; hashing uses the tag number
 * and inner object.
 */
package app.support;

import java.io.IOException;

/**
 * A context-specific tagged object [tagNo] over obj: explicit tagging wraps obj's encoding, implicit
 * tagging replaces its tag. Without obj it is empty. The subclass writes encode.
 */
public abstract class Asn1TaggedObject extends Asn1Primitive {
    final int tagNo;
    final boolean explicit;
    final boolean empty;
    final Asn1Encodable obj;

    Asn1TaggedObject(int tagNo, Asn1Primitive object) {
        // The two-argument form always makes explicit tagging.
        this(true, tagNo, object);
    }

    Asn1TaggedObject(boolean explicit, int tagNo, Asn1Encodable obj) {
        this.explicit = explicit;
        this.tagNo = tagNo;
        this.obj = obj;
        // empty is derived from obj being null, so the two never disagree.
        this.empty = obj == null;
    }

    @Override
    boolean asn1Equals(Asn1Object other) {
        if (!(other instanceof Asn1TaggedObject)) {
            return false;
        }
        Asn1TaggedObject that = (Asn1TaggedObject) other;
        return tagNo == that.tagNo && explicit == that.explicit && empty == that.empty
                && (empty || obj.toPrimitive().equals(that.obj.toPrimitive()));
    }

    @Override
    public int hashCode() {
        // explicit is not hashed, so objects that differ only in tagging mode share a hash, which
        // equals still tells apart.
        return 31 * tagNo + (empty ? 0 : obj.toPrimitive().hashCode());
    }
}
