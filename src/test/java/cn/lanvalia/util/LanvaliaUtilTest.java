/*
 * Exercises the static helpers of LanvaliaUtil, which are imported wholesale, plus a few in
 * StringUtil. The areas covered are number clamping and medians, null defaults, task running and
 * retries, list and map limits, number and boolean decoding, string, date and name sorting
 * helpers, comparison, stream filtering, argument checks, commit and rollback on an in-memory H2
 * database, and file walking. Each test method groups one area and relies only on its own local
 * data.
 */
package cn.lanvalia.util;

import static cn.lanvalia.util.LanvaliaUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanvaliaUtilTest {

	@Test
	void numbers() {
		assertEquals(3.14, Round(3.14159, 2));
		// With the four values 1 to 4, the expected middle is 3, the upper of the two central
		// values.
		assertEquals(3L, MiddleValue(4L, 1L, 3L, 2L));
		assertEquals(3, MiddleValue(Arrays.asList(5, 1, 3), Comparator.naturalOrder()));
		assertEquals(-1e20, max(-1e20));
		assertEquals(-4L, min(3L, -4L));
		assertEquals(7, max(1, 7, 3));
		assertEquals(10, IntForceRange(15, 0, 10));
		assertEquals(0, IntForceRange(-1, 0, 10));
		// -1 is taken as an unsigned value, which is above 100, so it is clamped to the maximum
		// rather than the minimum.
		assertEquals(100, UnsignedIntForceRange(-1, 0, 100));
		assertEquals(5L, LongForceRange(5L, 0L, 10L));
	}

	@Test
	void nullDefaults() {
		assertEquals(0, WithDefault((Integer) null));
		assertEquals("", WithDefault((String) null));
		assertEquals(0L, WithDefault((Long) null));
		assertEquals(false, WithDefault((Boolean) null));
		assertTrue(WithDefault((List<String>) null).isEmpty());
		assertEquals(5L, WithDefault(null, 5L));
		assertEquals(12, WithDefault("12", -1, Integer::parseInt));
		assertEquals(-1, WithDefault((String) null, -1, Integer::parseInt));
		// a null step in a chain gives the default
		Function<String, String> toNull = s -> null;
		assertEquals("none", WithDefault("a", "none", toNull, String::trim));
		assertEquals("A!", WithDefault("a", "none", String::toUpperCase, s -> s + "!"));
		// The supplier throws if it is called, so this proves it is not called when the value is
		// non-null.
		Supplier<String> never = () -> { throw new AssertionError("supplier called"); };
		assertEquals("v", WithDefault("v", never));
	}

	@Test
	void runningTasks() throws Exception {
		// The exception is expected to be swallowed, and the test continues.
		ExecuteWithCatchAny(() -> { throw new IOException("printed only"); });
		IOException io = new IOException("io");
		// A checked exception comes back wrapped in a RuntimeException, and toOriginalException
		// unwraps it to the very same instance.
		RuntimeException wrapped = assertThrows(RuntimeException.class, () -> ExecuteWithThrowAny(() -> { throw io; }));
		assertSame(io, toOriginalException(wrapped));
		IllegalStateException ise = new IllegalStateException();
		// A RuntimeException is rethrown as itself, unwrapped, and toOriginalException returns it
		// unchanged.
		assertSame(ise, assertThrows(RuntimeException.class, () -> ExecuteWithThrowAny(() -> { throw ise; })));
		assertSame(ise, toOriginalException(ise));

		AtomicBoolean ran = new AtomicBoolean();
		Thread t = StartDaemonThread("util-test-daemon", () -> ran.set(true));
		assertTrue(t.isDaemon());
		// The join waits at most 2000 ms, so a thread that never runs fails the next assertion
		// instead of hanging the test.
		t.join(2000);
		assertTrue(ran.get());

		AtomicBoolean done = new AtomicBoolean();
		WithTimeout2Beta(() -> done.set(true), Duration.ofSeconds(2));
		assertTrue(done.get());
		// The task sleeps 5000 ms against a 100 ms limit, and the timeout must arrive as a
		// CompletionException whose cause is a TimeoutException.
		CompletionException slow = assertThrows(CompletionException.class,
				() -> WithTimeout2Beta(() -> Thread.sleep(5000), Duration.ofMillis(100)));
		assertInstanceOf(TimeoutException.class, slow.getCause());
	}

	@Test
	void repeatAndRetry() {
		List<Integer> seen = new ArrayList<>();
		// The index passed to the task is expected to run 1, 2, 3, starting at one rather than
		// zero.
		Repeat(3, i -> { seen.add(i); });
		assertEquals(Arrays.asList(1, 2, 3), seen);
		AtomicInteger count = new AtomicInteger();
		Repeat(2, () -> count.incrementAndGet());
		assertEquals(2, count.get());
		// Attempts with an index below 3 throw. RetryTimes must return the result of the first
		// attempt that does not throw.
		assertEquals(Integer.valueOf(3), RetryTimes(5, i -> {
			if (i < 3) throw new IOException("attempt " + i);
			return i;
		}));
		// When every attempt throws, RetryTimes returns null instead of propagating the exception.
		assertNull(RetryTimes(2, i -> { throw new IOException("always"); }));
	}

	@Test
	void arraysAndLists() {
		String[] arr = newArray(String.class, 3, i -> "s" + i);
		assertArrayEquals(new String[] {"s0", "s1", "s2"}, arr);
		assertEquals(Arrays.asList(10, 20, 30), newList(3, i -> i * 10));
		// Without a generator function, the list is filled with nulls.
		assertEquals(Arrays.asList(null, null), newList(2));

		List<Integer> list = Arrays.asList(1, 2, 3);
		assertEquals(Arrays.asList(1, 2), new ArrayList<>(Limit(list, 2)));
		assertTrue(Limit(list, 0).isEmpty());
		assertEquals(Arrays.asList(1, 2), new ArrayList<>(LimitIterator(list, 2)));
		// This overload takes the count first and wraps an iterator rather than a collection.
		Iterator<Integer> it = LimitIterator(2, list.iterator());
		assertEquals(1, it.next());
		assertEquals(2, it.next());
		assertFalse(it.hasNext());

		Map<String, Integer> map = new LinkedHashMap<>();
		map.put("a", 1);
		map.put("b", 2);
		map.put("c", 3);
		assertEquals(2, LimitMap(map, 2).size());
		assertTrue(LimitMap(map, 0).isEmpty());
	}

	@Test
	void decodingNumbersAndBooleans() {
		// The k suffix multiplies by 1024, and the prefixes 0x, 0b, # and 0o choose bases 16, 2,
		// 16 and 8.
		assertEquals(4096L, DecodeLong("4k"));
		assertEquals(16L, DecodeLong("0x10"));
		assertEquals(5L, DecodeLong("0b101"));
		// A sign goes before the base prefix. A sign placed after the prefix is rejected, as is a
		// suffix with no digits.
		assertEquals(-16L, DecodeLong("-0x10"));
		assertEquals(255L, DecodeLong("#ff"));
		assertEquals(15L, DecodeLong("0o17"));
		// The most negative long must parse without overflowing.
		assertEquals(Long.MIN_VALUE, DecodeLong("-9223372036854775808"));
		assertThrows(NumberFormatException.class, () -> DecodeLong("0x-10"));
		assertThrows(NumberFormatException.class, () -> DecodeLong("k"));
		assertEquals(Arrays.asList(1L, 16L), DecodeLongs("1,0x10"));
		// An empty string gives an empty list, not one zero.
		assertTrue(DecodeLongs("").isEmpty());

		// Matching ignores case, and both "yes" and "off" are recognised.
		assertEquals(true, parseBoolean("Yes", null));
		assertEquals(false, parseBoolean("off", true));
		// Surrounding whitespace is not trimmed, so " yes" falls back to the default, here null.
		assertNull(parseBoolean(" yes", null));
		assertEquals(true, parseBoolean(null, true));

		assertEquals(255, parseUnsignedByte("255"));
		assertThrows(NumberFormatException.class, () -> parseUnsignedByte("256"));
		// The full unsigned maximum comes back as its signed bit pattern, -1, while one above the
		// maximum throws.
		assertEquals(-1, parseUnsignedShort("65535"));
		assertThrows(NumberFormatException.class, () -> parseUnsignedShort("65536"));
		assertEquals(-1, parseUnsignedInt("4294967295"));
		assertEquals(-1L, parseUnsignedLong("18446744073709551615"));
	}

	@Test
	void strings() {
		// The string is split at the first "=", and a missing separator or a null input gives
		// null.
		assertEquals("b=c", SubstringAfter("a=b=c", "="));
		assertNull(SubstringAfter("abc", "x"));
		assertNull(SubstringAfter(null, "x"));
		assertEquals("ababab", LanvaliaUtil.Repeat(3, "ab"));
		// A null element is written as the text "null".
		assertEquals("1,null,x", StringUtil.join(",", 1, null, "x"));
		assertEquals("---", StringUtil.repeat(3, '-'));
	}

	@Test
	void datesAndTimes() {
		// Day 31 of February 2023 is clamped to the last valid day, the 28th, not rolled into
		// March.
		assertEquals(LocalDate.of(2023, 2, 28), ForceToLocalDate(2023, 2, 31));
		// Out-of-range fields are clamped to their limits: hour 25 becomes 23, minute 61 becomes
		// 59, and second -1 becomes 0.
		assertEquals(LocalDateTime.of(2023, 1, 1, 23, 59, 0), ForceToLocalDateTime(2023, 1, 1, 25, 61, -1));

		long millis = Timestamp.valueOf(LocalDateTime.of(2023, 2, 28, 13, 45, 7, 89_000_000)).getTime();
		assertEquals("2023-02-28 13:45:07.089", YYYYMMDD_HHMMSSXXX(millis));
		assertNull(HHMM((LocalDateTime) null));
	}

	@Test
	void chineseSorting() {
		// The expected order follows the romanised readings li, wang, zhang, not the order of the
		// code points.
		assertEquals(Arrays.asList("李四", "王五", "张三"),
				SortedListByChineseName(Arrays.asList("张三", "李四", "王五"), Function.identity()));
		// Digits compare as numbers, so 2 comes before 10. The branch "2路支线" follows "2路", and the
		// letter-prefixed K1 comes last.
		assertEquals(Arrays.asList("2路", "2路支线", "10路", "K1路"),
				SortedListByBusLineName(Arrays.asList("K1路", "10路", "2路支线", "2路"), Function.identity()));
	}

	@Test
	void compareAny() {
		// An Integer and a Long with the same value compare equal, and null sorts before any
		// value.
		assertEquals(0, CompareAny(1, 1L));
		assertTrue(CompareAny("b", "a") > 0);
		assertTrue(CompareAny(null, "a") < 0);
		assertTrue(CompareAny("a", null) > 0);
		// A string and a number are not compared numerically, so "10" comes before 9.
		assertTrue(CompareAny("10", 9) < 0);
		assertEquals(0, CompareAny(null, null));
	}

	@Test
	void filterOutputStream() throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// Each byte is passed through b + 1, so "abc" followed by 'y' is stored as "bcdz".
		try (OutputStream out = FilterOutputStream(bout, b -> b + 1)) {
			out.write("abc".getBytes());
			out.write('y');
		}
		assertEquals("bcdz", bout.toString());
	}

	@Test
	void requireChecks() {
		assertTrue(require(true));
		assertEquals("m", assertThrows(IllegalArgumentException.class, () -> require(false, "m")).getMessage());
		// The failure message states the expected value first, then the actual one.
		assertEquals("expected: 1, but actual: 2",
				assertThrows(IllegalArgumentException.class, () -> requireEquals(1, 2)).getMessage());
		requireEquals("a", "a");
		assertThrows(IllegalArgumentException.class, () -> requireEquals("a", "b", "why"));
		// Both bounds are inclusive, so 3 passes in the range 0 to 3 and is returned.
		assertEquals(3, requireIntRange(3, 0, 3));
		assertThrows(IllegalArgumentException.class, () -> requireLongRange(5L, 0L, 3L));
		requireLessThenOrEqual(3, 3);
		// The strict variant rejects equal values, while requireLessThenOrEqual accepts them.
		assertThrows(IllegalArgumentException.class, () -> requireLessThen(3, 3));
		assertEquals("n", assertThrows(NullPointerException.class, () -> requireNonNull(null, "n")).getMessage());
	}

	@Test
	void commitAndRollback() throws Exception {
		// A private in-memory H2 database exists only for this connection and vanishes when it is
		// closed.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:")) {
			try (Statement st = conn.createStatement()) {
				st.execute("create table t(id int)");
				conn.setAutoCommit(false);
				st.execute("insert into t values (1)");
				// With auto-commit off, Rollback discards the first insert, leaving zero rows.
				Rollback(conn);
				assertEquals(0, count(st));
				st.execute("insert into t values (2)");
				Commit(conn);
				// A Rollback after Commit has nothing left to undo, so the committed row stays and
				// the count is 1.
				Rollback(conn);
				assertEquals(1, count(st));
			}
		}
		// A null connection must be accepted without throwing.
		Rollback(null);
		Commit(null);
	}

	private static int count(Statement st) throws Exception {
		try (ResultSet rs = st.executeQuery("select count(*) from t")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void accessFiles(@TempDir Path dir) throws Exception {
		Files.write(dir.resolve("a.txt"), new byte[0]);
		Files.createDirectory(dir.resolve("sub"));
		Files.write(dir.resolve("sub/b.txt"), new byte[0]);
		Files.write(dir.resolve("sub/c.log"), new byte[0]);

		Map<String, Integer> levels = new TreeMap<>();
		accesssFiles(dir, "**/*.txt", (p, time, level) -> {
			assertNotNull(time);
			levels.put(p.getFileName().toString(), level);
		});
		assertEquals("{a.txt=1, b.txt=2}", levels.toString());

		List<String> all = new ArrayList<>();
		// Without a pattern, every file is visited, but the directory sub itself is not passed to
		// the callback.
		accesssFiles(dir, p -> { all.add(p.getFileName().toString()); });
		// The names are sorted so that the assertion does not depend on the order of the walk.
		all.sort(null);
		assertEquals(Arrays.asList("a.txt", "b.txt", "c.log"), all);
	}
}
