package cn.lanvalia.util.tuple;

import java.util.Arrays;
import java.util.StringJoiner;

/**
 * Holder for any number of values, for the counts that no fixed-size TupleN covers. The array is
 * copied, so later changes to the caller's array do not show here.
 */
public class TupleArray {

    private static final long serialVersionUID = 1L;

    private final Object[] array;

    /** 创建一个持有任意个值的Tuple。 */
    static TupleArray of(Object... array) {
        return new TupleArray(array);
    }

    private TupleArray(Object[] array) {
        this.array = array.clone();
    }

    /** 返回此元组中的元素数 */
    public int size() {
        return array.length;
    }

    /** 返回第index个值，从0开始。 */
    public Object get(int index) {
        return array[index];
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Arrays.equals(array, ((TupleArray) o).array);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(array);
    }

    @Override
    public String toString() {
        // Joined with commas only, with no brackets or escaping.
        StringJoiner joiner = new StringJoiner(",");
        for (Object e : array) {
            joiner.add(String.valueOf(e));
        }
        return joiner.toString();
    }
}
