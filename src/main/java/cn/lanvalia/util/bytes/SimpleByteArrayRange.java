package cn.lanvalia.util.bytes;

import java.util.function.Supplier;

/**
 * IBytesRange whose array comes from a supplier on every buf() call, so a range over a
 * BytesBuilder keeps reading the builder's current array after it grows.
 */
public class SimpleByteArrayRange implements IBytesRange {
	private static final long serialVersionUID = 1L;

	private final Supplier<byte[]> bufGetter;
	private final int from;
	private final int size;

	public static IBytesRange of(Supplier<byte[]> bufGetter, int from, int size) {
		return new SimpleByteArrayRange(bufGetter, from, size);
	}

	private SimpleByteArrayRange(Supplier<byte[]> bufGetter, int from, int size) {
		this.bufGetter = bufGetter;
		this.from = from;
		this.size = size;
	}

	@Override
	public byte[] buf() {
		return bufGetter.get();
	}

	@Override
	public int from() {
		return from;
	}

	@Override
	public int size() {
		return size;
	}
}
