package cn.lanvalia.util.io;

import java.io.OutputStream;
import java.util.function.IntConsumer;

/**
 * Hands every written byte to a consumer, e.g. BytesBuilder::addByte.
 */
public class DelegateOutputStream extends OutputStream{
    private static final long serialVersionUID = -1L;
	private final IntConsumer consumer;

	protected DelegateOutputStream(IntConsumer consumer) {
		this.consumer=consumer;
	}

	public static OutputStream consumer(IntConsumer consumer) {
		return new DelegateOutputStream(consumer);
	}

	@Override
	public void write(int b) {
		// As OutputStream specifies, only the low 8 bits are passed on, as 0..255.
		consumer.accept(b&0xFF);
	}
}
