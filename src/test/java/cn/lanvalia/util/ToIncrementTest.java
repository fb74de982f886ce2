/*
 * Checks that ToIncrement turns each value into its difference from the previous one: starting
 * from 100, 105 gives 5 and then 112 gives 7.
 */
package cn.lanvalia.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ToIncrementTest {

	@Test
	void turnsAbsoluteValuesIntoIncrements() {
		ToIncrement inc = ToIncrement.of(100);
		assertEquals(5, inc.applyAsLong(105));
		assertEquals(7, inc.applyAsLong(112));
		assertEquals(5, ToIncrement.of().applyAsLong(5));
	}
}
