/*
 * Lets any value be encoded or compared through its primitive form; Asn1Object and the output
 * streams call toPrimitive for that.
 */
package app.support;

/**
 * Anything that has an ASN.1 form.
 */
public interface Asn1Encodable {
    Asn1Primitive toPrimitive();
}
