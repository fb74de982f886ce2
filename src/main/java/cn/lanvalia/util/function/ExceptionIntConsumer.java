/*
 * Consumer of an int whose accept may throw checked exceptions.
 */
package cn.lanvalia.util.function;

@FunctionalInterface
public interface ExceptionIntConsumer {
	public void accept(int value) throws Exception;
}
