package cn.lanvalia.util.function;

import cn.lanvalia.util.LanvaliaUtil;

@FunctionalInterface
public interface ExceptionFunction<T, R> {
	public R apply(T t) throws Exception;
	/**
	 * Runs apply, rethrowing a checked exception as unchecked.
	 */
	default R applyWithThrowAny(T t) {
		return LanvaliaUtil.CallWithThrowAny(() -> apply(t));
	}
}
