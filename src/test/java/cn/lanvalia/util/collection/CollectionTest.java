/*
 * Checks EasyDelayQueue, which releases elements only once their delay has passed, and
 * NumberHolder, a settable holder of a boxed number. In the queue test, put without a delay is
 * released after the 400 ms element and before the one due in a minute.
 */
package cn.lanvalia.util.collection;

import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CollectionTest {

	@Test
	void delayQueueReleasesInDueOrder() throws InterruptedException {
		EasyDelayQueue<String> q = new EasyDelayQueue<>(Duration.ofMillis(600));
		q.offer("second", Duration.ofMillis(400));
		q.offer("first", Duration.ZERO);
		q.put("third");
		q.offer("late", Duration.ofMinutes(1));
		assertEquals(4, q.size());
		assertEquals("first", q.take());
		assertEquals("second", q.poll(2, TimeUnit.SECONDS));
		assertEquals("third", q.poll(2, TimeUnit.SECONDS));
		// late is due only in a minute, so neither poll nor drainTo finds anything ready.
		assertNull(q.poll());
		List<String> out = new ArrayList<>();
		assertEquals(0, q.drainTo(out));
		q.offer("now", Duration.ZERO);
		q.offer("now too", Duration.ZERO);
		assertEquals(2, q.drainTo(out));
		// Both elements were due at once, so their drain order is not relied on and the list is
		// sorted first.
		out.sort(null);
		assertEquals(Arrays.asList("now", "now too"), out);
		// Iterating the queue still shows the element that is not yet due.
		assertEquals(Arrays.asList("late"), new ArrayList<>(q));
	}

	@Test
	void numberHolder() {
		NumberHolder<Integer> h = NumberHolder.of(5);
		assertEquals(5, h.intValue());
		assertEquals(NumberHolder.of(5), h);
		// Equality needs the same boxed type, so Integer 5 and Long 5 differ.
		assertNotEquals(NumberHolder.of(5L), h);
		assertEquals(7L, h.set(7).longValue());
		assertEquals("7", h.toString());
		NumberHolder<Long> empty = NumberHolder.of();
		assertNull(empty.toString());
		// An empty holder gives a null toString and throws when unboxed.
		assertThrows(NullPointerException.class, empty::intValue);
	}
}
