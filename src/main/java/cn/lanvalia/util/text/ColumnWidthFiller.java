package cn.lanvalia.util.text;

import cn.lanvalia.util.LanvaliaUtil;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.function.UnaryOperator;

/**
 * 对齐辅助构造器
 */
public class ColumnWidthFiller {
	private static final long serialVersionUID = -5957526185840744064L;
	private final Charset charset;
	private final StringBuilder buf = new StringBuilder();
	private int widthTotal = 0;

	/**
	 * 缺省构造为GBK编码
	 * 
	 * @return
	 */
	public static ColumnWidthFiller of() {
		return GBK();
	}

	/**
	 * 构造为GBK
	 * 
	 * @return
	 */
	private static ColumnWidthFiller GBK() {
		return new ColumnWidthFiller(Charset.forName("GBK"));
	}

	private ColumnWidthFiller(Charset charset) {
		this.charset = charset;
	}

	/**
	 * Width is counted in encoded bytes, so under GBK a Chinese character takes 2 columns and an
	 * ASCII character takes 1.
	 */
	private int showWidth(String msg) {
		return msg.getBytes(charset).length;
	}

	/**
	 * 添加内容，默认左对齐
	 * 
	 * @param width
	 * @param msg
	 * @return
	 */
	public ColumnWidthFiller add(int width, Object msg) {
		return left(width, msg);
	}

	/**
	 * 添加内容，左对齐，右侧填补空格
	 * 
	 * @param width
	 * @param obj
	 * @return
	 */
	private ColumnWidthFiller left(int width, Object obj) {
		// Text longer than width is appended whole, while widthTotal grows only by width;
		// forceWidth() is what cuts the excess.
		widthTotal += width;
		String msg = String.valueOf(LanvaliaUtil.WithDefault(obj, ""));
		buf.append(msg);
		int cha = width - showWidth(msg);
		if (cha > 0) {
			for (int i = 0; i < cha; i++) {
				buf.append(' ');
			}
		}
		return this;
	}

	/**
	 * 添加内容，右对齐，左侧填补空格
	 * 
	 * @param width
	 * @param obj
	 * @return
	 */
	private ColumnWidthFiller right(int width, Object obj) {
		widthTotal += width;
		String msg = String.valueOf(LanvaliaUtil.WithDefault(obj, ""));
		int cha = width - showWidth(msg);
		if (cha > 0) {
			for (int i = 0; i < cha; i++) {
				buf.append(' ');
			}
		}
		buf.append(msg);
		return this;
	}

	/**
	 * 添加宽度
	 * @param count
	 * @return
	 */
	public ColumnWidthFiller skip(int count) {
		// A count of zero or less appends nothing, but a negative count still lowers widthTotal.
		for (int i = 0; i < count; i++) {
			buf.append(' ');
		}
		widthTotal += count;
		return this;
	}

	/**
	 * 添加内容，不指定宽度，宽度按内容计算
	 * 
	 * @param val
	 * @return
	 */
	public ColumnWidthFiller add(Object val) {
		if (val != null) {
			String msg = String.valueOf(val);
			buf.append(msg);
			widthTotal += showWidth(msg);
		}
		return this;
	}

	public ColumnWidthFiller addAll(UnaryOperator<ColumnWidthFiller> val) {
		return val.apply(this);
	}

	/**
	 * 强制指定宽度，超出舍弃，不足填空。
	 * 
	 * @param ledWidth
	 * @return
	 */
	public ColumnWidthFiller forceWidth(int ledWidth) {
		// The result is a new filler unless the byte length already matches, so callers must use
		// the returned object.
		byte[] original = buf.toString().getBytes(charset);
		if (original.length == ledWidth) {
			return this;
		}
		// Example: with ledWidth 4, buffer "abcdef" keeps "abcd" and buffer "ab" becomes "ab  ". A
		// negative ledWidth throws.
		byte[] copy = new byte[ledWidth];
		Arrays.fill(copy, (byte) ' ');
		System.arraycopy(original, 0, copy, 0, Math.min(original.length, ledWidth));
		String m = new String(copy, charset);
		// A cut inside a two-byte character decodes as one bad char at the end: it is dropped, and
		// left() pads the width with a space.
		if (!Arrays.equals(m.getBytes(charset), copy)) {
			m = m.substring(0, m.length() - 1);
		}
		return of().left(ledWidth, m);
	}

	/**
	 * 强制指定全部的预设宽度，超出舍弃，不足填充。
	 * 
	 * @return
	 */
	public ColumnWidthFiller forceWidth() {
		return forceWidth(widthTotal);
	}

	public String build() {
		return buf.toString();
	}

	@Override
	public String toString() {
		return buf.toString();
	}
}
