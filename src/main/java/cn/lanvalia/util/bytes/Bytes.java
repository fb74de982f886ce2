package cn.lanvalia.util.bytes;

/**
 * Shared byte array constants.
 */
public class Bytes {
	private static final long serialVersionUID = 1L;

	/**
	 * Zero length, so sharing it is safe.
	 */
	public static final byte[] EMPTY_BYTES = new byte[0];

	private Bytes() {}
}
