/*
 * Checks Tuple.of for 0 to 10 values: equal contents give equal tuples with equal hash codes, a
 * different last value gives an unequal tuple, and toString joins values with commas.
 */
package cn.lanvalia.util.tuple;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TupleTest {

	/** a and b hold the same values, c differs only in its last value. */
	private static void check(Object a, Object b, Object c, String text) {
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		assertNotEquals(a, c);
		assertEquals(text, a.toString());
	}

	@Test
	void tuplesOfEverySize() {
		// A null value prints as "null".
		assertEquals("1,null,x", Tuple.of(1, null, "x").toString());
		check(Tuple.of(1, null), Tuple.of(1, null), Tuple.of(1, 0), "1,null");
		check(Tuple.of(1, 2, 3), Tuple.of(1, 2, 3), Tuple.of(1, 2, 0), "1,2,3");
		check(Tuple.of(1, 2, 3, 4), Tuple.of(1, 2, 3, 4), Tuple.of(1, 2, 3, 0), "1,2,3,4");
		check(Tuple.of(1, 2, 3, 4, 5), Tuple.of(1, 2, 3, 4, 5), Tuple.of(1, 2, 3, 4, 0), "1,2,3,4,5");
		check(Tuple.of(1, 2, 3, 4, 5, 6), Tuple.of(1, 2, 3, 4, 5, 6), Tuple.of(1, 2, 3, 4, 5, 0), "1,2,3,4,5,6");
		check(Tuple.of(1, 2, 3, 4, 5, 6, 7), Tuple.of(1, 2, 3, 4, 5, 6, 7), Tuple.of(1, 2, 3, 4, 5, 6, 0),
				"1,2,3,4,5,6,7");
		check(Tuple.of(1, 2, 3, 4, 5, 6, 7, 8), Tuple.of(1, 2, 3, 4, 5, 6, 7, 8), Tuple.of(1, 2, 3, 4, 5, 6, 7, 0),
				"1,2,3,4,5,6,7,8");
		check(Tuple.of(1, 2, 3, 4, 5, 6, 7, 8, 9), Tuple.of(1, 2, 3, 4, 5, 6, 7, 8, 9),
				Tuple.of(1, 2, 3, 4, 5, 6, 7, 8, 0), "1,2,3,4,5,6,7,8,9");
		// 0, 1 and 10+ values go to the varargs form
		check(Tuple.of(), Tuple.of(), Tuple.of(0), "");
		// An explicit Object[] gives the same tuple as a single varargs value.
		check(Tuple.of(1), Tuple.of(new Object[] {1}), Tuple.of(0), "1");
		check(Tuple.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10), Tuple.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10),
				Tuple.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 0), "1,2,3,4,5,6,7,8,9,10");
		// Tuples that share a prefix but differ in size are unequal.
		assertNotEquals(Tuple.of(1, 2), Tuple.of(1, 2, 3));
	}
}
