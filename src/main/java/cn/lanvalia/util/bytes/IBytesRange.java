/*
 * Describes a window of size bytes starting at offset from within a backing array, with default
 * methods that index relative to that offset, copy bytes out, render hex and iterate. Negative
 * indexes count back from the window's end. The Byte[] factories unbox into a new array before
 * wrapping it.
 */
package cn.lanvalia.util.bytes;

import cn.lanvalia.util.LanvaliaUtil;
import cn.lanvalia.util.bytes.function.IntByteConsumer;

import java.util.Arrays;
import java.util.function.IntConsumer;
import java.util.function.Supplier;
import java.util.stream.IntStream;

public interface IBytesRange {
	byte[] buf();

	int from();

	int size();

	default int getByte(int i) {
		LanvaliaUtil.require(i >= 0 && i < this.size()
				|| i < 0 && i >= -this.size());
		// Returns the signed byte widened to int, so 0xFF yields -1. With from 2 and size 4,
		// getByte(-1) reads buf[5], the window's last byte.
		return this.buf()[this.from() + (i >= 0 ? i : this.size() + i)];
	}

	default IBytesRange getSubRange(int pos, int size) {
		// Resolves pos as getByte does and returns a window built on this range's buf supplier.
		int absoluteIndex = this.from() + (pos >= 0 ? pos : this.size() + pos);
		LanvaliaUtil.require(absoluteIndex >= 0 && absoluteIndex < this.from() + this.size()
				&& pos + size <= this.size());
		return IBytesRange.of(this::buf, absoluteIndex, size);
	}

	default String toHex() {
		return HexUtil.BytesToHex(buf(), from(), size());
	}

	default String toHexMessage() {
		return "(size:" + this.size() + ")" + HexUtil.BytesToHex(buf(), from(), size(), " ");
	}

	default byte[] toBytes() {
		return Arrays.copyOfRange(this.buf(), from(), this.from() + this.size());
	}

	default byte[] toBytes(int pos, int size) {

		int absoluteIndex = this.from() + (pos >= 0 ? pos : this.size() + pos);
		LanvaliaUtil.require(absoluteIndex >= 0 && absoluteIndex < this.from() + this.size()
				&& pos + size <= this.size());
		return Arrays.copyOfRange(this.buf(), absoluteIndex, absoluteIndex + size);
	}

	default IBytesRange println() {
		System.out.println(HexUtil.BytesToMessage(this.toBytes()));
		return this;
	}

	default void forEach(IntByteConsumer consumer) {
		for (int i = 0; i < this.size(); i++) {
			consumer.accept(i, this.getByte(i));
		}
	}

	default void forEach(IntConsumer consumer) {
		for (int i = 0; i < this.size(); i++) {
			consumer.accept(this.getByte(i));
		}
	}

	default IntStream toIntStream() {
		// Stream values are signed, as from getByte.
		return IntStream.range(0, this.size()).map(this::getByte);
	}

	static IBytesRange of(Supplier<byte[]> bufGetter, int from, int size) {
		return SimpleByteArrayRange.of(bufGetter, from, size);
	}

	static IBytesRange of(Supplier<byte[]> bufGetter) {
		// The size is fixed from the array returned by this first get() call.
		return SimpleByteArrayRange.of(bufGetter, 0, bufGetter.get().length);
	}

	static IBytesRange of(byte[] buf, int from, int size) {
		return SimpleByteArrayRange.of(() -> buf, from, size);
	}

	static IBytesRange of(byte[] buf) {
		return SimpleByteArrayRange.of(() -> buf, 0, buf.length);
	}

	static IBytesRange of(Byte[] buf, int from, int size) {
		byte[] ret = new byte[size];
		for (int i = 0; i < size; i++) {
			ret[i] = buf[from + i];
		}
		return of(ret);
	}

	static IBytesRange of(Byte[] buf) {
		return IBytesRange.of(buf, 0, buf.length);
	}

	static IBytesRange of(CharSequence hex) {
		return of(HexUtil.HexToBytes(hex));
	}


}
