/*
 * Checks that StringSplitter and StringSpliter read a comma-separated line field by field with
 * typed getters, defaults for empty or missing fields, and index access. It also checks that
 * ColumnWidthFiller pads and cuts columns by GBK byte width, and that CompressedDecimalStrings
 * round-trips a shortened and an unshortened value.
 */
package cn.lanvalia.util.text;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class TextTest {

	/**
	 * Six fields: 12, " x " kept with its spaces, an empty field, hex 0x10 (16), true and an
	 * ISO-8601 duration of 15 minutes.
	 */
	private static final String LINE = "12, x ,,0x10,true,PT15M";

	@Test
	void splitterReadsTypedFields() {
		assertEquals("{[a,b],pos:0}", StringSplitter.of("a,b").toString());
		StringSplitter s = StringSplitter.of(LINE);
		assertEquals(12, s.nextInt());
		assertEquals(" x ", s.nextString());
		assertEquals(7, s.nextInteger(7));
		assertEquals(16L, s.nextLong());
		assertEquals(true, s.nextBoolean());
		assertEquals(Duration.ofMinutes(15), s.nextDuration());
		// Position 6 means all six fields have been read.
		assertEquals("{[" + LINE + "],pos:6}", s.toString());
		// past the end, and by index
		assertEquals(5, s.nextInt(5));
		assertNull(s.nextString());
		assertEquals(12, s.getInt(0));
		// Field 2 is empty, so the default is returned.
		assertEquals("d", s.getString(2, "d"));
		assertEquals(16L, StringSplitter.of("1|0x10", "\\|").getLong(1));
	}

	@Test
	void spliterReadsTypedFields() {
		assertEquals("{[a,b],pos:0}", StringSpliter.of("a,b").toString());
		StringSpliter s = StringSpliter.of(LINE);
		assertEquals(12, s.nextInt());
		assertEquals(" x ", s.nextString());
		assertEquals(7, s.nextInteger(7));
		assertEquals(16L, s.nextLong());
		assertEquals(true, s.nextBoolean());
		assertEquals(Duration.ofMinutes(15), s.nextDuration());
		assertEquals("{[" + LINE + "],pos:6}", s.toString());
		// Position 6 is past the end, so the default 2.5 comes back.
		assertEquals(2.5, s.nextDouble(2.5));
		// a null line reads as missing fields; a nested field splits again
		assertEquals(3, StringSpliter.of(null).nextInt(3));
		StringSpliter nested = StringSpliter.of("a,1|2").getAsSpliter(1, "\\|");
		assertEquals(1, nested.nextInt());
		assertEquals(2, nested.nextInt());
	}

	@Test
	void columnWidthInGbkBytes() {
		// "中" is two GBK bytes, so width 4 adds two spaces; "ab" gets one space to reach width 3.
		assertEquals("中  ab |", ColumnWidthFiller.of().add(4, "中").add(3, "ab").add("|").build());
		// skip(2) adds two spaces, and null at width 1 becomes one space.
		assertEquals("   x", ColumnWidthFiller.of().skip(2).add(1, null).add("x").build());
		assertEquals("abc", ColumnWidthFiller.of().add(3, "abcdef").forceWidth().build());
		assertEquals("ab    ", ColumnWidthFiller.of().add("ab").forceWidth(6).build());
		// a cut inside a two-byte character drops it
		assertEquals("a ", ColumnWidthFiller.of().add("a中b").forceWidth(2).build());
	}

	@Test
	void compressedDecimalStrings() {
		// Six digits come back as four characters.
		assertEquals("1Mr!", CompressedDecimalStrings.encode(4, "123456"));
		assertEquals("123456", CompressedDecimalStrings.decode("1Mr!"));
		// Four digits are not shortened and stay as they are.
		assertEquals("1234", CompressedDecimalStrings.encode(4, "1234"));
		assertEquals("1234", CompressedDecimalStrings.decode("1234"));
	}
}
