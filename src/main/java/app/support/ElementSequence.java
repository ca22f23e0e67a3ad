package app.support;

/**
 * The DER SEQUENCE (Asn1InputStream) under the name SeriesFactory uses.
 */
final class ElementSequence extends Asn1InputStream {

    ElementSequence() {
    }

    ElementSequence(ElementVector vector) {
        super(vector);
    }
}
