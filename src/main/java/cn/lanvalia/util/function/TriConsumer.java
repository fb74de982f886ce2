/*
 * Consumer of three arguments, the three-value form of BiConsumer.
 */
package cn.lanvalia.util.function;

@FunctionalInterface
public interface TriConsumer<T, U, W> {
	public void accept(T t, U u, W w);
}
