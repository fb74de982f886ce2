/*
 * Supplier whose get may throw any checked exception.
 */
package cn.lanvalia.util.function;

@FunctionalInterface
public interface ExceptionSupplier<T> {
	public T get() throws Exception;
}
