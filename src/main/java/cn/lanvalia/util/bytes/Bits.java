/*
 * Wraps a long together with a declared width of at most 64 bits, giving fluent access to single
 * bits and bit fields plus a binary text form. Factories mask boxed inputs to their own width and
 * treat null as zero. Each index-taking method checks its upper bound against the width with
 * requireLessThenOrEqual, and reads and writes go through BitUtil. Instances are mutable: setters
 * and width changes update this object and return it for chaining.
 */
package cn.lanvalia.util.bytes;

import cn.lanvalia.util.LanvaliaUtil;

import java.util.function.IntFunction;
import java.util.stream.IntStream;

import static cn.lanvalia.util.LanvaliaUtil.WithDefault;
import static cn.lanvalia.util.LanvaliaUtil.require;
import static cn.lanvalia.util.LanvaliaUtil.requireLessThenOrEqual;

public class Bits extends Number implements Comparable<Bits> {
	private static final long serialVersionUID = 1L;
	/**
	 * 位
	 */
	protected long bits;
	/**
	 * 位长度
	 */
	protected int bitCnt;

	/**
	 * 空的比特
	 */
	public static Bits of() {
		// An empty Bits is all zeros with the full 64-bit width.
		return of(0L);
	}


	public static Bits of(long val) {
		return new Bits(val, 64);
	}

	public static Bits of(Long bits) {
		return new Bits(LanvaliaUtil.WithDefault(bits, 0L), 64);
	}

	public static Bits of(Integer bits) {
		// Masking with 0xffff_ffffL stops sign extension, so Integer -1 becomes 0xFFFFFFFF in the
		// low 32 bits instead of all 64 bits set.
		return new Bits(0xffff_ffffL & LanvaliaUtil.WithDefault(bits, 0), 32);
	}

	public static Bits of(Short bits) {
		return new Bits(0xffff & LanvaliaUtil.WithDefault(bits, (short) 0), 16);
	}

	public static Bits of(Byte bits) {
		return new Bits(0xff & LanvaliaUtil.WithDefault(bits, (byte) 0), 8);
	}

	protected Bits(long bits, int bitCnt) {
		requireLessThenOrEqual(bitCnt, 64);
		this.bits = bits;
		this.bitCnt = bitCnt;
	}

	/**
	 * 指定字长
	 * @param byteCnt 字长
	 * @return 当前 Bits
	 */
	public Bits byteSize(int byteCnt) {
		requireLessThenOrEqual(byteCnt, 8);
		// The width is given in bytes here, so byteSize(2) gives 16 bits; the stored value is left
		// untouched.
		this.bitCnt = byteCnt * 8;
		return this;
	}

	public Bits bitSize(int bitCnt) {
		requireLessThenOrEqual(bitCnt, 64);
		this.bitCnt = bitCnt;
		return this;
	}

	public int bit(int bitIndex) {
		requireLessThenOrEqual(bitIndex, this.bitCnt);
		return BitUtil.getBit(bits, bitIndex) ? 1 : 0;
	}

	public Bits bit(int bitIndex, int bitValue) {
		requireLessThenOrEqual(bitIndex, this.bitCnt);
		this.bits = BitUtil.setBit(this.bits, bitIndex, bitValue != 0);
		return this;
	}

	public Bits bit(IntStream trueBitIndex) {
		trueBitIndex.forEach(index -> {
			// Each index from the stream is set to 1 through the Boolean overload.
			this.bit(index, true);
		});
		return this;
	}

	public Bits bitLeft1(int bitIndex, boolean bitVal) {
		// Counts positions down from the width: with an 8-bit width, bitLeft1(1, true) sets index
		// 7 and bitLeft1(8, true) sets index 0.
		return this.bit(this.bitCnt - bitIndex, bitVal);
	}

	public Bits bitLeft1(IntStream trueBitIndexs) {
		trueBitIndexs.forEach(index -> {
			this.bitLeft1(index, true);
		});
		return this;
	}

	public Bits bit(int bitIndex, Integer bitValue) {
		requireLessThenOrEqual(bitIndex, this.bitCnt);
		this.bit(bitIndex, WithDefault(bitValue, 0).intValue());
		return this;
	}

	public boolean bitBool(int bitIndex) {
		return bit(bitIndex) != 0;
	}

	public Bits bit(int bitIndex, Boolean bitValue) {
		return this.bit(bitIndex, WithDefault(bitValue, false) ? 1 : 0);
	}

	public Bits bit(int bitIndex, CharSequence binString) {
		// Null is treated as "0"; after the pattern check, any text other than "0" sets the bit.
		binString = WithDefault(binString, "0");
		require(binString.toString().matches("[01]?"));
		return this.bit(bitIndex, "0".equals(binString.toString()) ? 0 : 1);
	}

	public String bitString(int bitIndex) {
		return bit(bitIndex, String::valueOf);
	}

	public <T> T bit(int bitIndex, IntFunction<T> mapper) {
		return mapper.apply(bit(bitIndex));
	}

	public int bits(int bitIndex, int bitCnt) {
		requireLessThenOrEqual(bitIndex + bitCnt, this.bitCnt);
		return BitUtil.getBits(this.bits, bitIndex, bitCnt);
	}

	public Bits bits(int bitIndex, int bitCnt, int bitValue) {
		requireLessThenOrEqual(bitIndex + bitCnt, this.bitCnt);
		this.bits = BitUtil.setBits(this.bits, bitIndex, bitCnt, bitValue);
		return this;
	}

	public Bits bits(int bitIndex, int bitCnt, Integer bitValue) {
		requireLessThenOrEqual(bitIndex + bitCnt, this.bitCnt);
		this.bits(bitIndex, bitCnt, WithDefault(bitValue, 0).intValue());
		return this;
	}

	public String bitsString(int bitIndex, int bitCnt) {
		return this.toString(bitIndex, bitIndex + bitCnt);
	}

	public <T> T bits(int bitIndex, int bitCnt, IntFunction<T> mapper) {
		return mapper.apply(bits(bitIndex, bitCnt));
	}

	public int fromTo(int lowBitIndex, int highBitIndexExclusive) {
		// Turns the half-open range into a start and a count: fromTo(4, 8) reads the 4 bits at
		// indexes 4 through 7.
		return bits(lowBitIndex, highBitIndexExclusive - lowBitIndex);
	}

	public Bits fromTo(int lowBitIndex, int highBitIndexExclusive, int value) {
		return bits(lowBitIndex, highBitIndexExclusive - lowBitIndex, value);
	}

	public String fromToString(int lowBitIndex, int highBitIndexExclusive) {
		return toString(lowBitIndex, highBitIndexExclusive);
	}

	public <T> T fromTo(int lowBitIndex, int highBitIndexExclusive, IntFunction<T> mapper) {
		return bits(lowBitIndex, highBitIndexExclusive - lowBitIndex, mapper);
	}


	public long toLong() {
		return this.bits;
	}


	public int toInt() {
		// Narrowing casts keep only the low 32, 16 or 8 bits, whatever the declared width.
		return (int) this.bits;
	}

	public short toShort() {
		return (short) this.bits;
	}


	public byte toByte() {
		return (byte) this.bits;
	}



	public String toString(int lowBitIndex, int highBitIndexExclusive) {
		requireLessThenOrEqual(highBitIndexExclusive, bitCnt);
		StringBuilder buf = new StringBuilder(bitCnt);
		// Walks from the highest requested index down, so the leftmost character is index
		// highBitIndexExclusive - 1 and the string holds highBitIndexExclusive - lowBitIndex
		// characters; toString() therefore always has exactly bitCnt characters.
		for (int i = highBitIndexExclusive - 1; i >= lowBitIndex; i--) {
			buf.append(bit(i));
		}
		return buf.toString();
	}

	@Override
	public String toString() {
		return toString(0, bitCnt);
	}

	@Override
	public int compareTo(Bits other) {
		// Compares the raw longs as signed values and ignores the width, so a value with bit 63
		// set sorts below zero.
		return Long.compare(this.bits, other.bits);
	}

	@Override
	public int intValue() {
		return toInt();
	}

	@Override
	public long longValue() {
		return toLong();
	}

	@Override
	public float floatValue() {
		return this.bits;
	}

	@Override
	public double doubleValue() {
		return this.bits;
	}


}
