/*
 * Static factory for tuples: each fixed-arity of overload passes its arguments unchanged and in
 * order to the package-private of method of the matching Tuple2 to Tuple9 type. This lets code
 * outside the package create tuples without seeing their constructors or static factories.
 */
package cn.lanvalia.util.tuple;

/**
 * 值的元组。这是一个静态工厂，提供了几种Tuple类型对象的快捷创建方式。
 *
 */
public class Tuple {

    private static final long serialVersionUID = 348632769058279336L;

    public static <F, S> Tuple2<F, S> of(F first, S second) {
        return Tuple2.of(first, second);
    }

    public static <F, S, T> Tuple3<F, S, T> of(F first, S second, T third) {
        return Tuple3.of(first, second, third);
    }

    public static <F, S, T, F4> Tuple4<F, S, T, F4> of(F first, S second, T third, F4 forth) {
        return Tuple4.of(first, second, third, forth);
    }

    public static <F, S, T, F4, F5> Tuple5<F, S, T, F4, F5> of(F first, S second, T third, F4 forth, F5 five) {
        return Tuple5.of(first, second, third, forth, five);
    }

    public static <F, S, T, F4, F5, S6> Tuple6<F, S, T, F4, F5, S6> of(F first, S second, T third, F4 forth, F5 five, S6 sixth) {
        return Tuple6.of(first, second, third, forth, five, sixth);
    }

    public static <F, S, T, F4, F5, S6, S7> Tuple7<F, S, T, F4, F5, S6, S7> of(F first, S second, T third, F4 forth, F5 five, S6 sixth, S7 seventh) {
        return Tuple7.of(first, second, third, forth, five, sixth, seventh);
    }

    public static <E1, E2, E3, E4, E5, E6, E7, E8> Tuple8<E1, E2, E3, E4, E5, E6, E7, E8> of(E1 e1, E2 e2, E3 e3, E4 e4, E5 e5, E6 e6, E7 e7, E8 e8) {
        return Tuple8.of(e1, e2, e3, e4, e5, e6, e7, e8);
    }

    public static <E1, E2, E3, E4, E5, E6, E7, E8, E9> Tuple9<E1, E2, E3, E4, E5, E6, E7, E8, E9> of(E1 e1, E2 e2, E3 e3, E4 e4, E5 e5, E6 e6, E7 e7, E8 e8, E9 e9) {
        return Tuple9.of(e1, e2, e3, e4, e5, e6, e7, e8, e9);
    }

    /**
     * Java tries fixed-arity overloads before varargs ones, so calls with two to nine arguments
     * bind to the typed overloads above. This one is chosen only for zero, one, or ten or more
     * arguments, or for a single Object[] passed as the array itself.
     */
    public static TupleArray of(Object... array) {
        return TupleArray.of(array);
    }

    // 此实用程序类不可实例化。
    private Tuple() {
        // 实用程序类
    }

}
