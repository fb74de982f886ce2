/*
 * Checks Bits as a bit view over a boxed number. Setting bit 0 and the 4-bit field at bit 4 to 0xA
 * gives 1010_0001, which is 161.
 */
package cn.lanvalia.util.bytes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BitsTest {

	@Test
	void setsAndReadsBitsAndFields() {
		Bits b = Bits.of(Integer.valueOf(0)).bit(0, true).bits(4, 4, 0xA);
		assertEquals("00000000000000000000000010100001", b.toString());
		assertEquals(0xA, b.fromTo(4, 8));
		assertEquals("1010", b.bitsString(4, 4));
		assertEquals(161, b.intValue());
	}

	@Test
	void boxedFactoriesDeclareTheirFullWidth() {
		// Each boxed factory prints every bit of its type's width, leading zeros included.
		assertEquals("00000101", Bits.of(Byte.valueOf((byte) 5)).toString());
		assertEquals("1111111111111111", Bits.of(Short.valueOf((short) -1)).toString());
		Bits i = Bits.of(Integer.valueOf(-1));
		assertEquals(1, i.bit(31));
		// Bit 31 of -1 is set, yet longValue reads the int's bits without sign extension.
		assertEquals(0xFFFF_FFFFL, i.longValue());
		assertEquals(1, Bits.of(Long.valueOf(-1L)).bit(63));
	}
}
