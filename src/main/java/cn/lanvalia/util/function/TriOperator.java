/*
 * A three-argument function whose arguments and result share one type.
 */
package cn.lanvalia.util.function;

@FunctionalInterface
public interface TriOperator<T> extends TriFunction<T, T, T, T> {
}
