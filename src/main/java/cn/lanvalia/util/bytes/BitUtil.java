package cn.lanvalia.util.bytes;

/**
 * Bit access on a long. Bit 0 is the least significant.
 */
public class BitUtil {
	private static final long serialVersionUID = 1L;

	private BitUtil() {}

	public static boolean getBit(long value, int bitIndex) {
		return ((value >>> bitIndex) & 1L) != 0;
	}

	public static long setBit(long value, int bitIndex, boolean bitVal) {
		return bitVal ? value | (1L << bitIndex) : value & ~(1L << bitIndex);
	}

	/**
	 * bitCnt bits from lowIndex up, as an unsigned field: getBits(0b1011_0100, 2, 3) is 0b101. With
	 * bitCnt 32 the field fills the int, so it may come back negative.
	 */
	public static int getBits(long value, int lowIndex, int bitCnt) {
		return (int) ((value >>> lowIndex) & Mask(bitCnt));
	}

	/**
	 * Replaces bitCnt bits from lowIndex up with the low bitCnt bits of bitsValue; higher bits of
	 * bitsValue are ignored.
	 */
	public static long setBits(long value, int lowIndex, int bitCnt, int bitsValue) {
		long mask = Mask(bitCnt);
		return value & ~(mask << lowIndex) | (bitsValue & mask) << lowIndex;
	}

	/**
	 * The low bitCnt bits set, for bitCnt 0..63.
	 */
	private static long Mask(int bitCnt) {
		return (1L << bitCnt) - 1;
	}
}
