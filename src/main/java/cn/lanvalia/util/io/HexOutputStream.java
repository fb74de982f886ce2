/*
 * Writes bytes as uppercase hexadecimal text. Each byte is written as two digits, optionally
 * followed by a space. After every lineWidth bytes, the line ends with a trailer of the form
 * "#L<line>, <hex offset>(<decimal offset>) <printable chars>" and CRLF. The bytes of the current
 * line are kept in cache to build that character column. Because the trailer starts with '#',
 * HexInputStream skips it when reading back.
 */
package cn.lanvalia.util.io;

import cn.lanvalia.util.bytes.BytesBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public class HexOutputStream extends OutputStream{
    private static final long serialVersionUID = -1L;
	public final static int DEFAULT_LINE_WIDTH = 16;
	private final Writer hexWriter;
	private int lineWidth=DEFAULT_LINE_WIDTH;
	private boolean includeBlankchar=false;
	private int columnCnt=0;
	private int lineCnt =0;
	private long lineBytePos=0;
	private final BytesBuilder cache = BytesBuilder.of();
	
	public HexOutputStream(Writer hexWriter) {
		this.hexWriter=new BufferedWriter(hexWriter);
	}

	public HexOutputStream(File hexFile) throws IOException {
		this.hexWriter = new BufferedWriter(new FileWriter(hexFile));
	}
	public HexOutputStream lineWidth(int lineWidth) {
		this.lineWidth=lineWidth;
		return this;
	}
	
	public HexOutputStream blankChar(boolean includeBlankChar) {
		this.includeBlankchar=includeBlankChar;
		return this;
	}
	
	@Override
	public void write(int b) throws IOException {
		//高半字节
		writeHalfByte(b>>>4);
		//低半字节
		writeHalfByte(b);
		cache.addByte(b);
		if(includeBlankchar) 
			hexWriter.write(' ');
		columnCnt++;
		// With a lineWidth of zero or less, columnCnt, which is at least 1 here, never matches, so
		// lines end only through explicit newLine calls.
		if(columnCnt==lineWidth) newLine();
	}
	/**
	 * Does nothing while the line is empty, so repeated calls, or close right after a full line,
	 * add no blank lines. lineBytePos is advanced after the trailer is written, so each trailer
	 * shows the offset of its own first byte.
	 */
	public void newLine() throws IOException {
		if(columnCnt>0) {
			hexWriter.append("#L").append(String.valueOf(++lineCnt))
				.append(", ").append(Long.toHexString(lineBytePos))
				.append("(").append(String.valueOf(lineBytePos)).append(")")
				.append(" ").append(byteChars(cache.toBytes()));
			lineBytePos+=columnCnt;
			columnCnt=0;
			cache.toSize(0);
			hexWriter.write('\r');
			hexWriter.write('\n');
		}
	}
	
	private static String byteChars(byte[] bytes) {
		StringBuilder buf=new StringBuilder();
		for(byte b:bytes) {
			char ch=(char) (b&0xFF);
			// Only printable ASCII from 0x20 to 0x7E is shown; every other byte shows as '.'.
			buf.append((ch >= 0x20 && ch <= 0x7E)?Character.valueOf(ch):".");
		}
		return buf.toString();
	}
	private static char HexValToAsc(int halfByte) throws IOException {
		char[] table= {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'}; 
		return table[halfByte&0x0F];
	}
	private void writeHalfByte(int halfByte) throws IOException {
		hexWriter.write(HexValToAsc(halfByte));
	};
	
	@Override
	public void close() throws IOException {
		// Finishes any partial line first, so its bytes also get a trailer.
		newLine();
		if (hexWriter != null)hexWriter.close();
	}
}
