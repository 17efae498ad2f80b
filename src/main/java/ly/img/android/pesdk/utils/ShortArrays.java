/*
 * Zeroes short arrays by doubling copies: one element is set to zero, then the zeroed prefix is
 * copied forward. For length 5 the copies move 1, 2, then 1 element.
 */
package ly.img.android.pesdk.utils;

public class ShortArrays {
  public static void fillZero(short[] s) {
    int length = s.length;
    if (length > 0) {
      s[0] = 0;
    }
    for (int p = 1; p < length; p += p) {
      System.arraycopy(s, 0, s, p, Math.min(length - p, p));
    }

  }

  public static void fillZeroFrom(short[] s, int offset) {
    int length = s.length - offset;
    if (length > 0) {
      s[offset] = 0;
    }
    for (int p = 1; p < length; p += p) {
      System.arraycopy(s, offset, s, offset + p, Math.min(length - p, p));
    }

  }
}
