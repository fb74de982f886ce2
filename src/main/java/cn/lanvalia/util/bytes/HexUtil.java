package cn.lanvalia.util.bytes;

import java.util.Arrays;

/**
 * Hex text helpers: two UPPERCASE digits per byte, high digit first.
 */
public class HexUtil {
	private static final long serialVersionUID = 1L;

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexUtil() {}

	/**
	 * Value of one ASCII hex digit in either case, or -1 for any other char.
	 */
	private static int HexValue(char ch) {
		if (ch >= '0' && ch <= '9') return ch - '0';
		if (ch >= 'A' && ch <= 'F') return ch - 'A' + 10;
		if (ch >= 'a' && ch <= 'f') return ch - 'a' + 10;
		return -1;
	}

	/**
	 * "0a ff" and "0AFF" both give {0x0A, 0xFF}. Whitespace is skipped; any other non-hex char or
	 * an odd digit count throws IllegalArgumentException. A null text gives null, so the caller's
	 * null handling (BytesBuilder's nullValType) decides.
	 */
	public static byte[] HexToBytes(CharSequence hex) {
		if (hex == null) return null;
		byte[] ret = new byte[hex.length() / 2];
		int cnt = 0;
		int high = -1;
		for (int i = 0; i < hex.length(); i++) {
			char ch = hex.charAt(i);
			if (Character.isWhitespace(ch)) continue;
			int val = HexValue(ch);
			if (val < 0) throw new IllegalArgumentException("非十六进制字符'" + ch + "'(位置" + i + "):" + hex);
			if (high < 0) {
				high = val;
			} else {
				ret[cnt++] = (byte) (high << 4 | val);
				high = -1;
			}
		}
		if (high >= 0) throw new IllegalArgumentException("十六进制位数为奇数:" + hex);
		return cnt == ret.length ? ret : Arrays.copyOf(ret, cnt);
	}

	public static String BytesToHex(byte[] buf) {
		return BytesToHex(buf, 0, buf.length, null);
	}

	public static String BytesToHex(byte[] buf, int from, int size) {
		return BytesToHex(buf, from, size, null);
	}

	/**
	 * The separator goes between bytes only, never after the last one; null means none.
	 */
	public static String BytesToHex(byte[] buf, int from, int size, String separator) {
		StringBuilder ret = new StringBuilder(size * 3);
		for (int i = 0; i < size; i++) {
			if (i > 0 && separator != null) ret.append(separator);
			appendHex(ret, buf[from + i]);
		}
		return ret.toString();
	}

	public static String ByteToHex(byte byteVal) {
		return appendHex(new StringBuilder(2), byteVal).toString();
	}

	/**
	 * Same format as BytesBuilder.toHexMessage without notes: {1, 0xAB} gives "(bytes:2)01 AB ".
	 */
	public static String BytesToMessage(byte[] buf) {
		return BytesToMessage(buf, 0, buf.length);
	}

	/**
	 * Covers buf[fromIndex, toIndex).
	 */
	public static String BytesToMessage(byte[] buf, int fromIndex, int toIndex) {
		StringBuilder ret = new StringBuilder()
				.append("(bytes:")
				.append(toIndex - fromIndex)
				.append(")");
		for (int i = fromIndex; i < toIndex; i++) {
			appendHex(ret, buf[i]).append(' ');
		}
		return ret.toString();
	}

	/**
	 * Even length and ASCII hex digits only, no whitespace. "" is strict hex; null is not.
	 */
	public static boolean isStrictHex(String hex) {
		if (hex == null || hex.length() % 2 != 0) return false;
		for (int i = 0; i < hex.length(); i++) {
			if (HexValue(hex.charAt(i)) < 0) return false;
		}
		return true;
	}

	/**
	 * One digit of a byte: index 0 is the high digit, 1 the low one. The value is masked, so a
	 * sign-extended byte such as -1 gives 'F', 'F'.
	 */
	public static char hexCharInByte(int byteValue, int index) {
		switch (index) {
			case 0:
				return DIGITS[(byteValue >> 4) & 0x0F];
			case 1:
				return DIGITS[byteValue & 0x0F];
			default:
				throw new IllegalArgumentException("index应为0或1:" + index);
		}
	}

	private static StringBuilder appendHex(StringBuilder buf, int byteValue) {
		return buf.append(hexCharInByte(byteValue, 0)).append(hexCharInByte(byteValue, 1));
	}
}
