/*
 * Chains compare calls and expects result to hold the code and first value of the first failing
 * comparison, or the starting code with null when all comparisons pass.
 */
package cn.lanvalia.util;

import static org.junit.jupiter.api.Assertions.*;

import cn.lanvalia.util.tuple.Tuple;

import org.junit.jupiter.api.Test;

class EqualsComparatorWithErrorCodeTest {

	@Test
	void firstFailingCodeAndValue() {
		assertEquals(Tuple.of(20, "a"), EqualsComparatorWithErrorCode.of(0)
				.compare(1, 1, 10).compare("a", "b", 20).compare(3, 4, 30).result());
		assertEquals(Tuple.of(0, null), EqualsComparatorWithErrorCode.of(0)
				.compare(1, 1, 10).compare(5, 3, (Integer a, Integer b) -> a > b, 40).result());
		// The first failure, code 40 with value 2, is kept. The later mismatch against null at
		// code 50 does not replace it.
		assertEquals(Tuple.of(40, 2), EqualsComparatorWithErrorCode.of(0)
				.compare(2, 3, (Integer a, Integer b) -> a > b, 40).compare(null, 1, 50).result());
	}
}
