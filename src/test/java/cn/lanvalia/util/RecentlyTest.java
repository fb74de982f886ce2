/*
 * Checks Recently as a bounded history. With capacity 3, five pushes keep only the last three,
 * listed newest first, while pushTimes still counts all five.
 */
package cn.lanvalia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RecentlyTest {

	@Test
	void keepsLatestPushesNewestFirst() {
		Recently<String> r = new Recently<>(3);
		assertEquals(0, r.size());
		r.push("a");
		r.push("b");
		assertEquals(2, r.size());
		assertEquals(Arrays.asList("b", "a"), new ArrayList<>(r.values()));
		r.push("c");
		r.push("d");
		r.push("e");
		assertEquals(3, r.size());
		assertEquals(Arrays.asList("e", "d", "c"), new ArrayList<>(r.values()));
		assertEquals(5, r.pushTimes());
		assertEquals("e, d, c", r.toString());
		// toString(2) joins only the two newest values.
		assertEquals("e, d", r.toString(2));
		assertEquals(3, r.toArray().length);
	}
}
