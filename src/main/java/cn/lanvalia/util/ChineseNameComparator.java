package cn.lanvalia.util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.function.Function;

/**
 * Orders Chinese names by the Chinese collation (pinyin order); null names first.
 */
public class ChineseNameComparator {

	private static final long serialVersionUID = 1L;

	static final Comparator<Object> COLLATOR = Collator.getInstance(Locale.CHINA);

	public static <T> Comparator<T> of(Function<T, String> key) {
		return Comparator.comparing(key, Comparator.nullsFirst(COLLATOR));
	}
}
