/*
 * Turns a series of absolute readings into the difference from the previous reading, starting from
 * initVal. For example, of(100) then 130 gives 30, then 125 gives -5.
 */
package cn.lanvalia.util;

import java.util.function.LongUnaryOperator;

/**
 * 将一组绝对值转换为增量
 */
public class ToIncrement implements LongUnaryOperator {

	private static final long serialVersionUID = 2853218721176918863L;

	public static ToIncrement of(long initVal) {
		return new ToIncrement(initVal);
	}

	public static ToIncrement of() {
		return new ToIncrement(0);
	}

	long previousAbsoluteVal = 0;
	long initVal;

	private ToIncrement(long initVal) {
		this.initVal = initVal;
		this.previousAbsoluteVal = initVal;
	}

	@Override
	public long applyAsLong(long absoluteVal) {
		// The subtraction wraps on long overflow rather than failing.
		long increment = absoluteVal - this.previousAbsoluteVal;
		this.previousAbsoluteVal = absoluteVal;
		return increment;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "_" + previousAbsoluteVal + "";
	}

}
