/*
 * Checks HexOutputStream, which writes bytes as hex lines, each followed by a trailer with the
 * line number, the offset and the bytes as text. Also checks HexInputStream, which reads such text
 * back into the same bytes, skipping whitespace and everything from # to the end of the line.
 */
package cn.lanvalia.util.io;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class HexStreamsTest {

	@Test
	void dumpReadsBackAsTheSameBytes() throws IOException {
		StringWriter text = new StringWriter();
		// lineWidth(4) puts four bytes on each line, so ten bytes take three lines.
		try (HexOutputStream out = new HexOutputStream(text).lineWidth(4)) {
			out.write("ABCDEFGHIJ".getBytes(StandardCharsets.US_ASCII));
		}
		// each trailer shows its own line only, and close ends the partial last line
		assertEquals("41424344#L1, 0(0) ABCD\r\n"
				+ "45464748#L2, 4(4) EFGH\r\n"
				+ "494A#L3, 8(8) IJ\r\n", text.toString());
		try (HexInputStream in = new HexInputStream(new StringReader(text.toString()))) {
			assertEquals("ABCDEFGHIJ", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
		}
	}

	@Test
	void hexTextWithCommentsAndAnOddDigit() throws IOException {
		// The # hides 41 on its line, and the lone 7 is an incomplete byte.
		HexInputStream in = new HexInputStream(new StringReader("4f 0a # 41\n 7"));
		assertEquals(0x4F, in.read());
		assertEquals(0x0A, in.read());
		// The odd trailing digit raises IOException instead of being dropped.
		assertThrows(IOException.class, in::read);
		// Empty text reads as end of stream, -1.
		assertEquals(-1, new HexInputStream(new StringReader("")).read(new byte[2], 0, 2));
	}
}
