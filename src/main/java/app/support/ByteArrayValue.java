package app.support;

import java.io.IOException;

public class ByteArrayValue extends AmfValue {

  String data;

  ByteArrayValue(byte[] data) {
    char[] chars = new char[data.length];
    for (int i = 0; i != chars.length; ++i) {
      chars[i] = (char) (data[i] & 0xff);
    }

    this.data = new String(chars);
  }

  @Override
  final void writeTo(AmfOutput out) throws IOException {
    char[] chars = data.toCharArray();
    byte[] bytes = new byte[chars.length];
    for (int i = 0; i != chars.length; ++i) {
      bytes[i] = (byte) chars[i];
    }

    // The order is marker byte 23, then the length, then the raw bytes.
    out.write(23);
    out.writeLength(bytes.length);
    out.write(bytes);
  }

  @Override
  final boolean equalsValue(Asn1Primitive o) {
    if (!(o instanceof ByteArrayValue)) {
      return false;
    }
    return data.equals(((ByteArrayValue) o).data);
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
