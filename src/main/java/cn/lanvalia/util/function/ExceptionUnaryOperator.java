/*
 * An ExceptionFunction whose input and output share a type.
 */
package cn.lanvalia.util.function;

@FunctionalInterface
public interface ExceptionUnaryOperator<T> extends ExceptionFunction<T,T> {
	public static <T> ExceptionUnaryOperator<T> identity(){
		return (t)->t;
	}
}
