/*
 * Passes every byte on to a wrapped stream (or discards it if none is given) and keeps the most
 * recent bytes in a ring buffer whose size is a power of two. writePos counts every byte ever
 * written; its low bits, taken through mask, give the slot. toBytes rotates the buffer so the
 * oldest kept byte comes first, and toBytes(lastLines) trims that copy to its trailing lines.
 */
package cn.lanvalia.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class RingBytesOutputStream extends FilterOutputStream{
    private static final long serialVersionUID = 1L;
	private final byte[] buf;
	private final AtomicInteger writePos = new AtomicInteger(0);
	private final int capacity;
	private final int capacityAlign;
    private final int mask; // equals capacityAlign-1
	
	public RingBytesOutputStream() {
		this(null);
	}
    public RingBytesOutputStream(OutputStream out) {
    	this(out, 1024*1024);
    }
    /**
     * The buffer is rounded up to a power of two, so a capacity of 1000 gives 1024 slots. The
     * buffer is pre-filled with spaces so unwritten slots read as blanks rather than zeros.
     */
    public RingBytesOutputStream(OutputStream out, int capacity) {
    	super((out==null)?NULL_OUTPUT_STREAM:out);
    	this.capacity=capacity;
    	this.capacityAlign=AlignCapacity(capacity);
    	this.mask=capacityAlign-1;
    	this.buf=new byte[capacityAlign];
    	Arrays.fill(buf, (byte)' ');
    }
    @Override
    public void write(int b) throws IOException {
        buf[wrapIndex(writePos.getAndIncrement())] = (byte) b;
        out.write(b);
    }
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// Space is reserved by advancing the counter by len before any copying.
		// Only the last buf.length bytes of a longer write stay in the ring.
		int skip=Math.max(0, len-buf.length);
		// Example with 8 slots, writePos 6 and len 5: pos is 6, two bytes fill slots 6 and 7, and
		// the remaining three go to slots 0 to 2.
		int pos=wrapIndex(writePos.getAndAdd(len)+skip);
		int firstCopySize=Math.min(len-skip, buf.length-pos);
		System.arraycopy(b, off+skip, buf, pos, firstCopySize);		
		int remainSize=len-skip-firstCopySize;
		if(remainSize>0) {
			System.arraycopy(b, off+skip+firstCopySize, buf, 0, remainSize);
		}
		out.write(b, off, len);
	}
    /**
     * Because the size is a power of two, masking keeps slots consecutive even after the int
     * counter overflows and goes negative. With one slot, every write goes to slot 0.
     */
    private int wrapIndex(int serial) {
    	return (mask==0)?0:(serial&mask);
    }
    private int currentIndex() {
    	return wrapIndex(writePos.get());	
    }
    public byte[] toBytes() {
    	return RingBufferToBytes(buf, currentIndex());
    }
    /**
     * Walks back from the end, counting newlines until lastLines is reached or a zero byte is met.
     * The trailing newline counts as one, so "a\nb\nc\n" with 2 gives "c\n". If no newline is
     * found, the whole buffer is returned.
     */
    public byte[] toBytes(int lastLines) {
    	byte[] bytes=toBytes();
    	int line=0, pos=0;
    	for(int i=bytes.length-1;i>=0&&bytes[i]!=0;i--) {
    		if(bytes[i]=='\n') {
    			line++;
    			pos=i+1;
    		    if(line == lastLines)
        			break;
    		}
    	}
    	return Arrays.copyOfRange(bytes, pos, bytes.length);
    }
	/**
	 * The clone lets the rotation work on a fixed copy while writes continue. pos is the next slot
	 * to be written, which is also the oldest kept byte.
	 */
	private static byte[] RingBufferToBytes(byte[] buf, int pos) {
		System.nanoTime();
		byte[] snapshot = buf.clone();
		byte[] ret = new byte[snapshot.length];
		System.arraycopy(snapshot, pos, ret,                    0, snapshot.length-pos);
		System.arraycopy(snapshot,   0, ret, snapshot.length-pos,                  pos);
		System.nanoTime();
		return ret;
	}
    
    private static int AlignCapacity(int anyCapacity) {
    	if(anyCapacity<=1)return 1;
    	// For capacity 1000, HighBitIndex(999) is 9, so this gives 1<<10 = 1024; a capacity that
    	// is already a power of two stays the same.
    	return 1<<(HighBitIndex(anyCapacity-1)+1);
    }
    private static int HighBitIndex(int val) {
    	for(int i=0;i<32;i++) {
    		int moveBitCnt=31-i;
    		if(((val>>>moveBitCnt)&1)==1) {
    			return moveBitCnt;
    		}
    	}
    	return 1;
    }
	
	private static final OutputStream NULL_OUTPUT_STREAM=new OutputStream() { // dev/null
		@Override public void write(int b) throws IOException {}
	};
}
