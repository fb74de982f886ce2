/*
 * Holds seven values of independent types in final fields set once by the private constructor. The
 * only way to build one is the package-private of method, which Tuple.of calls when given seven
 * arguments. Each position can be read by its named accessor or by the eN alias with the same
 * index. Equality, hashing and the string form all follow position order one to seven.
 */
package cn.lanvalia.util.tuple;

import java.util.Objects;
import java.util.StringJoiner;

public class Tuple7<F, S, T, F4, F5, S6, S7> {

    private static final long serialVersionUID = -7639128000974658161L;

    private final F first;
    private final S second;
    private final T third;
    private final F4 forth;
    private final F5 fifth;
    private final S6 sixth;
    private final S7 seventh;

    /** 创建一个持有7个值的Tuple。 */
    static <F, S, T, F4, F5, S6, S7> Tuple7<F, S, T, F4, F5, S6, S7> of(final F first, final S second, final T third, F4 forth, F5 five, S6 sixth, S7 seventh) {
        // Type arguments are inferred from the seven arguments; null arguments are accepted and
        // stored as is.
        return new Tuple7<>(first, second, third, forth, five, sixth, seventh);
    }

    private Tuple7(final F first, final S second, final T third, F4 forth, F5 five, S6 sixth, S7 seventh) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.forth = forth;
        this.fifth = five;
        this.sixth = sixth;
        this.seventh = seventh;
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

    /** 返回第七个值。 */
    public S7 seventh() {
        return seventh;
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

    public S7 e7() {
        return seventh;
    }

    /** 返回此元组中的元素数 */
    public int size() {
        // A constant 7 for every instance, since the field count is fixed; null values still count
        // as elements.
        return 7;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only an object of exactly this runtime class can be equal. Type arguments are erased and
        // are not compared.
        if (o == null || getClass() != o.getClass()) return false;
        Tuple7<?, ?, ?, ?, ?, ?, ?> tuple = (Tuple7<?, ?, ?, ?, ?, ?, ?>) o;
        // Compares position by position with Objects.equals, so two nulls at the same index count
        // as equal; it returns false at the first differing position.
        return Objects.equals(e1(), tuple.e1()) && Objects.equals(e2(), tuple.e2()) && Objects.equals(e3(), tuple.e3()) && Objects.equals(e4(), tuple.e4()) && Objects.equals(e5(), tuple.e5()) && Objects.equals(e6(), tuple.e6()) && Objects.equals(e7(), tuple.e7());
    }

    @Override
    public int hashCode() {
        // Objects.hash over the values in the same order equals uses, so equal tuples share a
        // hash; swapping two values usually changes it.
        return Objects.hash(e1(), e2(), e3(), e4(), e5(), e6(), e7());
    }

    @Override
    public String toString() {
        // Comma-joined text of each value by String.valueOf: Tuple.of("x", 2, 3.5, null, true,
        // 'c', 7L) gives x,2,3.5,null,true,c,7. There are no delimiters around values, so commas
        // inside a value cannot be told from separators.
        return new StringJoiner(",").add(String.valueOf(first())).add(String.valueOf(second())).add(String.valueOf(third())).add(String.valueOf(forth())).add(String.valueOf(fifth())).add(String.valueOf(sixth())).add(String.valueOf(seventh())).toString();
    }
}
