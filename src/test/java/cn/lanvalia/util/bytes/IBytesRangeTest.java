/*
 * Checks IBytesRange as a window over a byte array. getSubRange(1, 4) on 01..05 starts at index 1
 * and spans four bytes, and positions are counted inside the window.
 */
package cn.lanvalia.util.bytes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class IBytesRangeTest {

	@Test
	void windowsOverAnArray() {
		IBytesRange r = IBytesRange.of("0102030405").getSubRange(1, 4);
		assertEquals("02030405", r.toHex());
		assertEquals("(size:2)03 04", r.getSubRange(1, 2).toHexMessage());
		// -1 selects the window's last byte, 05.
		assertEquals(5, r.getByte(-1));
	}

	@Test
	void negativePositionCountsFromTheEnd() {
		IBytesRange r = IBytesRange.of("0102030405").getSubRange(1, 4);
		// -2 starts two bytes before the end of the window.
		assertEquals("0405", r.getSubRange(-2, 2).toHex());
		// Two bytes from index 3 would run past the window's four bytes.
		assertThrows(IllegalArgumentException.class, () -> r.getSubRange(3, 2));
	}
}
