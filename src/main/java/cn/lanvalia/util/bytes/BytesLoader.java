/*
 * Reads a byte array sequentially through a cursor, decoding unsigned, signed, BCD and big
 * integers in a default byte order that starts big-endian, plus raw bytes, sub-loaders and bit
 * fields. Guarded reads check remainBytesCount first and return a default without moving the
 * cursor, while loadByte yields zeros past the end. Bit reads share a one-byte buffer with
 * loadByte, which checks that the pending bit count is zero, so a bit sequence must be finished,
 * for example with loadRemainBits, before byte reads resume.
 */
package cn.lanvalia.util.bytes;

import cn.lanvalia.util.LanvaliaUtil;
import cn.lanvalia.util.text.StringLinker;

import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteOrder;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class BytesLoader {
	@Override
	public String toString() {
		// Prints the cursor and buffer length, then each byte in hex, with a '>' ahead of the byte
		// the cursor points at; no marker appears once the cursor is at or past the end.
		StringLinker build = StringLinker.of(" ");
		build.merge(StringLinker.of().add(this.pos).add('/').add(this.buf.length).add(':'));
		for (int i = 0; i < this.buf.length; i++) {
			if (i == this.pos) {
				build.add(">");
			}
			build.add(HexUtil.ByteToHex(this.buf[i]));
		}
		return build.toString();
	}

	private static final long serialVersionUID = -7939956045118259253L;

	public static BytesLoader of(byte[] buf) {
		// The array is wrapped without copying, so later changes to it show through; the range
		// overload copies first.
		return BigEndian(buf);
	}

	public static BytesLoader LittleEndian(byte[] buf){return new BytesLoader(buf).littleEndian();}
	public static BytesLoader BigEndian(byte[] buf){return new BytesLoader(buf).bigEndian();}

	public static BytesLoader of(CharSequence hex) {
		return of(HexUtil.HexToBytes(hex));
	}

	public static BytesLoader of(byte[] buf, int from, int size) {
		return of(Arrays.copyOfRange(buf, from, from + size));
	}

	public static BytesLoader of(IntStream stream) {
		return of(BytesBuilder.of().addByteStream(stream).toBytes());
	}

	public static BytesLoader of(List<Byte> list) {
		return of(list.stream());
	}
	public static BytesLoader of(Stream<Byte> stream) {
		return of(BytesBuilder.of().addByteStream(stream).toBytes());
	}

	public static BytesLoader of(Byte[] buf) {
		return of(buf, 0, buf.length);
	}

	public static BytesLoader of(Byte[] buf, int from, int size) {
		return of(BytesBuilder.of().addBytes(buf, from, size).toBytes());
	}

	public static BytesLoader of(IBytesRange bytesRange) {
		return of(bytesRange.buf(), bytesRange.from(), bytesRange.size());
	}

	public static BytesLoader of(ToBytes toBytes) {
		final byte[] bytes = toBytes.toBytes();
		return of(bytes,0,bytes.length);
	}

	public static BytesLoader of(InputStream in) {
		return of(BytesBuilder.of().addByteStream(in).toBytes());
	}

	public static BytesLoader ofFile(Path binFile) {
		return of(BytesBuilder.of().addFile(binFile).toBytes());
	}

	public static BytesLoader ofHexFile(Path hexFile) {
		return of(BytesBuilder.of().addHexFile(hexFile).toBytes());
	}

	/**
	 * 默认大端在前
	 */
	private boolean defaultIsBigEndian=true;
	private final byte[] buf;
	private int pos = 0;
	private byte bitBuf = 0;
	private int bitCnt = 0;

	protected BytesLoader(byte[] buf) {
		this.buf = buf;
	}

	private BytesLoader littleEndian(){
		this.defaultIsBigEndian=false;
		return this;
	}
	private BytesLoader bigEndian(){
		this.defaultIsBigEndian=true;
		return this;
	}
	public ByteOrder defaultByteOrder(){
		return this.defaultIsBigEndian? ByteOrder.BIG_ENDIAN: ByteOrder.LITTLE_ENDIAN;
	}

	public BytesLoader defaultByteOrder(ByteOrder defaultByteOrder){
		// Any order other than BIG_ENDIAN, including null, switches to little-endian.
		this.defaultIsBigEndian = ByteOrder.BIG_ENDIAN.equals(defaultByteOrder);
		return this;
	}

	public int loadUnsignedByte() {
		return loadByte() & 0xFF;
	}


	public Long loadLong(int bytes) {
		return loadLong(bytes, null);
	}

	public Long loadLong(int bytes, Long defaultVal) {
		// Too few bytes return the default and leave the cursor in place; otherwise the
		// endian-specific reader picked by the default order runs.
		if (this.remainBytesCount() < bytes) {
			return defaultVal;
		}
		return this.defaultIsBigEndian?loadLongBigEndian(bytes):loadLongLittleEndian(bytes);
	}
	public double loadDouble(int bytes,int scale ){
		// Reads a scaled decimal: bytes 04 D2 decode to 1234, and scale 2 gives 12.34; too few
		// bytes give 0.0.
		return this.loadLong(bytes, 0L)/Math.pow(10,scale);
	}

	public int loadInt(int bytes) {
		return loadInt(bytes, 0);
	}

	public int loadInt(int bytes, int defaultVal) {
		if (this.remainBytesCount() < bytes) {
			return defaultVal;
		}
		return this.loadLong(bytes).intValue();
	}

	public int loadSignedInt(int bytes) {
		return loadSignedInt(bytes, 0);
	}

	public int loadSignedInt(int bytes, int defaultVal) {
		if (this.remainBytesCount() < bytes) {
			return defaultVal;
		}
		int ret = this.loadInt(bytes);
		// Widths under 4 bytes need manual sign extension: FF FE decodes to 65534, bit 15 is set,
		// and 65534 - 65536 gives -2. A 4-byte value is already signed by the int conversion.
		if (((ret >>> ((bytes * 8) - 1)) & 1) != 0 && bytes < 4) {
			ret = ret - (1 << (bytes * 8));
		}
		return ret;
	}

	public Integer loadInteger(int bytes) {
		return this.loadInteger(bytes, null);
	}

	public Integer loadInteger(int bytes, Integer defaultVal) {
		if (this.remainBytesCount() < bytes) {
			return defaultVal;
		}
		return this.loadLong(bytes).intValue();
	}
	public BigInteger loadBigInteger(int bytes,BigInteger defaultVal) {
		if (this.remainBytesCount() < bytes) {
			return defaultVal;
		}
		byte []buf=loadBytes(bytes);
		// BigInteger reads the bytes as big-endian two's complement regardless of the default
		// order, so a single FF gives -1.
		return new BigInteger(buf);

	}
	public BigInteger loadBigInteger(int bytes) {
		return loadBigInteger(bytes,null);
	}

	public int loadBcdInt(int bytes) {
		return loadBcdInt(bytes, 0);
	}

	public int loadBcdInt(int bytes, int defaultVal) {
		if (this.remainBytesCount() < bytes) {
			return defaultVal;
		}
		return loadBcdInteger(bytes, 0);
	}

	public Integer loadBcdInteger(int bytes) {
		return loadBcdInteger(bytes, null);
	}

	public Integer loadBcdInteger(int bytes, Integer defaultVal) {
		if (this.remainBytesCount() < bytes) {
			return defaultVal;
		}
		return this.loadBcd(bytes).intValue();
	}

	public Long loadBcd(int bytes) {
		return loadBcd(bytes, null);
	}

	public Long loadBcd(int bytes, Long defaultVal) {
		if (this.remainBytesCount() < bytes) {
			return defaultVal;
		}
		long ret = 0;
		for (int i = 0; i < bytes; i++) {
			int b = this.loadUnsignedByte();
			int high = (b >> 4) & 0x0F;
			int low = b & 0x0F;
			if (high > 9 || low > 9) {
				throw new NumberFormatException("BCD: " + "0x" + Integer.toHexString(b));
			}
			// Each byte holds two decimal digits, high nibble first: 0x12 0x34 gives 12, then 12 *
			// 100 + 34 = 1234. A nibble above 9 throws, and bytes read before it stay consumed.
			ret = ret * 100 + (high * 10 + low);
		}
		return ret;
	}

	public Long loadLongBigEndian(int bytes) {
		return loadLongBigEndian(bytes, null);
	}

	public Long loadLongBigEndian(int bytes, Long defaultVal) {
		if (this.remainBytesCount() < bytes) {
			return defaultVal;
		}
		long ret = 0;
		for (int i = 0; i < bytes; i++) {
			ret = ret << 8;
			ret |= this.loadUnsignedByte();
		}
		return ret;
	}

	public Long loadLongLittleEndian(int bytes) {
		return loadLongLittleEndian(bytes, null);
	}

	public Long loadLongLittleEndian(int bytes, Long defaultVal) {
		if (this.remainBytesCount() < bytes) {
			return defaultVal;
		}
		long ret = 0;
		for (int i = 0; i < bytes; i++) {
			long currentByte = (long) this.loadUnsignedByte();
			// Byte i lands i * 8 bits up, so 01 02 gives 0x0201 = 513.
			currentByte = currentByte << (i * 8L);
			ret = ret | currentByte;
		}
		return ret;
	}


	public Integer loadIntBigEndian(int bytes) {
		return loadIntBigEndian(bytes, null);
	}

	public Integer loadIntBigEndian(int bytes, Integer defaultVal) {
		if (this.remainBytesCount() < bytes) {
			return defaultVal;
		}
		return loadLongBigEndian(bytes).intValue();
	}

	public Integer loadIntLittleEndian(int bytes) {
		return loadIntLittleEndian(bytes, null);
	}

	public Integer loadIntLittleEndian(int bytes, Integer defaultVal) {
		if (this.remainBytesCount() < bytes) {
			return defaultVal;
		}
		return loadLongLittleEndian(bytes).intValue();
	}

	public byte loadByte() {
		LanvaliaUtil.requireEquals(0, this.bitCnt);
		int now = this.pos;
		// Past the end a zero is returned but the cursor still advances, so skip and loadBytes pad
		// with zeros instead of failing.
		byte ret = (now >= this.buf.length) ? 0 : this.buf[now];
		this.pos++;
		return ret;
	}

	public BytesLoader skip(int len) {
		for (int i = 0; i < len; i++) {
			loadByte();
		}
		return this;
	}

	public byte[] loadBytes(int bodyLen) {
		byte[] ret = new byte[bodyLen];
		for (int i = 0; i < bodyLen; i++) {
			ret[i] = this.loadByte();
		}
		return ret;
	}

	public IBytesRange loadBytesRange(final int bodyLen){
		// Neither branch moves the cursor. When more bytes remain than requested the range is
		// built over this loader's own array; otherwise a copy is made, which Arrays.copyOfRange
		// pads with zeros past the end.
		if(this.remainBytesCount()>bodyLen)
			return IBytesRange.of(this.buf,this.pos,bodyLen);
		else
			return  IBytesRange.of(Arrays.copyOfRange(this.buf,this.pos,this.pos+bodyLen));
	}

	public byte[] loadRemainBytes() {
		// Moves the cursor to the end and returns a copy of the rest; with nothing left it returns
		// Bytes.EMPTY_BYTES.
		if (this.pos<this.buf.length) {
			final int oldPos = pos;
			pos += this.buf.length - pos;
			return Arrays.copyOfRange(this.buf,oldPos,this.buf.length);
		}
		return Bytes.EMPTY_BYTES;
	}

	public BytesLoader loadBytesLoader(int bytes) {
		int blockBytes;
		// A negative argument names a length prefix of that many bytes: -2 reads two bytes in the
		// default order, say 00 05, then a 5-byte block. Integer.MAX_VALUE takes everything left,
		// and the child is a fresh big-endian loader.
		if (bytes < 0) {
			blockBytes = loadInt(Math.abs(bytes));
		} else if (bytes == Integer.MAX_VALUE) {
			blockBytes = this.remainBytesCount();
		} else {
			blockBytes = bytes;
		}
		final byte[] valueBytes = this.loadBytes(blockBytes);
		return new BytesLoader(valueBytes);
	}

	public int remainBytesCount() {
		// Clamped at zero because loadByte can move the cursor beyond the array.
		return Math.max(0, (this.buf.length - this.pos));
	}

	public int loadBit() {
		// Bits come most significant first: after loading byte 0xA0 the calls return 1, 0, 1, 0,
		// then four zeros.
		if (this.bitCnt == 0) {
			this.bitBuf = this.loadByte();
			this.bitCnt = 8;
		}
		int ret = ((this.bitBuf) >>> (this.bitCnt - 1)) & 1;
		this.bitCnt--;
		return ret;
	}

	public int loadBitsAsInt(int bitCnt){
		LanvaliaUtil.requireLessThenOrEqual(bitCnt,32);
		int ret=0;
		// Each bit is shifted in from the right and reads may span bytes: from byte 0xA5,
		// loadBitsAsInt(4) returns 10 and a following loadRemainBits returns 5.
		for (int i = 0; i <bitCnt ; i++) {
			ret <<=1;
			ret |= this.loadBit();
		}
		return ret;
	}
	public long loadBitsAsLong(int bitCnt){
		LanvaliaUtil.requireLessThenOrEqual(bitCnt,64);
		long ret=0;
		for (int i = 0; i <bitCnt ; i++) {
			ret <<=1;
			ret |= this.loadBit();
		}
		return ret;
	}
	public Bits loadBits(int bitCnt){
		LanvaliaUtil.requireLessThenOrEqual(bitCnt,64);
		long ret=0;
		for (int i = 0; i <bitCnt ; i++) {
			ret <<=1;
			ret |= this.loadBit();
		}
		// The result always has the full 64-bit width, whatever bitCnt was read.
		return Bits.of(ret);
	}


	@FunctionalInterface
	public interface Loadable<T> {
		T load(BytesLoader loader);
	}

	@FunctionalInterface
	public interface LoadableBySize<T> {
		T load(int bytes,BytesLoader loader);
	}

	public <T>T load(Loadable<T>loadable){
		return loadable.load(this);
	}
	public <T>T load(int bytes,LoadableBySize<T>loadable){
		return loadable.load(bytes,this);
	}
	/**
	 * Static, so a registration made anywhere applies to every loader.
	 */
	private static final Map<Class,Function<BytesLoader,?>> map=new HashMap<>();
	public static<T> void register(Class<T> aClass, Function<BytesLoader,? super T> factory){
		map.put(aClass,factory);
	}
	@SuppressWarnings("unchecked")
	public <T>T load(Class<T> aClass ){
		// A class with no registered factory gets null from the map, and the call fails with
		// NullPointerException.
		return (T)map.get(aClass).apply(this);
	}

	public int loadRemainBits() {
		// Reads only the bits left in the current buffer, returning 0 without reading when none
		// are pending, which realigns the loader for byte reads.
		return loadBitsAsInt(this.bitCnt);
	}
	public IBytesRange toBytesRange() {
		// Covers the bytes from index 0 up to the cursor, built over this loader's array.
		return SimpleByteArrayRange.of(()->this.buf,0,this.pos);
	}
}
