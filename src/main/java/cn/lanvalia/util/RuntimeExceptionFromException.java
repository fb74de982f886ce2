/*
 * Carries a checked exception through code that only allows unchecked ones: of wraps it, and
 * toOriginal unwraps the cause.
 */
package cn.lanvalia.util;

/**
 * Unchecked carrier of a checked exception, which stays reachable as the cause.
 */
public class RuntimeExceptionFromException extends RuntimeException {

	private static final long serialVersionUID = -2310460471502473018L;

	/**
	 * For a checked e or a plain RuntimeException, toOriginal(of(e)) returns e itself.
	 */
	public static RuntimeException of(Exception e) {
		if (e instanceof RuntimeException) {
			return (RuntimeException) e;
		}
		return new RuntimeExceptionFromException(e);
	}

	public static Exception toOriginal(RuntimeException e) {
		if (e instanceof RuntimeExceptionFromException) {
			return (Exception) e.getCause();
		}
		return e;
	}

	private RuntimeExceptionFromException(Exception e) {
		super(e);
	}
}
