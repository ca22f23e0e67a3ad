package app.support;

/**
 * Asn1Vector under the name SeriesFactory uses.
 */
final class ElementVector extends Asn1Vector {
}
