/*
 * Wraps a byte array as a value that is compared by content. Its hash is computed on first use and
 * then cached. The private constructor leaves copyOf and encodeUtf8 as the ways to make instances,
 * and each of them builds its own array.
 */
package app.support;

import java.io.UnsupportedEncodingException;

final class ByteString {
  static {
    new ByteString(new byte[0]);
  }

final byte[] data;
  

  /**
   * A value of 0 means the hash has not been computed yet. hashCode never stores 0.
   */
  private volatile int hash;

  private ByteString(byte[] data) {
    this.hash = 0;
    this.data = data;
  }
  
  /** Returns a byte string equal to {@code data[0:length]}. */
  public static ByteString copyOf(byte[] data, int length) {
    byte[] copy = new byte[length];
    System.arraycopy(data, 0, copy, 0, length);
    return new ByteString(copy);
  }

  /** Returns a new byte string containing the UTF-8 encoding of {@code s}. */
  public static ByteString encodeUtf8(String s) {
    try {
      return new ByteString(s.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException("UTF-8 not supported.", e); // Should never happen: UTF-8 is a required charset.
    }
  }

  @Override public final boolean equals(Object o) {
    if (o == this) return true;
    if (!(o instanceof ByteString)) return false;
    ByteString that = (ByteString) o;
    if (this.data.length != that.data.length) return false;
    for (int i = 0, length = data.length; i < length; i++) {
      if (this.data[i] != that.data[i]) return false;
    }
    return true;
  }

  /**
   * Seeds h with the array length, then folds in each byte as h = 31 * h + byte. For example, {1,
   * 2} gives 2, then 63, then 1955. Threads that race here compute the same value.
   */
  @Override public final int hashCode() {
    int h = hash;
    if (h == 0) {

      byte[] v = data;
      h = data.length;

      for (int i = 0, len = h; i < len; i++) {
        h = 31 * h + v[i];
      }
      // A computed 0 becomes 1, so a zero hash is not mistaken for "not computed" and recomputed
      // on every call.
      if (h == 0) {
        h = 1;
      }
      hash = h;
      
    }
    return h;
  }
}
