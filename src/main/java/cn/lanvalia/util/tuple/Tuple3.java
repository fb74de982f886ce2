package cn.lanvalia.util.tuple;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Holder for three values. Fields are final and set once, elements are stored as passed, and nulls
 * are accepted.
 */
public class Tuple3<F, S, T> {

    private static final long serialVersionUID = 1L;

    private final F first;
    private final S second;
    private final T third;

    /** 创建一个持有3个值的Tuple。 */
    static <F, S, T> Tuple3<F, S, T> of(F first, S second, T third) {
        return new Tuple3<>(first, second, third);
    }

    /**
     * Private constructor and package-private of, so code outside the package gets instances only
     * through Tuple.of with three arguments.
     */
    private Tuple3(F first, S second, T third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /** 返回第一个值。 */
    public F first() {
        return first;
    }

    /** 返回第二个值。 */
    public S second() {
        return second;
    }

    /** 返回第三个值。 */
    public T third() {
        return third;
    }

    /** 返回此元组中的元素数 */
    public int size() {
        return 3;
    }

    public F e1() {
        return first;
    }

    public S e2() {
        return second;
    }

    public T e3() {
        return third;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so tuples of other sizes never compare equal.
        if (o == null || getClass() != o.getClass()) return false;
        Tuple3<?, ?, ?> tuple = (Tuple3<?, ?, ?>) o;
        return Objects.equals(e1(), tuple.e1()) && Objects.equals(e2(), tuple.e2()) && Objects.equals(e3(), tuple.e3());
    }

    @Override
    public int hashCode() {
        return Objects.hash(e1(), e2(), e3());
    }

    @Override
    public String toString() {
        // Joined with commas only, with no brackets or escaping.
        return new StringJoiner(",").add(String.valueOf(first())).add(String.valueOf(second())).add(String.valueOf(third())).toString();
    }
}
