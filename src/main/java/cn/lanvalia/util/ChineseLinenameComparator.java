package cn.lanvalia.util;

import java.math.BigInteger;
import java.util.Comparator;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Orders bus line names like Chinese names, but compares runs of digits as numbers, so 2路 comes
 * before 10路; null names first.
 */
public class ChineseLinenameComparator {

	private static final long serialVersionUID = 1L;

	private static final Pattern PART = Pattern.compile("\\d+|\\D+");

	public static <T> Comparator<T> of(Function<T, String> key) {
		return Comparator.comparing(key, Comparator.nullsFirst(ChineseLinenameComparator::compareName));
	}

	private static int compareName(String a, String b) {
		Matcher ma = PART.matcher(a);
		Matcher mb = PART.matcher(b);
		while (ma.find() && mb.find()) {
			String pa = ma.group();
			String pb = mb.group();
			int c = Character.isDigit(pa.charAt(0)) && Character.isDigit(pb.charAt(0))
					? new BigInteger(pa).compareTo(new BigInteger(pb))
					: ChineseNameComparator.COLLATOR.compare(pa, pb);
			if (c != 0) {
				return c;
			}
		}
		return Integer.compare(a.length(), b.length());
	}
}
