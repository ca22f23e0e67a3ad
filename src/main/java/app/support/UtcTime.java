/*
 * Holds an ASN.1 time value as a string with one character per byte, and writes it back as tag,
 * length and bytes.
 */
package app.support;

import java.io.IOException;

public class UtcTime extends Asn1Primitive {

  String data;

  UtcTime(byte[] data) {
    char[] chars = new char[data.length];
    for (int i = 0; i != chars.length; ++i) {
      // Masking with 0xff maps each byte to 0–255, so the byte -1 becomes char 255 rather than a
      // sign-extended value.
      chars[i] = (char) (data[i] & 0xff);
    }

    this.data = new String(chars);
  }

  @Override
  final void encode(Asn1OutputStream out) throws IOException {
    char[] chars = data.toCharArray();
    byte[] bytes = new byte[chars.length];
    for (int i = 0; i != chars.length; ++i) {
      // The cast keeps only each char's low eight bits, which reverses the constructor's mapping.
      bytes[i] = (byte) chars[i];
    }

    out.write(23);
    out.writeLength(bytes.length);
    out.write(bytes);
  }

  @Override
  final boolean asn1Equals(Asn1Object o) {
    if (!(o instanceof UtcTime)) {
      return false;
    }
    return data.equals(((UtcTime) o).data);
  }

  @Override
  public int hashCode() {
    return data.hashCode();
  }

  @Override
  public String toString() {
    return data;
  }
}
