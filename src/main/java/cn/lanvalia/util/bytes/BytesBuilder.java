/*
 * Accumulates a binary message in a growable byte array, writing at a cursor: fixed-width numbers
 * in either byte order, BCD digits, hex text, encoded strings, bit fields, and blocks taken from
 * arrays, streams, files or other builders. Most byte writes go through addByte or _addBytes,
 * which call requireBitsFinished and prepareNextWriteBytes to check the write limit and grow the
 * array before the cursor advances. Bits collect in a BitsBuilder that passes each completed byte
 * to addByte. Positions can be skipped, marked, moved and patched later, either directly or
 * through duplicate and slice views that write into the same array with their own cursor. Byte
 * order, charset, null handling and string padding are set per builder, with Builder holding a
 * reusable set, and notes keyed by offset feed the hex dump from toHexMessage.
 */
package cn.lanvalia.util.bytes;

import cn.lanvalia.util.LanvaliaUtil;
import cn.lanvalia.util.ITask;
import cn.lanvalia.util.io.DelegateOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntBinaryOperator;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * 为了用起来清晰的注释控制逻辑
 * <p>每个add方法的第一个参数都可以理解成要求的长度,可以跳过一部分位置,以后再回头补全它</p>
 * 长度参数如果是负数,对addBytes方法类似,代表"L1Bytes",等同于:
 * addNum(数据区的长度),再addBytes(数据区)
 *
 */
@SuppressWarnings("all")
public class BytesBuilder implements ToBytes {
	private static final long serialVersionUID = 8467353696428321139L;

	// 默认是大字节序,UTF-8编码
	// 需要可重用的设置请用Builder
	public static BytesBuilder of() { return BigEndian(); }

	/**
	 * 提供直接返回HexBuilder
	 * */
	protected static HexBuilder supportAppendHex() { return of().asHexBuilder(); }

	/**
	 * Creates a fresh 512-byte builder with little-endian numbers; every other setting keeps its
	 * field default (UTF-8, placeholder for nulls, NUL string fill).
	 */
	public static BytesBuilder LittleEndian() { return new BytesBuilder().byteOrder(ByteOrder.LITTLE_ENDIAN); }

	/**
	 * Creates the default big-endian builder that of(), GBK() and Builder.build() start from.
	 */
	private static BytesBuilder BigEndian() { return new BytesBuilder().byteOrder(ByteOrder.BIG_ENDIAN); }

	/**
	 * 字符串用空格填充
	 */
	public static BytesBuilder StringFilledSpace() { return new BytesBuilder().stringFilledSpace(); }

	/**
	 * Sets the charset to GB18030 through gbk(), on top of the big-endian defaults of of().
	 */
	public static BytesBuilder GBK() { return of().gbk(); }

	/**
	 * Read at each call of addNum(int, long) and addNum(int, BigInteger), so changing it mid-build
	 * affects only numbers written afterwards.
	 */
	private ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

	/**
	 * 初始容量
	 */
	protected final int initCapacity;

	/**
	 * Only indexes 0 to pos-1 are content and the rest is spare capacity. prepareNextWriteBytes
	 * may replace this array, so code that must follow growth reads it through buf() instead of
	 * keeping the reference.
	 */
	protected byte[] buf;

	/**
	 * 本质就是已经写过的字节数
	 */
	protected int pos = 0;



	/**
	 * 按位写入,凑满一个字节后通过addByte写入
	 *
	 */
	private final BitsBuilder bitBuilder = new BitsBuilder(this::addByte);

	//mark,手工控制位置
	protected int mark = 0;


	/**
	 * 调试用:按写入位置记录说明,由toHexMessage输出
	 */
	private Map<Integer, StringJoiner> traceMap = new LinkedHashMap<>();

	/**
	 * Notes are keyed by the current pos, which is the offset of the next byte to be written, so a
	 * note describes the data that follows it. Several notes at the same offset are joined with
	 * commas.
	 */
	private BytesBuilder _note(Object obj) {
		// A note recorded at pos equal to size() is stored but not printed by toHexMessage unless
		// another byte is written after it, because that loop stops before size.
		StringJoiner join = traceMap.computeIfAbsent(pos, a -> new StringJoiner(","));
		join.add(Objects.toString(obj));
		return this;
	}

	// **************************************************************************************
	// basic architectures
	// **************************************************************************************
	protected BytesBuilder() { this(512); }

	/**
	 * The capacity only sizes the first array. Writes beyond it are handled by
	 * prepareNextWriteBytes.
	 */
	protected BytesBuilder(int initCapacity) {
		this.initCapacity = initCapacity;
		this.buf = new byte[initCapacity];
	}

	// **************************************************************************************
	// Endian and Charset  actions
	// **************************************************************************************
	private BytesBuilder byteOrder(boolean isBigEndian) {
		// true selects big endian and false selects little endian.
		byteOrder = isBigEndian ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
		return this;
	}

	/**
	 * 设置自己变成大端序或者小端序了
	 */
	public BytesBuilder byteOrder(ByteOrder byteOrder) {
		// A null order is accepted here. isBigEndian then returns false, so later numbers are
		// written little-endian.
		this.byteOrder = byteOrder;
		return this;
	}

	public ByteOrder byteOrder() { return this.byteOrder; }

	/**
	 * Calling equals on the constant keeps this null-safe, and any value other than BIG_ENDIAN
	 * counts as little endian.
	 */
	public boolean isBigEndian() { return ByteOrder.BIG_ENDIAN.equals(byteOrder); }

	/**
	 * Used by addString(int, CharSequence), the L1/L2 string helpers and addString(int, char,
	 * CharSequence) when no charset is passed.
	 */
	private Charset charset = StandardCharsets.UTF_8;

	public BytesBuilder charset(Charset charset) {
		this.charset = charset;
		return this;
	}

	public BytesBuilder utf8() {
		charset = StandardCharsets.UTF_8;
		return this;
	}

	public BytesBuilder gbk() {
		// GB18030 is a superset of GBK, so text that GBK can encode gives the same bytes.
		charset = Charset.forName("GB18030");
		return this;
	}

	public Charset charset() { return this.charset; }

	// **************************************************************************************
	// nullVal 相关
	// **************************************************************************************
	public int nullValType = 1;

	/**
	 * handleNullVal will throw NullPointerException on any null argument to a null-aware add
	 * method.
	 */
	public BytesBuilder exceptionIfNullVal() { nullValType = 0;return this; }

	/**
	 * handleNullVal will substitute each method's default, such as 0, an empty string or an empty
	 * array.
	 */
	public BytesBuilder placeHolderIfNullVal() { nullValType = 1;return this; }

	/**
	 * With a value other than 0 or 1, handleNullVal passes the null through, and methods that then
	 * unbox it, like addByte(Byte), fail with NullPointerException.
	 */
	public BytesBuilder nullValType(int nullValType) { this.nullValType = nullValType;return this; }

	private boolean stringTailNul = false;

	/**
	 * Private so that only Builder.build can switch the flag off again.
	 */
	private BytesBuilder stringTailNul(boolean enable) { this.stringTailNul = enable;return this; }

	/**
	 * When set, addString appends a '\0' char to the text before it goes to Str.of, so the
	 * terminator is encoded and counted with the message.
	 */
	public BytesBuilder stringTailNul() { stringTailNul = true;return this; }


	// **************************************************************************************
	// Limit
	// **************************************************************************************
	// 增加limit功能
	// 所有写入(add,skip相关的内容)都会被限制;
	// getter 相关的,peek相关的不会被影响
	private int limited = Integer.MAX_VALUE;

	/**
	 * The limit is an absolute position, not a remaining count. For example, with limit 14 and pos
	 * 12, a 2-byte write passes and a 3-byte write fails the check in prepareNextWriteBytes.
	 * Direct writers such as setByte, setBytes and setBack do not check it.
	 */
	public BytesBuilder limited(int limited) { this.limited = limited;return this; }

	public int limited() {return limited;}

	// **************************************************************************************
	// nullVal 辅助方法
	// **************************************************************************************
	private <T> T handleNullVal(T val, T defaultVal) {
		// The order of the checks defines the policy: mode 0 throws, mode 1 returns the default,
		// and any other mode falls through and returns the null unchanged.
		if (val == null) {
			if (nullValType == 0) throw new NullPointerException();
			if (nullValType == 1) return defaultVal;
		}
		return val;
	}

	// **************************************************************************************
	// builder view  共享同一个buf的视图
	// **************************************************************************************
	public BytesBuilder duplicate() {
		// The view is an anonymous subclass whose buf() asks this builder for its current array on
		// every access, so it keeps writing into the parent's data even after the parent has grown
		// and replaced its array.
		Supplier<byte[]> bufSupplier = this::buf;
		BytesBuilder view = new BytesBuilder() {
			@Override
			public byte[] buf() {
				// Refreshes the view's own field as well, so code that reads the field after a
				// buf() call sees the parent's latest array.
				return buf = bufSupplier.get();
			}
		};
		// Only the array, cursor, mark, byte order and limit are copied. Charset, null mode,
		// string fill and tail-NUL settings stay at the view's own field defaults.
		view.buf = buf();
		// The view's cursor starts at this builder's pos and then moves independently, and writes
		// through the view never advance this builder's pos.
		view.pos = view.mark = pos;
		view.byteOrder = byteOrder;
		view.limited = limited;
		return view;
	}

	/**
	 * Returns a view positioned at newPos. If newPos lies past the current array, pos(newPos)
	 * grows the buffer first.
	 */
	public BytesBuilder duplicate(int newPos) {
		duplicate();
		return duplicate().pos(newPos);
	}

	/**
	 * Reserves byteCnt bytes at the current position: the view writes them later and may not go
	 * past them, while this builder moves on. Example: at pos 10, slice(4) gives a view writing
	 * offsets 10 to 13 with limit 14, and this builder continues at 14.
	 */
	public BytesBuilder slice(int byteCnt) {
		BytesBuilder view = duplicate();
		view.limited = view.pos + byteCnt;
		// The skip happens after the view is taken, so the view starts at the reserved offset. Any
		// growth caused by the skip is picked up through the view's buf().
		skip(byteCnt);
		return view;
	}

	// **************************************************************************************
	// implements internal part  [LEVEL1,don't close the create byte[],don't use in outside]
	// **************************************************************************************
	protected byte[] buf() { return buf; }

	/**
	 * Every cursor-based write reserves space here first, and the limit check fails before any
	 * byte is changed.
	 */
	protected void prepareNextWriteBytes(int newBytes) {
		LanvaliaUtil.require(pos + newBytes <= limited);
		// Growth copies the old content and zero-fills the new part. Example: length 512, pos 510
		// and 10 more bytes gives 520 > 512, so the new length is 64 + max(1024, 520) = 1088.
		if (pos + newBytes > buf.length) {
			buf = Arrays.copyOf(buf, 64 + Math.max(buf.length * 2, pos + newBytes));
		}
	}

	// **************************************************************************************
	// 可以重用那么不可以不重用流水帐机制  like ByteBuffer    [LEVEL1-2,CALL pos is OK,change pos is dangerous]
	// **************************************************************************************
	public BytesBuilder skip(int byteCnt) {//跳过几个字节,直接计算长度
		// A partial byte of pending bits cannot be followed by whole-byte writes, so this is
		// checked first.
		requireBitsFinished();
		// The skipped bytes are not written. In a freshly grown area they are zero, but after the
		// cursor has been moved back they keep the older data.
		prepareNextWriteBytes(byteCnt);//增加容量
		movePos(byteCnt);
		return this;
	}

	/**
	 * Moves the cursor with no bounds or limit check. Callers must have reserved the space
	 * already.
	 */
	protected void movePos(int byteCnt) {
		this.pos += byteCnt;
	}

	/**
	 * Records the current position so moveToMark or distanceFromMark can refer to it later.
	 * duplicate also sets a view's mark to its starting position.
	 */
	public BytesBuilder mark() {
		mark = pos;
		return this;
	}

	/**
	 * Moving back shrinks size() and what toBytes returns, but the bytes after the new position
	 * stay in the array. For example, 6 bytes written after mark at 2 give size 8, and moveToMark
	 * gives size 2.
	 */
	public BytesBuilder moveToMark() {
		pos = mark;
		return this;
	}

	/**
	 * Same value as size(), since the cursor always equals the count of bytes treated as content.
	 */
	protected int pos() { return pos; }

	// 需要考虑扩容
	protected BytesBuilder pos(int newPos) {
		// The space check runs only when the target lies past the array. Moving within the array,
		// forward or back, is not checked against the limit.
		int bufSize = buf().length;
		if (newPos > bufSize) {
			// The request is the distance from the current pos, so the resulting capacity covers
			// newPos.
			prepareNextWriteBytes(newPos - pos);
		}
		// A forward move makes the bytes in between part of the content, with whatever values they
		// already hold.
		pos = newPos;
		return this;
	}

	/**
	 * The size is the cursor, not the highest offset ever written, so it drops after moveToMark or
	 * a backward pos call.
	 */
	public int size() { return pos; }

	/**
	 * Truncates or extends the content like pos(newSize), including growth when newSize is past
	 * the array.
	 */
	public BytesBuilder toSize(int newSize) { return pos(newSize); }

	/**
	 * 修改已经写入的数据,只能修改pos之前的字节
	 *
	 * @param backIndex 相当于 pos()-postionOnBuilder,1表示最后写入的字节
	 * @param byteVal
	 * @return
	 */
	public BytesBuilder setBack(int backIndex, int byteVal) {
		// Only positive indexes are accepted, so index 0 (the write position itself) cannot be
		// patched this way. An index larger than pos produces a negative array index and an
		// ArrayIndexOutOfBoundsException.
		if (backIndex <= 0) throw new IllegalArgumentException("为了防止忘记移动游标，强制只能修改之前数据");
		// Only the low 8 bits of byteVal are kept by the cast, and neither the limit nor pending
		// bits are checked.
		buf()[pos - 1 - (backIndex - 1)] = (byte)byteVal;//  已写入3个字节时pos为3,setBack(3)就是index[0]
		return this;
	}

	/**
	 * Performs no growth or limit check. Callers such as _addByte rely on prepareNextWriteBytes
	 * having run first.
	 */
	protected BytesBuilder fillValueAtPos(int byteValue) {
		buf()[pos] = (byte)byteValue;
		return this;
	}

	// **************************************************************************************
	// implement by self    无游标,随机位置的填充   like ByteBuffer   [LEVEL1]
	// **************************************************************************************
	public BytesBuilder setByte(int globalIndex, int byteVal) {
		// Writes at an absolute offset without moving the cursor or checking the limit. The offset
		// only has to lie inside the current array, even beyond size().
		buf()[globalIndex] = (byte)byteVal;
		return this;
	}

	/**
	 * Copies element by element from the start of block. The whole block must fit inside the
	 * current array.
	 */
	public BytesBuilder setBytes(int globalIndex, byte[] block) {
		for (int i = 0; i < block.length; i++) {
			buf()[globalIndex + i] = block[i];
		}
		return this;
	}

	/**
	 * Converts the item once and then patches its bytes in place like setBytes(int, byte[]).
	 */
	public BytesBuilder setBytes(int globalIndex, ToBytes item) {
		byte[] block = item.toBytes();
		for (int i = 0; i < block.length; i++) {
			buf()[globalIndex + i] = block[i];
		}
		return this;
	}

	/**
	 * Writes through a throwaway view, so this builder's pos stays where it was. The view copies
	 * the byte order and limit, so the number uses this builder's endianness and must end within
	 * the limit.
	 */
	public BytesBuilder setNum(int globalIndex, int byteCnt, long val) {
		duplicate().pos(globalIndex).addNum(byteCnt, val);
		return this;
	}

	/**
	 * The charset is passed explicitly, but the view supplies its own default fill character and
	 * tail-NUL setting.
	 */
	public BytesBuilder setString(int globalIndex, int byteCnt, CharSequence msg, Charset charset) {
		duplicate().pos(globalIndex).addString(byteCnt, msg, charset);
		return this;
	}

	// **************************************************************************************
	// implements add branch   [LEVEL2,use self pos mechanism]
	// **************************************************************************************

	protected BytesBuilder _addByte(int byteVal) {
		// The byte-level primitive: it stores at pos and advances by one. Capacity must already be
		// reserved.
		fillValueAtPos(byteVal);
		movePos(1);
		return this;
	}

	/**
	 * The buf parameter shadows the field: it is the source, while buf() is the destination.
	 */
	protected BytesBuilder _addBytes(byte[] buf, int from, int size) {
		requireBitsFinished();
		// A size of 0 or less writes nothing and leaves pos unchanged.
		if (size > 0) {
			prepareNextWriteBytes(size);//准备写入空间
			// When the source holds fewer than size bytes after from, only the available bytes are
			// copied, yet pos still moves by size. Example: 2 source bytes and size 4 copy 2 bytes
			// and leave the next 2 as they were.
			System.arraycopy(buf, from, buf(), pos, Math.min(buf.length - from, size));//源数据不足size时只复制剩余部分,其余保持原值
			movePos(size);
		}
		return this;
	}

	/**
	 * Keeps only the low 8 bits of the value, so 0x1FF is written as FF.
	 */
	public BytesBuilder addByte(int byteVal) {
		requireBitsFinished();
		prepareNextWriteBytes(1);//准备写入空间
		return _addByte(byteVal);
	}

	public BytesBuilder addByte(Byte byteVal) {
		byteVal = handleNullVal(byteVal, (byte)0);
		return addByte(byteVal.intValue());
	}

	/**
	 * A count of zero or less writes nothing.
	 */
	public BytesBuilder addByteRepeat(int byteVal, int repeatTimes) {
		for (int i = 0; i < repeatTimes; i++) {
			addByte(byteVal);
		}
		return this;
	}

	/**
	 * 数字转换成BCD编码
	 */
	public BytesBuilder addBcd(int byteCnt, Long val) {
		// The null check runs before unboxing, so a null in placeholder mode writes byteCnt zero
		// bytes of BCD.
		val = handleNullVal(val, 0l);
		return addBcd(byteCnt, val.longValue());
	}

	public BytesBuilder addBcd(int byteCnt, Integer val) {
		val = handleNullVal(val, 0);
		return addBcd(byteCnt, val.longValue());
	}

	/**
	 * Packs two decimal digits per byte, filling from the last reserved byte backwards, so the
	 * number comes out right-aligned. Example: addBcd(3, 12345) gives 01 23 45, and addBcd(1, 123)
	 * keeps only the low pair and gives 23.
	 */
	public BytesBuilder addBcd(int byteCnt, long val) {
		// Reserving the whole width first lets setBack address the bytes from the end, with index
		// 1 being the last byte.
		skip(byteCnt);//总是跳过对应的字节数:byteCnt个字节:代表着val最大只能是byteCnt个字节,然后直接在左边的高位填充字节
		for (int i = 0; i < byteCnt; i++) {
			int byteVal = (int)(val % 100);//两位两位的转
			int high = byteVal / 10;
			int low = byteVal % 10;
			setBack(1 + i, high << 4 | low);
			val /= 100;
		}
		return this;
	}

	/**
	 * Divisor that peels off two decimal digits per BCD byte.
	 */
	private static final BigInteger INT100 = new BigInteger("100");
	/**
	 * Mask that extracts the low byte in the BigInteger number writers.
	 */
	private static final BigInteger INT_FF = new BigInteger("255");

	/**
	 * Same right-aligned packing as the long version, for values wider than a long. Digits beyond
	 * byteCnt*2 are dropped.
	 */
	public BytesBuilder addBcd(int byteCnt, BigInteger value) {
		skip(byteCnt);
		value = handleNullVal(value, BIG_INTEGER_0);
		for (int i = 0; i < byteCnt; i++) {
			int byteVal = value.mod(INT100).intValue();
			int high = byteVal / 10;
			int low = byteVal % 10;
			setBack(1 + i, high << 4 | low);
			value = value.divide(INT100);
		}
		return this;
	}

	/**
	 * The text is parsed as a decimal BigInteger, so non-digit characters cause a
	 * NumberFormatException.
	 */
	public BytesBuilder addBcd(int byteCnt, String bcd) {
		bcd = handleNullVal(bcd, "0");
		return addBcd(byteCnt, new BigInteger(bcd));
	}

	// **************************************************************************************
	// Int System   整数大系  【值,整形,BCD,BitWise,bit/byte/bytes/bit,byteorder,bytesLower,bytesInt】
	// **************************************************************************************
	public BytesBuilder addShort(Short value) {
		// Writes the value as 2 bytes in the builder's byte order. The short is widened to long,
		// so a negative value keeps its two's-complement bytes.
		value = handleNullVal(value, (short)0);
		return addNum(2, value);
	}

	public BytesBuilder addInt(Integer value) {
		value = handleNullVal(value, 0);
		return addNum(4, value);
	}

	public BytesBuilder addLong(Long value) {
		value = handleNullVal(value, 0l);
		return addNum(8, value);
	}

	/**
	 * The decimal point moves right by scale and the result is rounded half-up to an integer.
	 * Example: 1.25 with scale 1 gives 12.5, which rounds to 13. new BigDecimal(double) uses the
	 * exact binary value, so decimal fractions that are not exact in binary can round differently
	 * than their text suggests.
	 */
	public BytesBuilder addDouble(int byteCnt, Double value, int scale) {
		value = handleNullVal(value, 0d);
		long longVal = new BigDecimal(value).movePointRight(scale).setScale(0, RoundingMode.HALF_UP).longValue();
		return addNum(byteCnt, longVal);
	}

	// Int Long
	public BytesBuilder addNum(int byteCnt, long value) {
		// Only the low byteCnt bytes of value are written, so 0x12345 with 2 bytes gives 23 45 in
		// big endian.
		return isBigEndian() ?
		       addNumBigEndian(byteCnt, value) :
		       addNumLittleEndian(byteCnt, value);
	}

	public BytesBuilder addNum(int byteCnt, Long value) {
		value = handleNullVal(value, 0l);
		return addNum(byteCnt, value.longValue());
	}

	public BytesBuilder addNum(int byteCnt, Integer value) {
		value = handleNullVal(value, 0);
		return addNum(byteCnt, value.longValue());
	}

	/**
	 * value为null时使用defaultVal
	 * 和 addString(int byteCnt, Integer unsignedNum)对应
	 *
	 * @param byteCnt
	 * @param value
	 * @return
	 */
	public BytesBuilder addNum(int byteCnt, Integer value, Integer defaultVal) {
		// The fallback comes from the caller, so the builder's nullValType is not consulted here.
		return addNum(byteCnt, LanvaliaUtil.WithDefault(value, defaultVal).longValue());
	}

	public BytesBuilder addNum(int byteCnt, Short value) {
		value = handleNullVal(value, (short)0);
		return addNum(byteCnt, value.longValue());
	}

	/**
	 * The Integer 0 fallback is used in placeholder mode, and longValue drops any fraction of a
	 * floating-point Number.
	 */
	public BytesBuilder addNum(int byteCnt, Number value) {
		value = handleNullVal(value, 0);
		return addNum(byteCnt, value.longValue());
	}

	//简单化所有的数字
	public BytesBuilder addNum1(long value) { return addNum(1, value); }

	public BytesBuilder addNum2(long value) { return addNum(2, value); }

	public BytesBuilder addNum3(long value) { return addNum(3, value); }

	public BytesBuilder addNum4(long value) { return addNum(4, value); }

	public BytesBuilder addNum8(long value) { return addNum(8, value); }

	/**
	 * Writes the least significant byte first. Example: 0x1234 with 2 bytes gives 34 12, and -1
	 * with 3 bytes gives FF FF FF because the shift is arithmetic.
	 */
	public BytesBuilder addNumLittleEndian(int byteCnt, long value) {
		_note("LE" + byteCnt + ":" + value);
		for (int i = 0; i < byteCnt; i++) {
			addByte(((int)(value >> (8 * i))) & 0xFF);// 0xff       little endian
		}
		return this;
	}

	/**
	 * Writes the most significant of the byteCnt bytes first. Example: 0x1234 with 2 bytes gives
	 * 12 34.
	 */
	public BytesBuilder addNumBigEndian(int byteCnt, long value) {
		_note("BE" + byteCnt + ":" + value);
		for (int i = byteCnt - 1; i >= 0; i--) {
			addByte(((int)(value >> (8 * i))) & 0xFF);// 0xff       big endian
		}
		return this;
	}

	/**
	 * Uses the given order for this call only and leaves the builder's setting unchanged.
	 */
	public BytesBuilder addNum(int byteCnt, long value, ByteOrder byteOrder) {
		if (ByteOrder.BIG_ENDIAN.equals(byteOrder)) addNumBigEndian(byteCnt, value);
		else addNumLittleEndian(byteCnt, value);
		return this;
	}

	public BytesBuilder addNum(int byteCnt, String decode) {
		long val = LanvaliaUtil.DecodeLong(decode);
		return addNum(byteCnt, val);
	}

	// BigInteger
	private static final BigInteger BIG_INTEGER_0 = new BigInteger("0");

	/**
	 * Chooses the byte direction from the builder's order, as the long version does.
	 */
	public BytesBuilder addNum(int byteCnt, BigInteger value) {
		value = handleNullVal(value, BIG_INTEGER_0);
		return isBigEndian() ?
		       addNumBigEndian(byteCnt, value) :
		       addNumLittleEndian(byteCnt, value);
	}

	/**
	 * BigInteger.shiftRight is arithmetic, so a negative value yields two's-complement bytes, with
	 * FF in the high positions.
	 */
	public BytesBuilder addNumLittleEndian(int byteCnt, BigInteger value) {
		_note("LE" + byteCnt + ":" + value);
		value = handleNullVal(value, BIG_INTEGER_0);
		for (int i = 0; i < byteCnt; i++) {
			addByte((value.shiftRight(8 * i)).and(INT_FF).intValue());
		}
		return this;
	}

	public BytesBuilder addNumBigEndian(int byteCnt, BigInteger value) {
		_note("BE" + byteCnt + ":" + value);
		value = handleNullVal(value, BIG_INTEGER_0);
		for (int i = byteCnt - 1; i >= 0; i--) {
			addByte((value.shiftRight(8 * i)).and(INT_FF).intValue());
		}
		return this;
	}

	/**
	 * Uses the given order for this one value, whatever the builder's order is.
	 */
	public BytesBuilder addNum(int byteCnt, BigInteger value, ByteOrder byteOrder) {
		if (ByteOrder.BIG_ENDIAN.equals(byteOrder)) addNumBigEndian(byteCnt, value);
		else addNumLittleEndian(byteCnt, value);
		return this;
	}

	//String   like big BigInteger
	public BytesBuilder addHex(int byteCnt, CharSequence hexNum) {
		// Fits the digits to exactly byteCnt*2 characters, keeping the rightmost digits or padding
		// on the left with '0'. Example: addHex(2, "ABC") writes 0A BC, and addHex(1, "ABC")
		// writes BC.
		hexNum = handleNullVal(hexNum, "0");
		if (hexNum.length() > byteCnt * 2) hexNum = hexNum.subSequence(hexNum.length() - byteCnt * 2, hexNum.length());
		else if (hexNum.length() < byteCnt * 2) hexNum = LanvaliaUtil.Repeat(byteCnt * 2 - hexNum.length(), "0") + hexNum;
		return addBytes(hexNum);
	}

	/**
	 * 5个重用版本
	 */
	public BytesBuilder addHex(CharSequence hex) { return addBytes(hex); }

	/**
	 * 5个重用版本
	 */
	public BytesBuilder append(CharSequence hex) { return addBytes(hex); }

	/**
	 * 5个重用版本
	 */
	public BytesBuilder addHex(Iterable<String> hexList) { requireBitsFinished();hexList.forEach(this::addBytes);return this; }

	/**
	 * 每个元素按指定长度写入
	 */
	public BytesBuilder addHex(int byteCntPerItem, Iterable<String> hexList) {
		// Each element goes through addBytes(int, CharSequence), so a negative count gives every
		// item its own length prefix.
		requireBitsFinished(); hexList.forEach(a -> addBytes(byteCntPerItem, a));return this;
	}

	/**
	 * Each hex string is written in stream order, consuming the stream.
	 */
	public BytesBuilder addHex(Stream<String> stream) { requireBitsFinished();stream.forEach(this::addBytes);return this; }

	/**
	 * Writes each hex string in turn at its own length.
	 */
	public BytesBuilder addHex(String... hexList) { requireBitsFinished();Arrays.stream(hexList).forEach(this::addBytes);return this; }

	/**
	 * The mapper turns each element into hex text, which is written at its own length.
	 */
	public <T> BytesBuilder addHex(Iterable<T> list, Function<T, String> mapper) { list.forEach(a -> addBytes(mapper.apply(a)));return this; }

	//**************************************************************************************************
	// String  字符串家族   [注意下面的byteCnt都是Charset编码后数组长度,不是java的charArray长度]
	//***************************************************************************************************
	private char stringFilledChar = 0x00;

	/**
	 * Protected, but Builder.build can still reach it because Builder is nested in this class.
	 */
	protected BytesBuilder stringFilledChar(char ch) { stringFilledChar = ch;return this; }

	/**
	 * Strings written through Str.of will then be padded with spaces instead of NULs.
	 */
	public BytesBuilder stringFilledSpace() { return stringFilledChar(' '); }

	/**
	 * Restores the NUL fill that the field starts with.
	 */
	public BytesBuilder stringFilledNul() { return stringFilledChar((char)0); }

	/**
	 * 执行一段独立的逻辑,保持链式调用
	 *
	 * @param task
	 * @return
	 */
	protected BytesBuilder execute(ITask task) { task.executeWithThrowAny();return this; }

	/**
	 * Passes a byte count of 0 and the builder's charset on to Str.of.
	 */
	public BytesBuilder addString(CharSequence msg) { return addString(0, msg); }

	public BytesBuilder addString(CharSequence msg, Charset charset) {
		return addString(0, msg, charset);
	}

	/**
	 * Always encodes as UTF-8, whatever charset the builder holds.
	 */
	public BytesBuilder addUtf8(CharSequence msg) {
		addString(msg, StandardCharsets.UTF_8);
		return this;
	}

	/**
	 * Always encodes as GB18030, whatever charset the builder holds.
	 */
	public BytesBuilder addGbk(CharSequence msg) {
		addString(msg, Charset.forName("GB18030"));
		return this;
	}

	public BytesBuilder addString(int byteCnt, CharSequence msg) {
		return addString(byteCnt, msg, charset());
	}

	/**
	 * The note is recorded before the null check, so a null message is traced as the text "null".
	 */
	public BytesBuilder addString(int byteCnt, CharSequence msg, Charset charset) {
		_note(charset.toString() + "_L" + byteCnt + ":" + msg);
		String msg2 = handleNullVal(msg, "").toString();
		if (stringTailNul) msg2 += '\0';
		// Str.of receives the length, the text and the charset, and the builder's fill character
		// is applied before the bytes are appended.
		return addBytes(Str.of(byteCnt, msg2, charset)
				.filledChar(stringFilledChar)
				.toBytes());
	}

	public BytesBuilder addUtf8(int byteCnt, CharSequence msg) {
		addString(byteCnt, msg, StandardCharsets.UTF_8);
		return this;
	}

	public BytesBuilder addGbk(int byteCnt, CharSequence msg) {
		addString(byteCnt, msg, Charset.forName("GB18030"));
		return this;
	}

	/**
	 * Passes a byte count of -1 to Str.of along with the builder's charset.
	 */
	public BytesBuilder addL1String(CharSequence msg) {
		return addString(-1, msg, charset());
	}

	public BytesBuilder addL1String(CharSequence msg, Charset charset) {
		return addString(-1, msg, charset);
	}

	/**
	 * Passes a byte count of -2 to Str.of along with the builder's charset.
	 */
	public BytesBuilder addL2String(CharSequence msg) {
		return addString(-2, msg, charset());
	}

	public BytesBuilder addL2String(CharSequence msg, Charset charset) {
		return addString(-2, msg, charset);
	}

	/**
	 * 这个就是确保一定不能超过长度
	 * 右对齐,左边用prefix补齐,不够直接用byteCnt截断
	 * 左补齐的
	 *
	 * @param byteCnt
	 * @param prefix       不够的字节用prefix补齐
	 * @param msg
	 * @return
	 */
	public BytesBuilder addString(int byteCnt, char prefix, CharSequence msg) {
		// Only positive widths are accepted, since the output is exactly byteCnt bytes.
		LanvaliaUtil.require(byteCnt > 0, "byteCnt必须大于0:" + byteCnt);
		_note(charset.toString() + "_L" + byteCnt + ",prefix:" + prefix + "," + msg);
		String msg2 = handleNullVal(msg, "").toString();
		byte[] msgBytes = msg2.getBytes(charset);
		byte[] prefixArray = new byte[byteCnt];
		// Copies from the end of both arrays towards the start, keeping the rightmost bytes.
		// Example: width 4 with '0' turns "12" into "0012" and cuts "123456" to "3456". A
		// multi-byte character can be split at the cut, and the prefix char is cast to a byte
		// rather than encoded.
		for (int i = prefixArray.length - 1, j = msgBytes.length - 1; i >= 0; i--, j--) {
			prefixArray[i] = j >= 0 ? msgBytes[j] : (byte)prefix;
		}
		return addBytes(prefixArray);
	}

	/**
	 * 无符号数字转成字符串,左边用'0'补齐
	 */
	public BytesBuilder addString(int byteCnt, Integer unsignedNum) {
		// A negative int is shown as its unsigned decimal form, for example -1 becomes 4294967295.
		// addString(3, 7) writes "007".
		return addString(byteCnt, '0', Integer.toUnsignedString(LanvaliaUtil.WithDefault(unsignedNum, 0)));
	}

	/**
	 * 无符号数字转成字符串,左边用'0'补齐
	 */
	public BytesBuilder addString(int byteCnt, Long unsignedNum) {
		// Uses the unsigned decimal form of the long, so negative values become large positive
		// digits.
		return addString(byteCnt, '0', Long.toUnsignedString(LanvaliaUtil.WithDefault(unsignedNum, 0L)));
	}

	/**
	 * Writes the decimal text right-aligned and padded with '0', cut to its rightmost byteCnt
	 * bytes when longer.
	 */
	public BytesBuilder addString(int byteCnt, BigInteger unsignedNum) {
		return addString(byteCnt, '0', LanvaliaUtil.WithDefault(unsignedNum, BIG_INTEGER_0).toString());
	}

	/**
	 * 读取输入流中的全部字节
	 *
	 * @param in
	 * @return
	 */
	public BytesBuilder addByteStream(InputStream in) {
		// Closing the buffered wrapper also closes the caller's stream, so the stream is consumed
		// and closed here.
		try (InputStream bin = new BufferedInputStream(in);) {
			byte[] inBuf = new byte[1024];
			// Reads until read returns -1, appending each chunk of up to 1024 bytes.
			for (int cnt; (cnt = bin.read(inBuf)) >= 0; ) {
				this.addBytes(inBuf, 0, cnt);
			}
		} catch (Exception e) {
			// Read errors reach the caller unchecked, through LanvaliaUtil.toRuntimeException.
			throw LanvaliaUtil.toRuntimeException(e);
		}
		return this;
	}

	/**
	 * 目前仅仅用于direct byteStream
	 *
	 * @param stream
	 * @return
	 */
	public BytesBuilder addByteStream(IntStream stream) {
		// Each int is cut to its low 8 bits by addByte.
		stream.forEach(this::addByte);
		return this;
	}

	/**
	 * Each Byte is unboxed before writing, so the stream must not hold nulls.
	 */
	public BytesBuilder addByteStream(Stream<Byte> stream) {
		stream.mapToInt(Byte::intValue).forEach(this::addByte);
		return this;
	}

	/**
	 * 逐行读取十六进制文本,每行#及其以后的内容为注释,空白被忽略
	 * 仅仅用于本类的addHexFile
	 */
	protected BytesBuilder addHex(Reader hexReader) {
		// The reader, and with it any stream it wraps, is closed when the loop ends.
		try (BufferedReader bin = new BufferedReader(hexReader)) {
			for (String line; (line = bin.readLine()) != null; ) {
				// Example: the line "0A 0B # header" becomes "0A0B" before the check.
				String hex = line.split("#", 2)[0].replaceAll("\\s", "");//过滤掉#及其以后的注释内容,和注释内容中无效的空白(回车换行,制表符)
				// A line that fails the strict hex check stops the load with an
				// IllegalArgumentException holding the cleaned text. Bytes from earlier lines stay
				// written.
				if (HexUtil.isStrictHex(hex)) {
					addBytes(hex);
				}
				else throw new IllegalArgumentException(hex);
			}
		} catch (Exception e) {
			throw LanvaliaUtil.toRuntimeException(e);
		}
		return this;
	}

	/**
	 * Reads the hex text file as UTF-8.
	 */
	public BytesBuilder addHexFile(Path hexFile) { return addHexFile(hexFile, StandardCharsets.UTF_8); }

	private BytesBuilder addHexFile(Path hexFile, Charset charset) {
		try {
			// The opened file stream is handed to addHex, which closes it through the reader.
			return addHex(new InputStreamReader(new FileInputStream(hexFile.toFile()), charset));
		} catch (FileNotFoundException e) {
			throw LanvaliaUtil.toRuntimeException(e);
		}
	}

	/**
	 * Appends the file's raw bytes. addByteStream reads to the end and closes the stream.
	 */
	public BytesBuilder addFile(Path binFile) {
		try {
			return addByteStream(Files.newInputStream(binFile));
		} catch (IOException e) {
			throw LanvaliaUtil.toRuntimeException(e);
		}
	}

	/**
	 * BYTES 行系列
	 */
	public BytesBuilder addBytes(byte[] buf, int from, int size) {
		// The range must lie inside the source array. A negative size then writes nothing.
		LanvaliaUtil.requireLessThenOrEqual(from + size, buf.length);
		return _addBytes(buf, from, size);
	}

	/**
	 * Under placeholder mode a null array is treated as empty and nothing is written.
	 */
	public BytesBuilder addBytes(byte[] bytes) {
		bytes = handleNullVal(bytes, Bytes.EMPTY_BYTES);
		return _addBytes(bytes, 0, bytes.length);
	}

	/**
	 * A null string becomes an empty hex string under placeholder mode.
	 */
	public BytesBuilder addBytes(CharSequence hex) {
		hex = handleNullVal(hex, "");//if(nullVal) transform to empty byte[] 2 hex
		return addBytes(HexUtil.HexToBytes(hex));
	}

	/**
	 * 先由before按数据长度写入前缀(比如长度),再写入数据
	 */
	public BytesBuilder addBytes(BiConsumer<BytesBuilder, Integer> before, byte[] bytes) {
		// The callback gets this builder and the data length and runs before the data, so it can
		// write a prefix. For example, (b, l) -> b.addNum(2, l) writes a 2-byte length.
		bytes = handleNullVal(bytes, Bytes.EMPTY_BYTES);
		before.accept(this, bytes.length);
		return _addBytes(bytes, 0, bytes.length);
	}

	public BytesBuilder addBytes(BiConsumer<BytesBuilder, Integer> before, CharSequence hex) {
		// The hex text is converted to bytes first, and the callback then sees the decoded length.
		return addBytes(before, HexUtil.HexToBytes(hex));
	}

	/**
	 * byteCnt为负数时,先用-byteCnt个字节写入数据长度,再写入全部数据
	 * 否则写入byteCnt个字节,数据不足的部分不填充内容
	 */
	public BytesBuilder addBytes(int byteCnt, byte[] bytes) {
		bytes = handleNullVal(bytes, LanvaliaUtil.emptyByteArray());
		// A negative count writes a length prefix of -byteCnt bytes in the builder's order, then
		// all the data. Example: -2 with three bytes in big endian gives 00 03 followed by the
		// data.
		if (byteCnt < 0) return addBytes((b, l) -> b.addNum(-byteCnt, l), bytes);
		// A positive count always advances by exactly byteCnt: longer data is cut, and shorter
		// data leaves the rest of the field untouched.
		return _addBytes(bytes, 0, byteCnt);
	}

	//1 BYTES
	public BytesBuilder addBytes(int byteCnt, CharSequence hex) {
		return addBytes(byteCnt, HexUtil.HexToBytes(hex));
	}

	/**
	 * Writes a 1-byte length prefix followed by the whole array.
	 */
	public BytesBuilder addL1Bytes(byte[] bytes) {
		return addBytes(-1, bytes);
	}

	/**
	 * Writes a 2-byte length prefix in the builder's order, followed by the whole array.
	 */
	public BytesBuilder addL2Bytes(byte[] bytes) {
		return addBytes(-2, bytes);
	}

	public BytesBuilder addL1Bytes(CharSequence hex) {
		return addL1Bytes(HexUtil.HexToBytes(hex));
	}

	public BytesBuilder addL2Bytes(CharSequence hex) {
		return addL2Bytes(HexUtil.HexToBytes(hex));
	}


	//BYTES(obj)系列
	public BytesBuilder addBytes(BytesBuilder another) {
		// Copies the other builder's content up to its cursor, which must not have a partial byte
		// of bits pending.
		another.requireBitsFinished();
		return addBytes(another.buf(), 0, another.pos);
	}

	public BytesBuilder addBytes(IBytesRange bytesRange) {
		// Copies the range's bytes from its from offset, for its size.
		return addBytes(bytesRange.buf(), bytesRange.from(), bytesRange.size());
	}

	/**
	 * 存在的意义,不需要折断Stream的pipe操作,一起串下来
	 */
	public BytesBuilder addBytes(Byte[] bytes) {
		// Each element is written through addByte(Byte), so null elements also follow the
		// builder's null mode.
		bytes = handleNullVal(bytes, new Byte[0]);//NullIgnoreble
		return addBytes(bytes, 0, bytes.length);
	}

	public BytesBuilder addBytes(Byte[] bytes, int from, int size) {
		// There is no range check up front, so a range past the array fails partway through, after
		// some bytes have been written.
		for (int i = 0; i < size; i++) addByte(bytes[from + i]);
		return this;
	}

	/**
	 * The item writes itself into this builder, so it can use any add method. The note marks the
	 * offset where its output starts.
	 */
	public BytesBuilder addBytes(Bytesable item) {
		requireBitsFinished();
		_note(String.valueOf(item));
		item.toBytes(this);
		return this;
	}

	/**
	 * Unlike the single-item form, no trace notes are recorded.
	 */
	public BytesBuilder addBytes(Iterable<Bytesable> items) {
		requireBitsFinished();
		items.forEach(a -> a.toBytes(this));
		return this;
	}

	/**
	 * The item's bytes are taken once and appended at their full length.
	 */
	public BytesBuilder addBytes(ToBytes item) {
		requireBitsFinished();
		_note(String.valueOf(item));
		return addBytes(item.toBytes());
	}

	public BytesBuilder addBytes(List<ToBytes> items) {
		// Appends each item's bytes in list order, without trace notes.
		items.forEach(a -> addBytes(a.toBytes()));
		return this;
	}

	public <T> BytesBuilder addBytes(T obj, Function<T, byte[]> mapper) {
		// The mapper may return null, which then follows the builder's null mode in addBytes.
		addBytes(mapper.apply(obj));
		return this;
	}

	public <T> BytesBuilder addBytes(Iterable<T> list, Function<T, byte[]> mapper) {
		// Maps and appends each element in list order.
		list.forEach(a -> addBytes(mapper.apply(a)));
		return this;
	}

	public BytesBuilder addBytes(Stream<byte[]> stream) {
		// Null arrays are dropped before writing, so they never reach the null mode.
		stream.filter(Objects::nonNull).forEach(this::addBytes);
		return this;
	}

	//**************************************************************************************************
	// Bits 位系列
	//***************************************************************************************************
	//bit 系列   也和byte还不同.直接是0或1,按顺序来的
	//2,addBit 对第二个参数做null值处理
	public BytesBuilder addBit(Boolean bitVal) {
		// A null bit is written as 0.
		bitBuilder.addBit(LanvaliaUtil.WithDefault(bitVal, false));
		return this;
	}

	/**
	 * The caller's fallback replaces a null bit, instead of the builder's null mode.
	 */
	public BytesBuilder addBit(Boolean bitVal, Boolean defaultVal) {
		bitBuilder.addBit(LanvaliaUtil.WithDefault(bitVal, defaultVal));
		return this;
	}

	/**
	 * Appends the same bit repeatTimes times, with null treated as false.
	 */
	public BytesBuilder addBitRepeat(Boolean bitVal, int repeatTimes) {
		bitBuilder.addBitRepeat(LanvaliaUtil.WithDefault(bitVal, false), repeatTimes);
		return this;
	}

	public BytesBuilder addBit(int bitVal) {
		bitBuilder.addBit(bitVal);
		return this;
	}

	public BytesBuilder addBit(Integer bitVal) {
		// A null bit is written as 0.
		bitBuilder.addBit(LanvaliaUtil.WithDefault(bitVal, 0).intValue());
		return this;
	}

	public BytesBuilder addBit(Integer bitVal, Integer defaultVal) {
		bitBuilder.addBit(LanvaliaUtil.WithDefault(bitVal, defaultVal).intValue());
		return this;
	}

	public BytesBuilder addBitRepeat(Integer bitVal, int repeatTimes) {
		// Repeats the same bit repeatTimes times, with null treated as 0.
		bitBuilder.addBitRepeat(LanvaliaUtil.WithDefault(bitVal, 0).intValue(), repeatTimes);
		return this;
	}

	public BytesBuilder addBit(int times, IntFunction<Boolean> bitValMapper) {
		// The mapper receives each index from LanvaliaUtil.Repeat, and a null result is written as
		// a 0 bit.
		LanvaliaUtil.Repeat(times, no -> addBit(bitValMapper.apply(no)));
		return this;
	}

	//byte<小于8bit,高位用0补齐> range
	//3 bitCnt
	public BytesBuilder addBits(int bitCnt, Integer val) {
		// Writes the low bitCnt bits of the value, with null written as 0.
		return addBits(bitCnt, val, 0);
	}

	public BytesBuilder addBits(int bitCnt, Integer val, Integer defaultVal) {
		// The value is widened to long before it goes to the bit builder.
		bitBuilder.addBits(bitCnt, LanvaliaUtil.WithDefault(val, defaultVal).longValue());
		return this;
	}

	public BytesBuilder addBits(int bitCnt, Long val) {
		// Writes the low bitCnt bits of the value, with null written as 0.
		return addBits(bitCnt, val, 0l);
	}

	public BytesBuilder addBits(int bitCnt, Long val, Long defaultVal) {
		bitBuilder.addBits(bitCnt, LanvaliaUtil.WithDefault(val, defaultVal).longValue());
		return this;
	}

	public BytesBuilder addBits(List<Boolean> bits) {
		// Appends the listed bits in list order.
		bitBuilder.addBits(bits);
		return this;
	}

	//CHARS
	public BytesBuilder addBits(CharSequence bitsStr) {
		// Hands the character string of bits to the bit builder.
		bitBuilder.addBits(bitsStr);
		return this;
	}

	// 指定为1的位序号,不能超过byteCnt*8
	public BytesBuilder addBits(int byteCnt, Stream<Integer> trueBitIndexs) {
		// Builds a byteCnt-byte Bits value with the listed indexes set, then writes it as one
		// number. Null indexes are skipped, and an index of byteCnt*8 or more is rejected.
		Bits bits = Bits.of().byteSize(byteCnt);
		trueBitIndexs.filter(Objects::nonNull).forEach(a -> {
			LanvaliaUtil.requireLessThen(a.intValue(), byteCnt * 8);
			bits.bit(a.intValue(), true);
		});
		return addNum(byteCnt, bits);
	}

	public BytesBuilder addBits(int byteCnt, Map<Integer, Boolean> indexs) {
		// Each entry sets or clears its bit, so false entries still count, and every index must be
		// below byteCnt*8.
		Bits bits = Bits.of().byteSize(byteCnt);
		indexs.forEach((k, v) -> {
			LanvaliaUtil.requireLessThen(k.intValue(), byteCnt * 8);
			bits.bit(k.intValue(), v);
		});
		return addNum(byteCnt, bits);
	}

	/**
	 * 不是给外部用的哦
	 *
	 * @return
	 */
	protected BytesBuilder requireBitsFinished() {
		// Delegates to the bit builder. Byte-level writes and outputs call this before touching
		// the buffer.
		bitBuilder.requireFinished();
		return this;
	}


	// **************************************************************************************
	// byte processing  like ByteBuffer   [LEVEL3]
	// **************************************************************************************
	public BytesBuilder addTest(int times, IntUnaryOperator byteMaker) {
		// Each index 0 to times-1 is mapped to a byte and cut to its low 8 bits.
		for (int i = 0; i < times; i++)
			addByte(byteMaker.applyAsInt(i));
		return this;
	}

	public BytesBuilder addStatistics(int byteCnt, ToIntFunction<IntStream> statistics) {
		// The function sees every written byte as an unsigned value from 0 to 255, and its result
		// is appended as a number. Example: with bytes 01 02 FF and a sum, 258 becomes the single
		// byte 02 when byteCnt is 1.
		return addNum(byteCnt, statistics.applyAsInt(IntStream.range(0, pos).map(a -> buf()[a] & 0xFF)));
	}

	public BytesBuilder addBytesRefPrevious(Function<IBytesRange, byte[]> mapper) {
		requireBitsFinished();
		// The mapper sees offsets 0 to pos-1 through the buf() accessor, and its result is
		// appended after them.
		byte[] bytes = mapper.apply(IBytesRange.of(this::buf, 0, pos));
		this.addBytes(bytes);// null值在addBytes中处理
		return this;
	}


	/**
	 * CALL一次,返回一个生成了的字节块,切记每次都是生成的
	 *
	 * @return
	 */
	@Override
	public byte[] toBytes() {
		// Returns a new copy of exactly size() bytes, so later writes do not change it.
		requireBitsFinished();
		return Arrays.copyOf(buf(), pos);
	}

	@Override
	public String toHex() {
		requireBitsFinished();
		// Converts only the content up to the cursor, after the same bit check.
		return HexUtil.BytesToHex(buf(), 0, pos);
	}

	public IBytesRange toBytesRange() {
		requireBitsFinished();
		// The range gets the buf() accessor rather than the current array, together with the size
		// at the time of the call.
		return SimpleByteArrayRange.of(this::buf, 0, pos);
	}

	public BytesLoader toBytesLoader() {
		// Passes the array as it is now, with the current size, and skips the bit check.
		return BytesLoader.of(buf(), 0, pos);
	}

	/**
	 * Folds over the content in order, each byte as 0 to 255. Example: XOR over 01 03 with
	 * identity 0 gives 2.
	 */
	public int reduce(int identity, IntBinaryOperator op) {
		requireBitsFinished();
		int result = identity;
		for (int i = 0; i < pos; i++) {
			result = op.applyAsInt(result, buf()[i] & 0xff);
		}
		return result;
	}

	public IntStream toIntStream() {
		// The range is fixed at the current pos, but the bytes are read from buf() only when the
		// stream runs.
		return IntStream.range(0, pos).map(a -> buf()[a] & 0xff);
	}

	//to File系列
	public BytesBuilder saveToFile(Path file) {
		requireBitsFinished();
		try {
			// Replaces the file's content with the current bytes.
			Files.write(file, toBytes());
		} catch (IOException e) {
			throw LanvaliaUtil.toRuntimeException(e);
		}
		return this;
	}

	public BytesBuilder saveToFile(String filename) {
		return saveToFile(Paths.get(filename));
	}

	public BytesBuilder saveToHexFile(Path file) {
		requireBitsFinished();
		try {
			// The hex is written as one UTF-8 line, followed by a line separator.
			Files.write(file, Collections.singletonList(this.toHex()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw LanvaliaUtil.toRuntimeException(e);
		}
		return this;
	}

	public BytesBuilder saveToHexFile(String filename) {
		return saveToHexFile(Paths.get(filename));
	}

	/**
	 * 统一输出(bytes:20)(说明)70 30 这样的格式
	 */
	@Override
	public String toHexMessage() {
		// Example output after addNum2(0x1234) in big endian: "(bytes:2)(BE2:4660)12 34 ". Pending
		// bits are appended rather than rejected.
		int size = this.size();
		StringBuilder build = new StringBuilder()
				.append("(bytes:")
				.append(size)
				.append(")");
		for (int i = 0; i < size; i++) {
			// The notes stored for an offset are printed before the byte at that offset.
			Object msg = traceMap.get(i);
			if (msg != null) {
				build.append("(").append(msg).append(")");
			}
			build.append(HexUtil.ByteToHex(buf()[i])).append(" ");
		}
		if (bitBuilder.remainBitCnt() > 0) build.append("+bits").append(bitBuilder);
		return build.toString();
	}

	@Override
	public String toString() {
		// Prints the hex of the content and any pending bits, without the trace notes.
		StringBuilder build = new StringBuilder();
		build.append(HexUtil.BytesToHex(buf(), 0, pos));
		if (bitBuilder.remainBitCnt() > 0) build.append("+bits").append(bitBuilder);
		return build.toString();
	}


	public OutputStream getOutputStream() {
		// Each byte written to the stream is appended through addByte.
		return DelegateOutputStream.consumer(this::addByte);
	}

	/**
	 * 当前位置与mark之间的距离
	 */
	public int distanceFromMark() { return pos - mark; }

	/*************************************************************************************************************************************************************************************************************************************************************************************************
	 * TEST
	 *************************************************************************************************************************************************************************************************************************************************************************************************/
	public BytesBuilder peek(Consumer<CharSequence> consumer) { return peek(8, consumer); }

	public BytesBuilder peek(int byteCnt, Consumer<CharSequence> consumer) {
		// A count of 0 means the whole content. Otherwise the last byteCnt bytes before pos are
		// shown, starting no earlier than offset 0.
		if (byteCnt == 0) byteCnt = size();
		String msg = HexUtil.BytesToMessage(buf, Math.max(0, pos - byteCnt), pos);
		consumer.accept(msg);
		return this;
	}

	public BytesBuilder println() {
		// Prints the annotated dump from toHexMessage to standard output.
		System.out.println(this.toHexMessage());
		return this;
	}

	public BytesBuilder println(String msg) {
		// Puts the given text directly in front of the dump on one line.
		System.out.println(msg + toHexMessage());
		return this;
	}

	/**
	 * The note attaches to the next byte written, which is the current offset.
	 */
	public BytesBuilder note(CharSequence note) { _note(note);return this; }

	/*************************************************************************************************************************************************************************************************************************************************************************************************
	 * HexBuilder
	 *************************************************************************************************************************************************************************************************************************************************************************************************/
	private HexBuilder hexBuilderView = new HexBuilder();

	/**
	 * The same view is returned on every call, and it writes straight into this builder.
	 */
	public HexBuilder asHexBuilder() { return hexBuilderView; }

	/**
	 * Every add method forwards to the outer builder and returns this view for chaining. As a
	 * CharSequence it shows the content as hex digits, two per byte.
	 */
	public class HexBuilder implements CharSequence {
		public HexBuilder append(CharSequence hex) { return addHex(hex); }

		public HexBuilder addHex(CharSequence hex) { BytesBuilder.this.addHex(hex);return this; }

		public HexBuilder addHex(int byteCnt, CharSequence val) { BytesBuilder.this.addHex(byteCnt, val);return this; }

		public HexBuilder addBcd(int byteCnt, Long val) { BytesBuilder.this.addBcd(byteCnt, val);return this; }

		public HexBuilder addBcd(int byteCnt, Integer val) { BytesBuilder.this.addBcd(byteCnt, val);return this; }

		public HexBuilder addNum(int byteCnt, Long val) { BytesBuilder.this.addNum(byteCnt, val);return this; }

		public HexBuilder addNum(int byteCnt, Integer val) { BytesBuilder.this.addNum(byteCnt, val);return this; }

		public HexBuilder skip(int byteCnt) { BytesBuilder.this.skip(byteCnt);return this; }

		public HexBuilder addString(int byteCnt, String val) { BytesBuilder.this.addString(byteCnt, val);return this; }

		public HexBuilder addString(String val) { BytesBuilder.this.addString(val);return this; }

		public HexBuilder addBits(CharSequence binStr) { BytesBuilder.this.addBits(binStr);return this; }

		//addBytes 4
		public HexBuilder addBytes(byte[] val) { BytesBuilder.this.addBytes(val);return this; }

		public HexBuilder addBytes(ToBytes val) { BytesBuilder.this.addBytes(val);return this; }

		public HexBuilder addBytes(int byteCnt, byte[] val) { BytesBuilder.this.addBytes(byteCnt, val);return this; }

		public HexBuilder addBytes(int byteCnt, CharSequence hex) { BytesBuilder.this.addBytes(byteCnt, hex);return this; }

		/**
		 * Helper
		 */
		public BytesBuilder asBytesBuilder() {return BytesBuilder.this;}

		public byte[] toBytes() {return BytesBuilder.this.toBytes();}

		public String toHex() {return BytesBuilder.this.toHex();}

		// CharSequence impl
		@Override
		public int length() {return BytesBuilder.this.size() * 2;}

		@Override
		public char charAt(int index) {
			// Character index i lies in byte i/2, and the nibble position i%2 is passed on to
			// HexUtil.hexCharInByte.
			int byteVal = BytesBuilder.this.buf()[(index / 2)];
			return HexUtil.hexCharInByte(byteVal, index % 2);
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			// Builds the text one character at a time from charAt, so it reflects the buffer at
			// the moment of the call.
			StringBuilder buf = new StringBuilder(end - start);
			for (int i = start; i < end; i++) {
				buf.append(charAt(i));
			}
			return buf.toString();
		}

		@Override
		public String toString() {return BytesBuilder.this.toHex();}
	}

	/*************************************************************************************************************************************************************************************************************************************************************************************************
	 * Builder  可重用的配置,生成BytesBuilder
	 *************************************************************************************************************************************************************************************************************************************************************************************************/
	public static class Builder {
		private static final long serialVersionUID = 1L;

		/**
		 * The constructor is private, so new configurations come only from here.
		 */
		public static Builder of() {
			return new Builder();
		}

		private Builder() { }

		/**
		 * Package-private, and copied into each builder by build.
		 */
		ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;//默认就是大端序
		private Charset charset = StandardCharsets.UTF_8;
		/**
		 * This default of 0 differs from BytesBuilder's own default of 1, so builders made here
		 * throw on null arguments unless placeholderIfNullVal is called.
		 */
		public int nullValType = 0;

		public Builder littleEndian() { byteOrder = ByteOrder.LITTLE_ENDIAN;return this; }

		public Builder bigEndian() { byteOrder = ByteOrder.BIG_ENDIAN;return this; }

		public Builder byteOrder(ByteOrder defaultByteOrder) { byteOrder = defaultByteOrder;return this; }

		public ByteOrder byteOrder() { return this.byteOrder; }


		public Builder charset(Charset charset) {
			this.charset = charset;
			return this;
		}

		public Builder utf8() {
			charset = StandardCharsets.UTF_8;
			return this;
		}

		public Builder gbk() {
			charset = Charset.forName("GB18030");
			return this;
		}

		public Charset charset() { return this.charset; }

		//nullVal control
		public Builder exceptionIfNullVal() { nullValType = 0;return this; }

		public Builder placeHolderIfNullVal() { nullValType = 1;return this; }

		public Builder nullValType(int nullValType) { this.nullValType = nullValType;return this; }

		public int nullValType() { return nullValType; }

		/**
		 * Passed to stringFilledChar on every build.
		 */
		private char stringFilledChar = 0x00;

		public Builder stringFilledChar(char ch) { stringFilledChar = ch;return this; }

		/**
		 * Once set there is no way to clear it on this Builder. build passes it through the
		 * private setter.
		 */
		private boolean stringTailNul = false;

		public Builder stringTailNul() { stringTailNul = true;return this; }


		/**
		 * Each call returns a new builder starting from the big-endian defaults, then applies all
		 * five settings, so one Builder can produce many independent builders.
		 */
		public BytesBuilder build() {
			return BytesBuilder.of()
					.byteOrder(byteOrder)
					.charset(charset)
					.nullValType(nullValType)
					.stringFilledChar(stringFilledChar)
					.stringTailNul(stringTailNul);
		}
	}
}
