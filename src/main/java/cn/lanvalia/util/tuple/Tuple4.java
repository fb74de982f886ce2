package cn.lanvalia.util.tuple;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Holder for four values. Fields are final and set once, elements are stored as passed, and nulls
 * are accepted.
 */
public class Tuple4<F, S, T, F4> {

    private static final long serialVersionUID = 1L;

    private final F first;
    private final S second;
    private final T third;
    private final F4 forth;

    /** 创建一个持有4个值的Tuple。 */
    static <F, S, T, F4> Tuple4<F, S, T, F4> of(F first, S second, T third, F4 forth) {
        return new Tuple4<>(first, second, third, forth);
    }

    /**
     * Private constructor and package-private of, so code outside the package gets instances only
     * through Tuple.of with four arguments.
     */
    private Tuple4(F first, S second, T third, F4 forth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.forth = forth;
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

    /** 返回第四个值。 */
    public F4 forth() {
        return forth;
    }

    /** 返回此元组中的元素数 */
    public int size() {
        return 4;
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

    public F4 e4() {
        return forth;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so tuples of other sizes never compare equal.
        if (o == null || getClass() != o.getClass()) return false;
        Tuple4<?, ?, ?, ?> tuple = (Tuple4<?, ?, ?, ?>) o;
        return Objects.equals(e1(), tuple.e1()) && Objects.equals(e2(), tuple.e2()) && Objects.equals(e3(), tuple.e3()) && Objects.equals(e4(), tuple.e4());
    }

    @Override
    public int hashCode() {
        return Objects.hash(e1(), e2(), e3(), e4());
    }

    @Override
    public String toString() {
        // Joined with commas only, with no brackets or escaping.
        return new StringJoiner(",").add(String.valueOf(first())).add(String.valueOf(second())).add(String.valueOf(third())).add(String.valueOf(forth())).toString();
    }
}
