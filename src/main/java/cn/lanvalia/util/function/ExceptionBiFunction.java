package cn.lanvalia.util.function;

import cn.lanvalia.util.LanvaliaUtil;

@FunctionalInterface
public interface ExceptionBiFunction<T, U, R> {
	public R apply(T t, U u) throws Exception;
	/**
	 * Runs apply; any failure is printed and null is returned.
	 */
	default R applyWithCatchAny(T t, U u) {
		return LanvaliaUtil.CallWithCatchAny(() -> apply(t, u), null);
	}
}
