/*
 * Checks two output streams that pass bytes on. RingBytesOutputStream forwards every byte to its
 * target while keeping the last N bytes. MultiOutputStream copies each write to every stream it
 * was given, and also forwards flush and close.
 */
package cn.lanvalia.util.io;

import org.junit.jupiter.api.Test;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;

class PassThroughStreamsTest {

	private static String ascii(byte[] bytes) {
		return new String(bytes, StandardCharsets.US_ASCII);
	}

	@Test
	void ringKeepsTheLastBytesAndPassesAllOn() throws IOException {
		ByteArrayOutputStream target = new ByteArrayOutputStream();
		RingBytesOutputStream ring = new RingBytesOutputStream(target, 4);
		ring.write("0123456789".getBytes(StandardCharsets.US_ASCII));
		// With capacity 4, the ten bytes leave only the last four, 6789.
		assertEquals("6789", ascii(ring.toBytes()));
		ring.write('a');
		ring.write("bc".getBytes(StandardCharsets.US_ASCII));
		// Single-byte and array writes share one ring: after a, b and c, only 9 is left of the
		// earlier bytes.
		assertEquals("9abc", ascii(ring.toBytes()));
		assertEquals("0123456789abc", target.toString("US-ASCII"));
	}

	@Test
	void multiCopiesToEveryStream() throws IOException {
		ByteArrayOutputStream a = new ByteArrayOutputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		BufferedOutputStream buffered = new BufferedOutputStream(b);
		try (MultiOutputStream multi = new MultiOutputStream(a, buffered)) {
			multi.write("xy".getBytes(StandardCharsets.US_ASCII));
			multi.flush();
			// flush reached the buffered stream, so its bytes are already in b.
			assertEquals("xy", b.toString("US-ASCII"));
			multi.write('z');
		}
		// Closing the multi stream pushed z through the buffered stream into b.
		assertEquals("xyz", a.toString("US-ASCII"));
		assertEquals("xyz", b.toString("US-ASCII"));
	}
}
