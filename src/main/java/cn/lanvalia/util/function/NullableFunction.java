/*
 * Function wrapper that short-circuits on null: any step that receives or yields null makes the
 * whole chain return null without calling the later steps. The inherited compose and andThen are
 * rerouted to before and then, so chaining through the standard Function API keeps that rule. For
 * example, of(String::trim).apply(null) gives null instead of throwing.
 */
package cn.lanvalia.util.function;

import java.util.Objects;
import java.util.function.Function;

public interface NullableFunction<T, R> extends Function<T, R> { 

	public static <T,R> NullableFunction<T,R> of(Function<T,R> map){
		// The identity head only supplies a NullableFunction to call then on, so that map is
		// guarded against null input.
		NullableFunction<T,T> headMapper = (t) -> t;
		return headMapper.then(map);
	}

	public default <V> NullableFunction<T, V> then(Function<? super R, ? extends V> after){
        Objects.requireNonNull(after);
		return (T t) ->{
			if(t==null)return null;
			R r=apply(t);
			if(r==null)return null;
			return after.apply(r);
		};
	}
    
	public default <V> NullableFunction<V, R> before(Function<? super V, ? extends T> before) {
        Objects.requireNonNull(before);
		return (V v) -> {
			if(v==null)return null;
			T t = before.apply(v);
			if(t==null)return null;
			return apply(t);
		};
	}
	
	/**
	 * Substitutes defaultVal for both a null input and a null result, so apply(null, "x") gives
	 * "x".
	 */
	public default R apply(T t, R defaultVal) {
		if(t==null)return defaultVal;
		R ret=apply(t);
		if(ret==null)return defaultVal;
		return ret;
	}
	
	@Override  @Deprecated
	public default <V> NullableFunction<V, R> compose(Function<? super V, ? extends T> before) {
		return before(before);
	}
	
	@Override  @Deprecated
	public default <V> NullableFunction<T, V> andThen(Function<? super R, ? extends V> after) {
		return then(after);
	}
}
