/*
 * Mutable box for any Number that itself acts as a Number, forwarding each value conversion to the
 * held object; equality and hashing follow the held value.
 */
package cn.lanvalia.util.collection;

import java.util.Objects;

/**
 * 支持不同类型的Number
 */
public class NumberHolder<T extends Number> extends Number {
	private static final long serialVersionUID = 1L;

	public T obj;

	public static <M extends Number> NumberHolder<M> of() {
		return new NumberHolder<M>();
	}

	public static <M extends Number> NumberHolder<M> of(M obj) {
		NumberHolder<M> ins = of();
		return ins.set(obj);
	}

	public T get() {
		return obj;
	}

	/**
	 * 返回this, 支持链式调用
	 */
	public NumberHolder<T> set(T obj) {
		this.obj = obj;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// A subclass never equals a plain NumberHolder; held values compare with Objects.equals,
		// so holders of Integer 1 and Long 1 differ.
		if (o == null || getClass() != o.getClass())
			return false;
		else {
			NumberHolder<?> h = (NumberHolder<?>) o;
			return Objects.equals(get(), h.get());
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(get());
	}

	@Override
	public String toString() {
		return obj == null ? null : obj.toString();
	}

	@Override
	public int intValue() {
		// With nothing held, this and the other conversions throw NullPointerException, while
		// toString returns null.
		return obj.intValue();
	}

	@Override
	public long longValue() {
		return obj.longValue();
	}

	@Override
	public float floatValue() {
		return obj.floatValue();
	}

	@Override
	public double doubleValue() {
		return obj.doubleValue();
	}
}
