/*
 * Reads typed values through IProperties from a URI query, from a live Map and from a UTF-8
 * properties file, and checks the fallback values for absent or empty entries.
 */
package cn.lanvalia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IPropertiesTest {

	@Test
	void readsTypedValuesFromUriQuery() {
		// The query splits each pair at its first "=", so e reads as "a=b", and the bare key flag
		// reads as an empty string. In l, "2k" decodes as 2 × 1024 = 2048.
		IProperties p = IProperties.of(URI.create("tcp://host:1/?n=12&hex=0x10&d=PT30S&l=1,2k&e=a=b&on=true&flag"));
		assertEquals(12, p.getInt("n"));
		assertEquals(16L, p.getLong("hex"));
		assertEquals(Duration.ofSeconds(30), p.getDuration("d"));
		assertEquals(Arrays.asList(1L, 2048L), p.getLongs("l"));
		assertEquals("a=b", p.getString("e"));
		assertEquals(true, p.getBoolean("on"));
		assertEquals("", p.getString("flag"));
		// a missing key gives the default
		assertEquals(0, p.getInt("x"));
		assertEquals(7, p.getInt("x", 7));
		assertNull(p.getInteger("x"));
		assertEquals(0L, p.getLong("x"));
		assertNull(p.getDuration("x"));
		assertEquals(Duration.ofSeconds(1), p.getDuration("x", Duration.ofSeconds(1)));
		assertTrue(p.getLongs("x").isEmpty());
		assertEquals("d", p.getString("x", "d"));
		assertEquals(false, p.getBoolean("x"));
	}

	@Test
	void readsMapAndFile(@TempDir Path dir) throws Exception {
		Map<String, String> map = new HashMap<>();
		map.put("empty", "");
		// An empty value counts as absent, so getInt("empty", 3) gives 3.
		IProperties p = IProperties.of(map);
		assertEquals(3, p.getInt("empty", 3));
		// The entry added after of is still found, so the map is read at lookup time rather than
		// copied.
		map.put("late", "4k");
		assertEquals(4096, p.getInt("late"));

		Path file = dir.resolve("a.properties");
		// The non-ASCII value must read back intact, and "0x1F" must decode to 31.
		Files.write(file, "name=中文\nport=0x1F\nids=1,2\n".getBytes(StandardCharsets.UTF_8));
		IProperties f = IProperties.of(file);
		assertEquals("中文", f.getString("name"));
		assertEquals(31, f.getInt("port"));
		assertEquals(Arrays.asList(1, 2), f.getIntegers("ids"));

		AtomicReference<Throwable> failure = new AtomicReference<>();
		// A missing file is reported to the failure consumer rather than thrown, and the result
		// still answers lookups with their defaults.
		IProperties missing = IProperties.of(dir.resolve("none.properties"), failure::set);
		assertNotNull(failure.get());
		assertEquals(9, missing.getInt("port", 9));
	}
}
