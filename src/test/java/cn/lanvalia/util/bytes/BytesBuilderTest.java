/*
 * Checks BytesBuilder, which appends fields to a byte sequence, big-endian by default or
 * little-endian through LittleEndian. It covers numbers, BCD, hex, bits, plain and length-prefixed
 * strings, back-patching with skip, mark and setNum, a checksum, a noted hex dump, slices that
 * reserve room for later writes, null handling, and rejected input.
 */
package cn.lanvalia.util.bytes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BytesBuilderTest {

	@Test
	void buildsFieldByField() {
		// 0x1234 fills two bytes and 1234 becomes BCD 1234. Hex ABC is left-padded to 0ABC, and
		// AABB follows its one-byte length, 02.
		assertEquals("123412340ABC02AABB", BytesBuilder.of().addNum(2, 0x1234L).addBcd(2, 1234)
				.addHex(2, "ABC").addL1Bytes("AABB").toHex());
		assertEquals("563412", BytesBuilder.LittleEndian().addNum(3, 0x123456L).toHex());
		// One bit 1, the value 2 in three bits (010) and 0101 fill one byte, 1010_0101, which is
		// A5.
		assertEquals("A5", BytesBuilder.of().addBit(true).addBits(3, 2).addBits("0101").toHex());

		// fixed and length-prefixed strings, skip, mark, setNum into the skipped byte, a checksum
		BytesBuilder b = BytesBuilder.of().addString(4, "ab").addL2String("hi").skip(1).mark()
				.addNum(1, 0x7FL).setNum(8, 1, 0x55L).addStatistics(1, s -> s.sum());
		// The bytes are: ab zero-padded to four bytes; length 0002 and hi; the skipped byte, set
		// to 55 at offset 8; 7F after the mark; and a one-byte sum. 61+62+02+68+69+55+7F is 618,
		// which cut to one byte is 6A.
		assertEquals("6162000000026869557F6A", b.toHex());
		// Two bytes, 7F and the checksum, were written after the mark.
		assertEquals(2, b.distanceFromMark());

		BytesBuilder noted = BytesBuilder.of().addNum(1, 7L).note("x").addNum(1, 8L);
		// The note x labels the field appended after it in the message.
		assertEquals("(bytes:2)(BE1:7)07 (x,BE1:8)08 ", noted.toHexMessage());
	}

	@Test
	void numbersAreCutAndLengthHeadersFollowByteOrder() {
		// -1 is cut to its lowest two bytes.
		assertEquals("FFFF", BytesBuilder.of().addNum(2, -1L).toHex());
		// BCD left-pads 12 to three bytes, while hex 123456 is cut to two bytes and keeps the last
		// two.
		assertEquals("000012" + "3456", BytesBuilder.of().addBcd(3, 12).addHex(2, "123456").toHex());
		// The negative length -2 writes a two-byte length prefix in the builder's byte order, so 2
		// appears as 0200 before the data.
		assertEquals("0200AABB", BytesBuilder.LittleEndian().addBytes(-2, new byte[] {(byte) 0xAA, (byte) 0xBB}).toHex());
		// The length prefix counts encoded bytes, and é takes two bytes in UTF-8, so the prefix is
		// 03.
		assertEquals("0362C3A9", BytesBuilder.of().addL1String("bé").toHex());
		// In GBK the character takes two bytes, and the space padding fills the two bytes on its
		// left.
		assertEquals("2020D6D0", BytesBuilder.of().gbk().addString(4, ' ', "中").toHex());
	}

	@Test
	void sliceWritesIntoItsOwnAreaAfterAnEarlierField() {
		BytesBuilder b = BytesBuilder.of().addNum(1, 1L);
		// slice reserves the next two bytes, b's later fields go after them, and the slice fills
		// its area afterwards.
		BytesBuilder slice = b.slice(2);
		b.addNum(1, 9L);
		slice.addNum(2, 0x0203L);
		assertEquals("01020309", b.toHex());
		// The slice is already full after its two bytes, so one more is rejected.
		assertThrows(IllegalArgumentException.class, () -> slice.addByte(4));
	}

	@Test
	void nullValuesAndBadInput() {
		// By default a null number writes zeros of its width, and a null array writes nothing.
		assertEquals("0000" + "01", BytesBuilder.of().addNum(2, (Long) null).addBytes((Byte[]) null).addNum(1, 1L).toHex());
		assertThrows(NullPointerException.class, () -> BytesBuilder.of().exceptionIfNullVal().addBytes((Byte[]) null));
		// whole bytes only while no bits are pending, and hex must have an even digit count
		assertThrows(IllegalArgumentException.class, () -> BytesBuilder.of().addBit(true).toHex());
		assertThrows(IllegalArgumentException.class, () -> BytesBuilder.of().addBits("101").addByte(1));
		assertThrows(IllegalArgumentException.class, () -> BytesBuilder.of().addHex("ABC"));
	}
}
