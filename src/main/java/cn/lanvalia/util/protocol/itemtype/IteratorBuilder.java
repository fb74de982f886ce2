package cn.lanvalia.util.protocol.itemtype;

import cn.lanvalia.util.bytes.HexUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Collects values in order, for example the flat form of an Item, and iterates over them.
 */
public class IteratorBuilder<T> implements Iterable<T> {

    private static final long serialVersionUID = 1L;

    private final List<T> list = new ArrayList<>();

    public IteratorBuilder() {
    }

    public IteratorBuilder<T> add(T element) {
        list.add(element);
        return this;
    }

    /**
     * Each element is added on its own, so add(first).add(objects) gives first and then every
     * element of objects.
     */
    @SafeVarargs
    public final IteratorBuilder<T> add(T... elements) {
        for (T element : elements) {
            list.add(element);
        }
        return this;
    }

    @Override
    public Iterator<T> iterator() {
        return list.iterator();
    }

    /**
     * Elements by String.valueOf, so null shows as "null", and a byte[] as its hex: 1, "a", null,
     * {0xDE, 0xAD} with "|" gives "1|a|null|DEAD".
     */
    public String toString(String separator) {
        return list.stream().map(e -> e instanceof byte[] ? HexUtil.BytesToHex((byte[]) e) : String.valueOf(e))
                .collect(Collectors.joining(separator));
    }

}
