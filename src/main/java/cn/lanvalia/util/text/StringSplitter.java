/*
 * Splits a message once at construction and hands out its items as typed values, either in order
 * through the next* methods, which share a cursor, or by index through the get* methods, which
 * leave the cursor alone. Both paths go through get, so a missing item and an empty item both
 * yield the caller's default: 0 for the primitive int forms, null otherwise. Only present items
 * are parsed. Numeric, boolean and time items are trimmed first, while strings and decoder inputs
 * pass through as split.
 */
package cn.lanvalia.util.text;

import cn.lanvalia.util.LanvaliaUtil;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.function.Function;

public class StringSplitter {

    /**
     * The original text, used only by toString; items holds the split pieces.
     */
    private final String msg;
    private String delimiter = ",";
    private String[] items;
    /**
     * Index of the item the next next* call reads; it only grows and is never reset.
     */
    private int pos = 0;

    public static StringSplitter of(String msg, String delimiter) {
        return new StringSplitter(msg, delimiter);
    }

    public static StringSplitter of(String msg) {
        return new StringSplitter(msg, ",");
    }

    public StringSplitter(String msg, String delimiter) {
        this.msg = msg;
        this.delimiter = delimiter;
        // String.split treats the delimiter as a regular expression, so characters such as | or .
        // must be escaped. It also drops trailing empty items: "a,b," gives two items, so index 2
        // reads as missing, just like an empty middle item. A null msg throws NullPointerException
        // here.
        this.items = msg.split(delimiter);
    }

    private String next() {
        String ret = this.get(this.pos);
        // The cursor advances even when the item is missing or empty, so the n-th call reads item
        // n-1 and stays aligned with the get indexes.
        this.pos++;
        return ret;
    }

    private String get(int index) {
        // Past the end counts as missing; a negative index is not checked and throws
        // ArrayIndexOutOfBoundsException.
        if (index >= this.items.length) {
            return null;
        }
        String item = this.items[index];
        // Empty items, as between two adjacent delimiters, count as missing. Whitespace-only items
        // are not empty and reach the parsers.
        if (item == null || "".equals(item)) {
            return null;
        }
        return item;
    }


    public int nextInt() {
        return this.nextInt(0);
    }

    /**
     * For "1,,3": nextInt() gives 1, nextInt(7) gives 7 because the second item is empty,
     * nextInt() gives 3, and a further nextInt() gives 0 past the end.
     */
    public int nextInt(int defaultVal) {
        String next = this.next();
        if (next == null) {
            return defaultVal;
        }
        return LanvaliaUtil.DecodeInt(next.trim());
    }

    public Integer nextInteger() {
        return this.nextInteger(null);
    }

    public Integer nextInteger(Integer defaultVal) {
        String next = this.next();
        if (next == null) {
            return defaultVal;
        }
        return LanvaliaUtil.DecodeInt(next.trim());
    }

    public Long nextLong() {
        return this.nextLong(null);
    }

    public Long nextLong(Long defaultVal) {
        String next = this.next();
        if (next == null) {
            return defaultVal;
        }
        return LanvaliaUtil.DecodeLong(next.trim());
    }

    public String nextString() {
        return this.nextString(null);
    }

    public String nextString(String defaultVal) {
        String next = this.next();
        if (next == null) {
            return defaultVal;
        }
        // Unlike the numeric readers, the item is returned untrimmed.
        return next;
    }

    public <T> T nextObject(Function<String, T> decoder) {
        return this.nextObject(decoder, null);
    }

    public <T> T nextObject(Function<String, T> decoder, T defaultVal) {
        String next = this.next();
        if (next == null) {
            return defaultVal;
        }
        // The decoder receives the raw, untrimmed item and is never called for a missing or empty
        // one.
        return decoder.apply(next);
    }


    /**
     * The get* methods read by zero-based index without moving pos, so they can be mixed freely
     * with next* calls.
     */
    public int getInt(int index) {
        return this.getInt(index, 0);
    }

    public int getInt(int index, int defaultVal) {
        String next = this.get(index);
        if (next == null) {
            return defaultVal;
        }
        return LanvaliaUtil.DecodeInt(next.trim());
    }

    public Integer getInteger(int index) {
        return this.getInteger(index, null);
    }

    public Integer getInteger(int index, Integer defaultVal) {
        String next = this.get(index);
        if (next == null) {
            return defaultVal;
        }
        return LanvaliaUtil.DecodeInt(next.trim());
    }

    public Long getLong(int index) {
        return this.getLong(index, null);
    }

    public Long getLong(int index, Long defaultVal) {
        String next = this.get(index);
        if (next == null) {
            return defaultVal;
        }
        return LanvaliaUtil.DecodeLong(next.trim());
    }

    public String getString(int index) {
        return this.getString(index, null);
    }

    public String getString(int index, String defaultVal) {
        String next = this.get(index);
        if (next == null) {
            return defaultVal;
        }
        return next;
    }

    public Boolean nextBoolean() {
        return this.nextBoolean(null);
    }

    public Boolean nextBoolean(Boolean defaultVal) {
        String next = this.next();
        if (next == null) {
            return defaultVal;
        }
        // Boolean.parseBoolean yields true only for "true" in any letter case, so present text
        // such as "yes" or "1" gives false rather than the default.
        return Boolean.parseBoolean(next.trim());
    }

    public Boolean getBoolean(int index) {
        return this.getBoolean(index, null);
    }

    public Boolean getBoolean(int index, Boolean defaultVal) {
        String next = this.get(index);
        if (next == null) {
            return defaultVal;
        }
        return Boolean.parseBoolean(next.trim());
    }

    public Duration nextDuration() {
        return this.nextDuration(null);
    }

    public Duration nextDuration(Duration defaultVal) {
        String next = this.next();
        if (next == null) {
            return defaultVal;
        }
        // Expects ISO-8601 duration text such as PT1H30M; anything else throws
        // DateTimeParseException.
        return Duration.parse(next.trim());
    }

    public Duration getDuration(int index) {
        return this.getDuration(index, null);
    }

    public Duration getDuration(int index, Duration defaultVal) {
        String next = this.get(index);
        if (next == null) {
            return defaultVal;
        }
        return Duration.parse(next.trim());
    }

    public LocalDateTime nextLocalDateTime() {
        return this.nextLocalDateTime(null);
    }

    public LocalDateTime nextLocalDateTime(LocalDateTime defaultVal) {
        String next = this.next();
        if (next == null) {
            return defaultVal;
        }
        // Expects the ISO local date-time form; other text throws DateTimeParseException.
        return LocalDateTime.parse(next.trim());
    }

    public LocalDateTime getLocalDateTime(int index) {
        return this.getLocalDateTime(index, null);
    }

    public LocalDateTime getLocalDateTime(int index, LocalDateTime defaultVal) {
        String next = this.get(index);
        if (next == null) {
            return defaultVal;
        }
        return LocalDateTime.parse(next.trim());
    }

    public LocalDate nextLocalDate() {
        return this.nextLocalDate(null);
    }

    public LocalDate nextLocalDate(LocalDate defaultVal) {
        String next = this.next();
        if (next == null) {
            return defaultVal;
        }
        return LocalDate.parse(next.trim());
    }

    public LocalDate getLocalDate(int index) {
        return this.getLocalDate(index, null);
    }

    public LocalDate getLocalDate(int index, LocalDate defaultVal) {
        String next = this.get(index);
        if (next == null) {
            return defaultVal;
        }
        return LocalDate.parse(next.trim());
    }

    public LocalTime nextLocalTime() {
        return this.nextLocalTime(null);
    }

    public LocalTime nextLocalTime(LocalTime defaultVal) {
        String next = this.next();
        if (next == null) {
            return defaultVal;
        }
        return LocalTime.parse(next.trim());
    }

    public LocalTime getLocalTime(int index) {
        return this.getLocalTime(index, null);
    }

    public LocalTime getLocalTime(int index, LocalTime defaultVal) {
        String next = this.get(index);
        if (next == null) {
            return defaultVal;
        }
        return LocalTime.parse(next.trim());
    }

    public <T> T getObject(int index, Function<String, T> decoder) {
        return this.getObject(index, decoder, null);
    }

    public <T> T getObject(int index, Function<String, T> decoder, T defaultVal) {
        String next = this.get(index);
        if (next == null) {
            return defaultVal;
        }
        return decoder.apply(next);
    }

    @Override
    public String toString() {
        // Shows the whole original message and the cursor position, not the split items.
        return StringLinker.of("{", ",", "}")
                .add("[", this.msg, "]")
                .add("pos:", this.pos)
                .toString();
    }
}
