package cn.lanvalia.util.bytes;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * A string encoded in a charset; byteCnt counts encoded bytes, not chars.
 * <p>0: the encoded bytes as they are; &gt; 0: cut, or right-padded with the fill char (NUL by
 * default), to byteCnt bytes; &lt; 0: like "L1Bytes", a big-endian length of -byteCnt bytes, then
 * the encoded bytes.</p>
 */
public class Str implements ToBytes {
	private static final long serialVersionUID = 1L;

	private final int byteCnt;
	private final String msg;
	private final Charset charset;
	private char filledChar = 0x00;

	public static Str of(int byteCnt, String msg, Charset cs) {
		return new Str(byteCnt, msg, cs);
	}

	private Str(int byteCnt, String msg, Charset charset) {
		this.byteCnt = byteCnt;
		this.msg = msg;
		this.charset = charset;
	}

	/**
	 * Each padding byte is the char cast to a byte, so only its low 8 bits count.
	 */
	public Str filledChar(char ch) {
		this.filledChar = ch;
		return this;
	}

	@Override
	public byte[] toBytes() {
		byte[] body = msg.getBytes(charset);
		if (byteCnt == 0) return body;
		if (byteCnt > 0) {
			// Cutting works on bytes, so it may split a multi-byte char.
			byte[] ret = Arrays.copyOf(body, byteCnt);
			if (body.length < byteCnt) Arrays.fill(ret, body.length, byteCnt, (byte) filledChar);
			return ret;
		}
		int headBytes = -byteCnt;
		byte[] ret = new byte[headBytes + body.length];
		long len = body.length;
		for (int i = headBytes - 1; i >= 0; i--) {
			ret[i] = (byte) len;
			len >>>= 8;
		}
		System.arraycopy(body, 0, ret, headBytes, body.length);
		return ret;
	}
}
