package app.compat;

/**
 * A collection of static methods for performing bit-level operations on integer primitives.
 */
public class BitUtil {
  /**
   * Returns an integer with only the requested bit on.
   */
  public static int singleBit(int bitIdx) {
    // Checked only when assertions are enabled; otherwise Java masks the shift count to 0..31.
    assert bitIdx >= 0 && bitIdx < 32;
    return 1 << bitIdx;
  }

  /**
   * Returns a 32-bit integer whose range of consecutive bits, beginning at {@code intStartBitIdx}
   * and extending to {@code intEndBitIdx}, inclusive, are on and all other bits are off.
   * @throws AssertionError if
   *      {@code intStartBitIdx > intEndBitIdx},
   *      {@code intStartBitIdx < 0}, or
   *      {@code intEndBitIdx >= 32}
   */
  public static int bitRangeMask(int intStartBitIdx, int intEndBitIdx) {
    assert intStartBitIdx <= intEndBitIdx
            && intStartBitIdx >= 0
            && intEndBitIdx < 32;
    // Ones in bits 0..intEndBitIdx; an end of 4 gives 0x1F.
    int ones = -1 >>> (31 - intEndBitIdx);
    // The negated single bit sets every bit from intStartBitIdx upward; for (2, 4) the result is
    // 0x1C.
    return ones & -(singleBit(intStartBitIdx));
  }

  /**
   * Returns the ceiling of the base-2 logarithm of {@code x}, i.e. {@code ceil(log_2(x))},
   * for {@code x >= 2}; 0 and 1 both give 1.
   */
  public static int ceilLog2(long x) {
    int log;
    if (x == 0 || x == 1) {
      return 1;
    } else {
      long n = x;
      // Bit length: 5 gives 3. 8 gives 4, which drops to 3 below because 8 is a power of two.
      log = (63 - Long.numberOfLeadingZeros(n)) + 1;
      if ((n & (n - 1)) == 0) {
        log -= 1;
      }
    }
    return log;
  }
}
