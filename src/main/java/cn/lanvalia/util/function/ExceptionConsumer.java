/*
 * One-argument consumer whose accept may throw any checked exception.
 */
package cn.lanvalia.util.function;

@FunctionalInterface
public interface ExceptionConsumer<T> {
	public void accept(T t) throws Exception;
}
