package cn.lanvalia.util.bytes;

import cn.lanvalia.util.LanvaliaUtil;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * Collects bits most significant first and hands each full byte (0..255) to byteSink, the order
 * BytesLoader.loadBit reads them back: addBit(true).addBits(3, 2).addBits("0101") gives 0xA5.
 */
public class BitsBuilder {
	private static final long serialVersionUID = 1L;

	private final IntConsumer byteSink;
	/**
	 * 未凑满一个字节的位,最早写入的在高位
	 */
	private int bitBuf = 0;
	/**
	 * 未凑满的位数,0..7
	 */
	private int bitCnt = 0;

	public BitsBuilder(IntConsumer byteSink) {
		this.byteSink = byteSink;
	}

	public BitsBuilder addBit(boolean bitVal) {
		bitBuf = bitBuf << 1 | (bitVal ? 1 : 0);
		bitCnt++;
		if (bitCnt == 8) {
			int byteVal = bitBuf;
			// Cleared before the sink runs, because BytesBuilder.addByte requires no pending bits.
			bitBuf = 0;
			bitCnt = 0;
			byteSink.accept(byteVal);
		}
		return this;
	}

	/**
	 * Any nonzero value is a 1 bit.
	 */
	public BitsBuilder addBit(int bitVal) {
		return addBit(bitVal != 0);
	}

	public BitsBuilder addBitRepeat(boolean bitVal, int repeatTimes) {
		for (int i = 0; i < repeatTimes; i++) {
			addBit(bitVal);
		}
		return this;
	}

	public BitsBuilder addBitRepeat(int bitVal, int repeatTimes) {
		return addBitRepeat(bitVal != 0, repeatTimes);
	}

	/**
	 * The low bitCnt bits of value, high bit first: addBits(3, 2) adds 0, 1, 0.
	 */
	public BitsBuilder addBits(int bitCnt, long value) {
		for (int i = bitCnt - 1; i >= 0; i--) {
			addBit(((value >>> i) & 1) != 0);
		}
		return this;
	}

	/**
	 * A null element is a 0 bit, as BytesBuilder.addBit(Boolean) treats null.
	 */
	public BitsBuilder addBits(List<Boolean> bits) {
		for (Boolean bit : bits) {
			addBit(LanvaliaUtil.WithDefault(bit, false).booleanValue());
		}
		return this;
	}

	/**
	 * Each '1' is a 1 bit, any other char a 0 bit.
	 */
	public BitsBuilder addBits(CharSequence bitsStr) {
		for (int i = 0; i < bitsStr.length(); i++) {
			addBit(bitsStr.charAt(i) == '1');
		}
		return this;
	}

	/**
	 * Throws IllegalArgumentException while bits short of a whole byte are pending.
	 */
	public BitsBuilder requireFinished() {
		LanvaliaUtil.requireEquals(0, bitCnt, "位未凑满一个字节:" + this);
		return this;
	}

	public int remainBitCnt() {
		return bitCnt;
	}

	/**
	 * Pending bits, earliest first: after addBits("101") it is "[101]".
	 */
	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(bitCnt + 2).append('[');
		for (int i = bitCnt - 1; i >= 0; i--) {
			buf.append((bitBuf >>> i) & 1);
		}
		return buf.append(']').toString();
	}
}
