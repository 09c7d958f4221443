package app.compat;

/**
 * Constants and helpers for the protobuf wire format used by {@link ProtoReader} and
 * {@link ProtoWriter}.
 */
public interface WireFormat {
    /**
     * Wire types 0..5 need ceil(log2(6)) = 3 bits, so TAG_TYPE_MASK is 0b111.
     */
    int TAG_TYPE_BITS = BitUtil.ceilLog2(6);
    int TAG_TYPE_MASK = BitUtil.bitRangeMask(0, TAG_TYPE_BITS - 1);
    /**
     * Field numbers fill the other 29 bits: at most 2^29 - 1 = 536870911.
     */
    int MAX_FIELD_NUMBER = (1 << (32 - TAG_TYPE_BITS)) - 1;
    /**
     * Evaluates to 5, since an unsigned 32-bit value needs at most five 7-bit groups.
     */
    int MAX_VARINT32_BYTES = Math.max(varintSize64(Integer.toUnsignedLong(-1)),
            Math.max(varintSize64(zigzagEncode32(Integer.MAX_VALUE)), varintSize64(zigzagEncode32(Integer.MIN_VALUE))));
    /**
     * Evaluates to 10, reached by -1 and by the ZigZag form of Long.MIN_VALUE.
     */
    int MAX_VARINT64_BYTES = Math.max(varintSize64(-1L),
            Math.max(varintSize64(zigzagEncode64(Long.MAX_VALUE)), varintSize64(zigzagEncode64(Long.MIN_VALUE))));

    /**
     * Zero counts as one significant bit and takes one byte. 127 gives 1, 128 gives 2, -1 gives
     * 10.
     */
    static int varintSize64(long varint) {
        // Number of 7-bit groups needed for the significant bits of the value,
        // i.e. ceil(significantBits / 7), computed with integer arithmetic only.
        int leadingRedundantBits = Long.numberOfLeadingZeros(varint | 0x1);
        return Integer.divideUnsigned((63 - leadingRedundantBits) * 9 + 73, 64);
    }

    /**
     * Encode an int32 signed integer using ZigZag encoding.
     */
    static long zigzagEncode32(int x) {
        // Note:  the right-shift must be arithmetic
        return Integer.toUnsignedLong((x << 1) ^ (x >> 31));
    }

    /**
     * Encode an int64 signed integer using ZigZag encoding.
     */
    static long zigzagEncode64(long x) {
        // Note:  the right-shift must be arithmetic
        return (x << 1) ^ (x >> 63);
    }

    /**
     * Decode an int32 value that was ZigZag encoded
     */
    static int zigzagDecode32(long n) {
        int bits = (int) (n & 0xffffffffL);
        // The low bit is the sign: 1 gives -1, 2 gives 1, 3 gives -2.
        return -(bits & 0x1) ^ (bits >>> 1);
    }

}
