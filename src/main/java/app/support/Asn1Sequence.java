/*
 * Copies a vector's elements into the container in order. The no-argument form starts empty, for
 * elements added later with addObject.
 */
package app.support;

/**
 * SEQUENCE: its elements in order.
 */
public abstract class Asn1Sequence extends Asn1Container {

    Asn1Sequence() {
    }

    Asn1Sequence(Asn1Vector vector) {
        for (Asn1Encodable element : vector.elements) {
            addObject(element);
        }
    }
}
