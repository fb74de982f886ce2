package cn.lanvalia.util.tuple;

import java.util.Objects;
import java.util.StringJoiner;

/**
 * Holder for nine values. Fields are final and set once, elements are stored as passed, and nulls
 * are accepted.
 */
public class Tuple9<E1, E2, E3, E4, E5, E6, E7, E8, E9> {

    private static final long serialVersionUID = 1L;

    private final E1 first;
    private final E2 second;
    private final E3 third;
    private final E4 forth;
    private final E5 fifth;
    private final E6 sixth;
    private final E7 seventh;
    private final E8 eighth;
    private final E9 ninth;

    /** 创建一个持有9个值的Tuple。 */
    static <E1, E2, E3, E4, E5, E6, E7, E8, E9> Tuple9<E1, E2, E3, E4, E5, E6, E7, E8, E9> of(E1 e1, E2 e2, E3 e3, E4 e4, E5 e5, E6 e6, E7 e7, E8 e8, E9 e9) {
        return new Tuple9<>(e1, e2, e3, e4, e5, e6, e7, e8, e9);
    }

    /**
     * Private constructor and package-private of, so code outside the package gets instances only
     * through Tuple.of with nine arguments.
     */
    private Tuple9(E1 e1, E2 e2, E3 e3, E4 e4, E5 e5, E6 e6, E7 e7, E8 e8, E9 e9) {
        this.first = e1;
        this.second = e2;
        this.third = e3;
        this.forth = e4;
        this.fifth = e5;
        this.sixth = e6;
        this.seventh = e7;
        this.eighth = e8;
        this.ninth = e9;
    }

    /** 返回第一个值。 */
    public E1 first() {
        return first;
    }

    /** 返回第二个值。 */
    public E2 second() {
        return second;
    }

    /** 返回第三个值。 */
    public E3 third() {
        return third;
    }

    /** 返回第四个值。 */
    public E4 forth() {
        return forth;
    }

    /** 返回第五个值。 */
    public E5 fifth() {
        return fifth;
    }

    /** 返回第六个值。 */
    public E6 sixth() {
        return sixth;
    }

    /** 返回第七个值。 */
    public E7 seventh() {
        return seventh;
    }

    /** 返回第八个值。 */
    public E8 eighth() {
        return eighth;
    }

    /** 返回第九个值。 */
    public E9 ninth() {
        return ninth;
    }

    /** 返回此元组中的元素数 */
    public int size() {
        return 9;
    }

    public E1 e1() {
        return first;
    }

    public E2 e2() {
        return second;
    }

    public E3 e3() {
        return third;
    }

    public E4 e4() {
        return forth;
    }

    public E5 e5() {
        return fifth;
    }

    public E6 e6() {
        return sixth;
    }

    public E7 e7() {
        return seventh;
    }

    public E8 e8() {
        return eighth;
    }

    public E9 e9() {
        return ninth;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so tuples of other sizes never compare equal.
        if (o == null || getClass() != o.getClass()) return false;
        Tuple9<?, ?, ?, ?, ?, ?, ?, ?, ?> tuple = (Tuple9<?, ?, ?, ?, ?, ?, ?, ?, ?>) o;
        return Objects.equals(e1(), tuple.e1()) && Objects.equals(e2(), tuple.e2()) && Objects.equals(e3(), tuple.e3()) && Objects.equals(e4(), tuple.e4()) && Objects.equals(e5(), tuple.e5()) && Objects.equals(e6(), tuple.e6()) && Objects.equals(e7(), tuple.e7()) && Objects.equals(e8(), tuple.e8()) && Objects.equals(e9(), tuple.e9());
    }

    @Override
    public int hashCode() {
        return Objects.hash(e1(), e2(), e3(), e4(), e5(), e6(), e7(), e8(), e9());
    }

    @Override
    public String toString() {
        // Joined with commas only, with no brackets or escaping.
        return new StringJoiner(",").add(String.valueOf(first())).add(String.valueOf(second())).add(String.valueOf(third())).add(String.valueOf(forth())).add(String.valueOf(fifth())).add(String.valueOf(sixth())).add(String.valueOf(seventh())).add(String.valueOf(eighth())).add(String.valueOf(ninth())).toString();
    }
}
