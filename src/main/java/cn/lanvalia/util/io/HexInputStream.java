/*
 * Decodes hexadecimal text from a Reader into bytes, with two digits per byte and the high digit
 * first. Whitespace is skipped, and '#' starts a comment that runs to the end of the line, which
 * lets it read back the "#L" line trailers that HexOutputStream writes. Any other character is
 * printed to standard output and ignored.
 */
package cn.lanvalia.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

public class HexInputStream extends InputStream{
    private static final long serialVersionUID = -1L;
	private final Reader reader;
	public HexInputStream(File file) throws FileNotFoundException {
		this(new FileReader(file));
	}
	public HexInputStream(File file, String charset) throws FileNotFoundException, UnsupportedEncodingException {
		this(new InputStreamReader(new FileInputStream(file), charset));
	}
	public HexInputStream(Reader reader) {
		this.reader=reader;
	}
	private static boolean isHexChar(int ch) {
		return (ch >= '0'&&ch <= '9')||(ch >= 'a'&&ch <= 'f')
				||(ch >= 'A' && ch <='F');
	}
	private static boolean reachLineEnd(int ch) {
		return ch=='\n'||ch==-1;
	}
	private void skipToLineEnd() throws IOException {
		while(!reachLineEnd(reader.read()));
	}
	private static int HexAscToVal(char ch) {
		if(ch >= '0'&&ch <= '9') {
			return ch-'0';
		}
		if(ch >= 'A' && ch <='F') {
			return ch-'A'+10;
		}
		if(ch >= 'a'&&ch <= 'f') {
			return ch-'a'+10;
		}
		throw new IllegalArgumentException("参数不符合[0-9A-Fa-f]");
	}
	/**
	 * Returns the next digit's value from 0 to 15, skipping whitespace, comments and illegal
	 * characters, or -1 once the reader is exhausted.
	 */
	private int nextHalfByte() throws IOException {
		int byteVal;
		while((byteVal=reader.read())>0) {
			if(Character.isWhitespace(byteVal)) {
				continue;
			}
			if(byteVal=='#') {
				skipToLineEnd();
				continue;
			}
			if(isHexChar(byteVal)) {
				int halfByte = HexAscToVal((char) byteVal);
				return halfByte&0x0F;
			}
			System.out.println("Exception: 非法符号："+(char) byteVal+",code="+byteVal);
		}
		return byteVal;
	}
	/**
	 * Pairs two digits, so "4A" gives 4<<4|10 = 74. An odd digit count ends with one unpaired
	 * digit and raises an IOException rather than a silent end of stream.
	 */
	@Override
	public int read() throws IOException {
		int hi = nextHalfByte();
		int lo = nextHalfByte();
		if(hi!=-1&&lo==-1) {
			throw new IOException("文件结尾剩下半个字节："+(char) hi+",code="+hi);
		}else if(hi==-1||lo==-1){
			return -1;
		}else {
			return hi<<4|lo;
		}
	}
	
	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int i=0;
		for(i=0;i<len;i++) {
			int c = read();
			if(c==-1)break;
			b[off+i] = (byte) c;
		}
		// end of stream is reported as -1, as InputStream requires
		return (i==0&&len>0)?-1:i;
	}
	
	@Override
	public void close() throws IOException {
		if (reader != null) reader.close();
	}
}
