/*
 * Wraps a three-argument action that may throw any exception, so it can be chained with andThen or
 * run through LanvaliaUtil's catch-any or throw-any helpers.
 */
package cn.lanvalia.util.function;

import cn.lanvalia.util.LanvaliaUtil;

import java.util.Objects;

@FunctionalInterface
public interface ExceptionTriConsumer<T, U, W> {
	public void accept(T t, U u, W w) throws Exception;
	/**
	 * Runs the action, then returns this same instance so that further calls can be chained onto
	 * it.
	 */
	public default ExceptionTriConsumer<T, U, W> acceptThen(T t, U u, W w) throws Exception {
		accept(t, u, w);
		return this;
	}
	default TriConsumer<T, U, W> toTriConsumerWithCatchAny(){
		return (t,u,w) -> LanvaliaUtil.ExecuteWithCatchAny(()-> accept(t,u,w));
    }
    default void acceptWithCatchAny(T t, U u, W w) {
		LanvaliaUtil.ExecuteWithCatchAny(()-> accept(t,u,w));
	}
	default void acceptWithThrowAny(T t, U u, W w) {
		LanvaliaUtil.ExecuteWithThrowAny(()-> accept(t,u,w));
	}
	/**
	 * The combined action runs this one and then after, with the same arguments; if this one
	 * throws, after does not run.
	 */
	default ExceptionTriConsumer<T, U, W> andThen(ExceptionTriConsumer<? super T, ? super U, ? super W> after) {
		Objects.requireNonNull(after);
		return (l, r, w) -> {
			this.accept(l, r, w);
			after.accept(l, r, w); };
	}	
}
