/*
 * Sends every written byte to each of the wrapped streams in array order, and passes flush and
 * close on to each of them in the same way.
 */
package cn.lanvalia.util.io;

import java.io.IOException;
import java.io.OutputStream;

public class MultiOutputStream extends OutputStream{
    private static final long serialVersionUID = -1L;
	private final OutputStream[] list;
	public MultiOutputStream(OutputStream... list) {
		this.list=list;
	}
	@Override
	public void write(int b) throws IOException {
		// If one stream throws, the streams after it in the array do not receive this byte.
		for(OutputStream out:list) {
			out.write(b);
		}
	}
	@Override
	public void flush() throws IOException {
		for(OutputStream out:list) {
			out.flush();
		}
	}
	@Override
	public void close() throws IOException {
		for(OutputStream out:list) {
			out.close();
		}
	}
}
