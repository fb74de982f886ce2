/*
 * Two-argument consumer whose accept may throw any checked exception.
 */
package cn.lanvalia.util.function;

@FunctionalInterface
public interface ExceptionBiConsumer<T, U> {
	public void accept(T t, U u) throws Exception;
}
