/*
 * Function of three arguments, the three-value form of BiFunction.
 */
package cn.lanvalia.util.function;

@FunctionalInterface
public interface TriFunction<T, U, W, R> {
	public R apply(T t, U u, W w);
}
