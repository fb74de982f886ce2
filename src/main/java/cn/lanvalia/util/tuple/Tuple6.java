/*
 * Holds six values of independent types in final fields that the private constructor sets once.
 * Instances are therefore made only through the package-private of method, which outside code
 * reaches through Tuple.of with six arguments. Each value has a named accessor and an eN alias
 * that return the same field. equals, hashCode and toString all work over the six values in
 * position order.
 */
package cn.lanvalia.util.tuple;

import java.util.Objects;
import java.util.StringJoiner;

public class Tuple6<F, S, T, F4, F5, S6> {

    private static final long serialVersionUID = -7639128005269625458L;

    private final F first;
    private final S second;
    private final T third;
    private final F4 forth;
    private final F5 fifth;
    private final S6 sixth;

    /** 创建一个持有6个值的Tuple。 */
    static <F, S, T, F4, F5, S6> Tuple6<F, S, T, F4, F5, S6> of(final F first, final S second, final T third, F4 forth, F5 five, S6 sixth) {
        return new Tuple6<F, S, T, F4, F5, S6>(first, second, third, forth, five, sixth);
    }

    private Tuple6(final F first, final S second, final T third, F4 forth, F5 five, S6 sixth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.forth = forth;
        this.fifth = five;
        this.sixth = sixth;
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

    /** 返回第六个值。 */
    public S6 sixth() {
        return sixth;
    }

    /** 返回此元组中的元素数 */
    public int size() {
        return 6;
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

    public S6 e6() {
        return sixth;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Using getClass instead of instanceof means only an object of the same runtime class can
        // match. Generic type arguments are erased, so only the stored values decide equality.
        if (o == null || getClass() != o.getClass()) return false;
        Tuple6<?, ?, ?, ?, ?, ?> tuple = (Tuple6<?, ?, ?, ?, ?, ?>) o;
        // Values are compared pairwise by Objects.equals, so a null position matches only a null
        // in the same position. The chain stops at the first mismatch.
        return Objects.equals(e1(), tuple.e1()) && Objects.equals(e2(), tuple.e2()) && Objects.equals(e3(), tuple.e3()) && Objects.equals(e4(), tuple.e4()) && Objects.equals(e5(), tuple.e5()) && Objects.equals(e6(), tuple.e6());
    }

    @Override
    public int hashCode() {
        // Hashes the same six values in the same order that equals compares them, so equal tuples
        // always get equal hashes.
        return Objects.hash(e1(), e2(), e3(), e4(), e5(), e6());
    }

    @Override
    public String toString() {
        // Joins the values with a bare comma, no brackets or spaces, and prints null as "null":
        // Tuple.of(1, "a", null, 2, 3, 4) gives 1,a,null,2,3,4. A value whose text contains a
        // comma cannot be split back out.
        return new StringJoiner(",").add(String.valueOf(first())).add(String.valueOf(second())).add(String.valueOf(third())).add(String.valueOf(forth())).add(String.valueOf(fifth())).add(String.valueOf(sixth())).toString();
    }
}
