/*
 * Keeps unsigned 32-bit values in a Java int and reserves two marker patterns. UINT_MAX is all
 * ones (-1 as an int) and NULL_VALUE is -2, so MAX_VALUE (-3) is the largest ordinary value.
 */
package com.talvevik.jorammq.mqtt.codec;

public final class UInt32 {

  public static final int UINT_MAX = 0xFFFFFFFF;

  public static final int NULL_VALUE = UINT_MAX - 1;

  public static final int MAX_VALUE = valueOf(0xFFFFFFFDL);

  public static final boolean isUintMax(int i) {
    return i == UINT_MAX;
  }

  public static final boolean isNull(int i) {
    return i == NULL_VALUE;
  }

  /**
   * Convert from unsigned int to long
   */
  public static final long toLong(int i) {
    // Masking undoes sign extension; for example, -1 becomes 4294967295.
    return i & 0xFFFFFFFFL;
  }

  /**
   * Convert from int to string, "NULL" for the null value
   */
  public static final String toString(int value) {
    if (isNull(value)) {
      return "NULL";
    } else {
      return Long.toString(toLong(value));
    }
  }

  public static final int valueOf(long v) {
    if ((v & ~0xFFFFFFFFL) != 0) {
      throw new IllegalArgumentException(Long.toHexString(v) + " cannot be cast to UInt32");
    } else {
      // Only the low 32 bits remain after the range check; for example, 0xFFFFFFFDL gives -3.
      if ((v & 0x80000000L) != 0) {
        return (int) (v | 0xFFFFFFFF00000000L);
      } else {
        return (int)v;
      }
    }
  }
}
