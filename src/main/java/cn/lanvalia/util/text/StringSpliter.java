/*
 * Splits one delimited line once, at construction, and reads its fields as typed values, either in
 * order through a cursor or by index. Every next* method reads the field at pos and advances pos
 * by one, even when the field is missing, while get* methods read any index and leave pos alone.
 * An absent or empty field yields the caller's default instead of a parse. Numeric, boolean and
 * time fields are trimmed before parsing; string and decoder fields are not.
 */
package cn.lanvalia.util.text;

import cn.lanvalia.util.LanvaliaUtil;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.function.Function;

/**
 * 字符串拆分为对象
 */
public class StringSpliter {
	private final String msg;
	private final String delimiter;
	private final int limit;
	private final String[] items;
	/**
	 * Index of the field that the next next* call reads; only next() changes it.
	 */
	private int pos = 0;

	public static StringSpliter of(String msg) {
		return of(msg, ",");
	}

	public static StringSpliter of(String msg, String delimiter) {
		return of(msg, delimiter, 0);
	}

	public static StringSpliter of(String msg, String delimiter, int limit) {
		return new StringSpliter(msg, delimiter, limit);
	}

	public StringSpliter(String msg, String delimiter, int limit) {
		super();
		// msg passes through LanvaliaUtil.WithDefault with "" as the default before the split, and
		// toString shows this value.
		this.msg = LanvaliaUtil.WithDefault(msg, "");
		this.delimiter = delimiter;
		this.limit = limit;
		// The delimiter is a regular expression, as String.split requires. With limit 0, trailing
		// empty fields are dropped, so "a,,b,," gives three items. A negative limit keeps them,
		// and a positive one caps the count and leaves the rest in the last item.
		this.items = this.msg.split(delimiter, limit);
	}

	private String next() {
		String ret = get(pos);
		pos++;
		return ret;
	}

	/**
	 * Reads past the end give null rather than an exception, but a negative index still throws.
	 */
	private String get(int index) {
		if (index >= items.length) {
			return null;
		}
		String item = items[index];
		// Empty fields count as missing, so "a,,b" read in order gives a, then the default, then
		// b.
		if (item == null || "".equals(item)) {
			return null;
		}
		return item;
	}

	/**
	 * Returns primitive 0 for a missing field; nextInteger returns null instead.
	 */
	public int nextInt() {
		return nextInt(0);
	}

	public int nextInt(int defaultVal) {
		String next = next();
		if (next == null) {
			return defaultVal;
		}
		return LanvaliaUtil.DecodeInt(next.trim());
	}

	public Integer nextInteger() {
		return nextInteger(null);
	}

	public Integer nextInteger(Integer defaultVal) {
		String next = next();
		if (next == null) {
			return defaultVal;
		}
		return LanvaliaUtil.DecodeInt(next.trim());
	}

	public Long nextLong() {
		return nextLong(null);
	}

	public Long nextLong(Long defaultVal) {
		String next = next();
		if (next == null) {
			return defaultVal;
		}
		return LanvaliaUtil.DecodeLong(next.trim());
	}

	public Double nextDouble() {
		return nextDouble(null);
	}

	public Double nextDouble(Double defaultVal) {
		String next = next();
		if (next == null) {
			return defaultVal;
		}
		// A non-numeric field throws NumberFormatException from Double.parseDouble; the default
		// covers only missing fields.
		return Double.parseDouble(next.trim());
	}
	
	public Double getDouble(int index) {
		return getDouble(index,null);
	}
	
	public Double getDouble(int index,Double defaultVal) {
		String next = get(index);
		if (next == null) {
			return defaultVal;
		}
		return Double.parseDouble(next.trim());
	}

	public String nextString() {
		return nextString(null);
	}

	public String nextString(String defaultVal) {
		String next = next();
		if (next == null) {
			return defaultVal;
		}
		return next;
	}

	public <T> T nextObject(Function<String, T> decoder) {
		return nextObject(decoder, null);
	}

	public <T> T nextObject(Function<String, T> decoder, T defaultVal) {
		String next = next();
		if (next == null) {
			return defaultVal;
		}
		// The decoder sees the raw, untrimmed text and is never called for a missing field.
		return decoder.apply(next);
	}

	public int getInt(int index) {
		return getInt(index, 0);
	}

	public int getInt(int index, int defaultVal) {
		String next = get(index);
		if (next == null) {
			return defaultVal;
		}
		return LanvaliaUtil.DecodeInt(next.trim());
	}

	public Integer getInteger(int index) {
		return getInteger(index, null);
	}

	public Integer getInteger(int index, Integer defaultVal) {
		String next = get(index);
		if (next == null) {
			return defaultVal;
		}
		return LanvaliaUtil.DecodeInt(next.trim());
	}

	public Long getLong(int index) {
		return getLong(index, null);
	}

	public Long getLong(int index, Long defaultVal) {
		String next = get(index);
		if (next == null) {
			return defaultVal;
		}
		return LanvaliaUtil.DecodeLong(next.trim());
	}

	public String getString(int index) {
		return getString(index, null);
	}

	public String getString(int index, String defaultVal) {
		String next = get(index);
		if (next == null) {
			return defaultVal;
		}
		return next;
	}

	public Boolean nextBoolean() {
		return nextBoolean(null);
	}

	public Boolean nextBoolean(Boolean defaultVal) {
		String next = next();
		if (next == null) {
			return defaultVal;
		}
		// Any text other than "true", in any letter case, gives false, not the default.
		return Boolean.parseBoolean(next.trim());
	}

	public Boolean getBoolean(int index) {
		return getBoolean(index, null);
	}

	public Boolean getBoolean(int index, Boolean defaultVal) {
		String next = get(index);
		if (next == null) {
			return defaultVal;
		}
		return Boolean.parseBoolean(next.trim());
	}

	public Duration nextDuration() {
		return nextDuration(null);
	}

	public Duration nextDuration(Duration defaultVal) {
		String next = next();
		if (next == null) {
			return defaultVal;
		}
		// Expects the ISO-8601 duration form that Duration.parse reads, such as PT15M; other text
		// throws DateTimeParseException.
		return Duration.parse(next.trim());
	}

	public Duration getDuration(int index) {
		return getDuration(index, null);
	}

	public Duration getDuration(int index, Duration defaultVal) {
		String next = get(index);
		if (next == null) {
			return defaultVal;
		}
		return Duration.parse(next.trim());
	}

	public LocalDateTime nextLocalDateTime() {
		return nextLocalDateTime(null);
	}

	public LocalDateTime nextLocalDateTime(LocalDateTime defaultVal) {
		String next = next();
		if (next == null) {
			return defaultVal;
		}
		// The text must match the ISO-8601 form that LocalDateTime.parse reads, with a T between
		// the date and the time; a bad field throws.
		return LocalDateTime.parse(next.trim());
	}

	public LocalDateTime getLocalDateTime(int index) {
		return getLocalDateTime(index, null);
	}

	public LocalDateTime getLocalDateTime(int index, LocalDateTime defaultVal) {
		String next = get(index);
		if (next == null) {
			return defaultVal;
		}
		return LocalDateTime.parse(next.trim());
	}

	public LocalDate nextLocalDate() {
		return nextLocalDate(null);
	}

	public LocalDate nextLocalDate(LocalDate defaultVal) {
		String next = next();
		if (next == null) {
			return defaultVal;
		}
		return LocalDate.parse(next.trim());
	}

	public LocalDate getLocalDate(int index) {
		return getLocalDate(index, null);
	}

	public LocalDate getLocalDate(int index, LocalDate defaultVal) {
		String next = get(index);
		if (next == null) {
			return defaultVal;
		}
		return LocalDate.parse(next.trim());
	}

	public LocalTime nextLocalTime() {
		return nextLocalTime(null);
	}

	public LocalTime nextLocalTime(LocalTime defaultVal) {
		String next = next();
		if (next == null) {
			return defaultVal;
		}
		return LocalTime.parse(next.trim());
	}

	public LocalTime getLocalTime(int index) {
		return getLocalTime(index, null);
	}

	public LocalTime getLocalTime(int index, LocalTime defaultVal) {
		String next = get(index);
		if (next == null) {
			return defaultVal;
		}
		return LocalTime.parse(next.trim());
	}

	public <T> T getObject(int index, Function<String, T> decoder) {
		return getObject(index, decoder, null);
	}

	public <T> T getObject(int index, Function<String, T> decoder, T defaultVal) {
		String next = get(index);
		if (next == null) {
			return defaultVal;
		}
		return decoder.apply(next);
	}

	/**
	 * Splits the next field with its own delimiter and consumes that field from this cursor. A
	 * missing field hands null to the new spliter's constructor.
	 */
	public StringSpliter nextAsSpliter(String delimiter) {
		return StringSpliter.of(nextString(), delimiter);
	}

	public StringSpliter nextAsSpliter(String delimiter, int limit) {
		return StringSpliter.of(nextString(), delimiter, limit);
	}

	public StringSpliter getAsSpliter(int index, String delimiter) {
		return getAsSpliter(index, delimiter, 0);
	}

	public StringSpliter getAsSpliter(int index, String delimiter, int limit) {
		// Indexed counterpart that leaves pos unchanged; get returns null for a missing or empty
		// field.
		return StringSpliter.of(get(index), delimiter, limit);
	}

	@Override
	public String toString() {
		// Includes the whole original text and the current pos.
		return StringLinker.of("{", ",", "}").add("[", msg, "]").add("pos:", pos).toString();
	}
}
