package cn.lanvalia.util.text;

import java.util.StringJoiner;

/**
 * Joins elements with a delimiter between a prefix and a suffix. The parts of one add call make
 * one element; link adds each of its arguments as an element of its own.
 */
public class StringLinker {

    private final StringJoiner joiner;

    public static StringLinker of() {
        return new StringLinker("", "", "");
    }

    public static StringLinker of(CharSequence delimiter) {
        return new StringLinker("", delimiter, "");
    }

    public static StringLinker of(CharSequence prefix, CharSequence delimiter, CharSequence suffix) {
        return new StringLinker(prefix, delimiter, suffix);
    }

    private StringLinker(CharSequence prefix, CharSequence delimiter, CharSequence suffix) {
        this.joiner = new StringJoiner(delimiter, prefix, suffix);
    }

    public StringLinker add(Object... parts) {
        StringBuilder element = new StringBuilder();
        for (Object part : parts) {
            element.append(part);
        }
        joiner.add(element);
        return this;
    }

    public StringLinker link(Object... elements) {
        for (Object element : elements) {
            joiner.add(String.valueOf(element));
        }
        return this;
    }

    public StringLinker addRepeat(CharSequence msg, int times) {
        for (int i = 0; i < times; i++) {
            joiner.add(msg);
        }
        return this;
    }

    public StringLinker merge(StringLinker other) {
        joiner.add(other.toString());
        return this;
    }

    @Override
    public String toString() {
        return joiner.toString();
    }
}
