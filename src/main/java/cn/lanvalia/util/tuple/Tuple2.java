package cn.lanvalia.util.tuple;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Holder for two values. Fields are final and set once, elements are stored as passed, and nulls
 * are accepted.
 */
public class Tuple2<F, S> {

    private static final long serialVersionUID = 1L;

    private final F first;
    private final S second;

    /** 创建一个持有2个值的Tuple。 */
    static <F, S> Tuple2<F, S> of(F first, S second) {
        return new Tuple2<>(first, second);
    }

    /**
     * Private constructor and package-private of, so code outside the package gets instances only
     * through Tuple.of with two arguments.
     */
    private Tuple2(F first, S second) {
        this.first = first;
        this.second = second;
    }

    /** 返回第一个值。 */
    public F first() {
        return first;
    }

    /** 返回第二个值。 */
    public S second() {
        return second;
    }

    /** 返回此元组中的元素数 */
    public int size() {
        return 2;
    }

    public F e1() {
        return first;
    }

    public S e2() {
        return second;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so tuples of other sizes never compare equal.
        if (o == null || getClass() != o.getClass()) return false;
        Tuple2<?, ?> tuple = (Tuple2<?, ?>) o;
        return Objects.equals(e1(), tuple.e1()) && Objects.equals(e2(), tuple.e2());
    }

    @Override
    public int hashCode() {
        return Objects.hash(e1(), e2());
    }

    @Override
    public String toString() {
        // Joined with commas only, with no brackets or escaping.
        return new StringJoiner(",").add(String.valueOf(first())).add(String.valueOf(second())).toString();
    }
}
