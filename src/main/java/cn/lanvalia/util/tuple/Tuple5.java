package cn.lanvalia.util.tuple;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Holder for five values. Fields are final and set once, elements are stored as passed, and nulls
 * are accepted.
 */
public class Tuple5<F, S, T, F4, F5> {

    private static final long serialVersionUID = 1L;

    private final F first;
    private final S second;
    private final T third;
    private final F4 forth;
    private final F5 fifth;

    /** 创建一个持有5个值的Tuple。 */
    static <F, S, T, F4, F5> Tuple5<F, S, T, F4, F5> of(F first, S second, T third, F4 forth, F5 five) {
        return new Tuple5<>(first, second, third, forth, five);
    }

    /**
     * Private constructor and package-private of, so code outside the package gets instances only
     * through Tuple.of with five arguments.
     */
    private Tuple5(F first, S second, T third, F4 forth, F5 five) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.forth = forth;
        this.fifth = five;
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

    /** 返回第五个值。 */
    public F5 fifth() {
        return fifth;
    }

    /** 返回此元组中的元素数 */
    public int size() {
        return 5;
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

    public F5 e5() {
        return fifth;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so tuples of other sizes never compare equal.
        if (o == null || getClass() != o.getClass()) return false;
        Tuple5<?, ?, ?, ?, ?> tuple = (Tuple5<?, ?, ?, ?, ?>) o;
        return Objects.equals(e1(), tuple.e1()) && Objects.equals(e2(), tuple.e2()) && Objects.equals(e3(), tuple.e3()) && Objects.equals(e4(), tuple.e4()) && Objects.equals(e5(), tuple.e5());
    }

    @Override
    public int hashCode() {
        return Objects.hash(e1(), e2(), e3(), e4(), e5());
    }

    @Override
    public String toString() {
        // Joined with commas only, with no brackets or escaping.
        return new StringJoiner(",").add(String.valueOf(first())).add(String.valueOf(second())).add(String.valueOf(third())).add(String.valueOf(forth())).add(String.valueOf(fifth())).toString();
    }
}
