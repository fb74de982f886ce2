/*
 * Describes a record of fixed member types whose value is an Item array with one slot per member,
 * in the order of itemTypes. The three load methods (binary, text tokens and flat objects) read
 * the members one after another in that order. The input must therefore present the fields in that
 * sequence. toBytes and toFlatObject write them back in the same order. Database binding lays the
 * members' parameters out one after another from a starting position, and dbParamCount sums the
 * members' counts to match. Members can be looked up by index or by a case-insensitive name.
 */
package cn.lanvalia.util.protocol.itemtype;

import cn.lanvalia.util.bytes.BytesBuilder;
import cn.lanvalia.util.bytes.BytesLoader;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

/*
 *  数据项集合类型
 */
public class ItemTypeStruct extends ItemType<ItemTypeStruct> {
    private static final long serialVersionUID = 1L;

    /**
     * Member types in wire order. The varargs array is stored without copying, and its length
     * fixes the number of slots in every value.
     */
    public final ItemType[] itemTypes;

    public ItemTypeStruct(String name, ItemType... itemTypes) {
        super(name);
        this.itemTypes = itemTypes;
    }

    /**
     * One empty slot per member; each load or create fills every slot before wrapping the array.
     */
    private Item[] _newValue() {
        return new Item[this.itemTypes.length];
    }

    @Override
    public Item load(BytesLoader in) {
        Item[] item = _newValue();
        for (int i = 0; i < itemTypes.length; i++) {
            // Every member reads from the same loader in turn, so member i starts where member i-1
            // stopped.
            item[i] = itemTypes[i].load(in);
        }
        return _newItem(item);
    }

    @Override
    public Item load(Scanner in) {
        Item[] item = _newValue();
        for (int i = 0; i < itemTypes.length; i++) {
            item[i] = itemTypes[i].load(in);
        }
        return _newItem(item);
    }

    @Override
    public Item load(Iterator<Object> in) {
        Item[] item = _newValue();
        for (int i = 0; i < itemTypes.length; i++) {
            item[i] = itemTypes[i].load(in);
        }
        return _newItem(item);
    }

    @Override
    public void toBytes(Object itemValue, BytesBuilder build) {
        // A value that is not an Item[] writes nothing. The array must have at least
        // itemTypes.length entries.
        if (itemValue instanceof Item[]) {
            Item[] item = (Item[]) itemValue;
            for (int i = 0; i < itemTypes.length; i++) {
                // Each slot is encoded by the struct's member type at that index.
                itemTypes[i].toBytes(item[i], build);
            }
        }
    }

    @Override
    public int statementParamImpl(Item item, CallableStatement statement, int pos) throws SQLException {
        // pos moves forward by the count each sub-item reports. For example, members taking 1, 1
        // and 1 parameters bind positions 3, 4 and 5 when starting at 3, and the method returns 3.
        final int beginPos = pos;
        Object itemValue = item.getValue();
        if (itemValue instanceof Item[]) {
            Item[] structItems = (Item[]) itemValue;
            for (Item subitem : structItems) {
                pos += subitem.statementParam(statement, pos);
            }
        }
        return pos - beginPos;
    }

    @Override
    public void toFlatObject(Object itemValue, IteratorBuilder<Object> build) {
        if (itemValue instanceof Item[]) {
            Item[] structItems = (Item[]) itemValue;
            for (Item subitem : structItems) {
                subitem.toFlatObject(build);
            }
        }
    }

    @Override
    public Item create() {
        // Each slot gets its member type's own default item.
        Item[] item = new Item[this.itemTypes.length];
        for (int i = 0; i < itemTypes.length; i++) {
            item[i] = itemTypes[i].create();
        }
        return _newItem(item);

    }

    @Override
    public String toString(Object itemValue) {
        if (itemValue != null) {
            Item[] objs = (Item[]) itemValue;
            // Formats as a braced, comma-joined list of name:value pairs, for example members id
            // and len give "{id:…,len:…}". A null value prints "null".
            return Arrays.stream(objs).map(i -> i.itemType().name() + ":" + i).collect(Collectors.joining(",", "{", "}"));
        } else {
            return "null";
        }
    }

    @Override
    protected Class insideValueClass() {
        return Item[].class;
    }

    @Override
    public int dbParamCount() {
        // A nested struct adds the sum of its own members, and a list member adds 1, matching what
        // statementParamImpl binds.
        int sum = Arrays.stream(itemTypes).mapToInt(ItemType::dbParamCount).sum();
        return sum;
    }

    @Override
    public List<ItemType> flatItemTypes() {
        // Returns only the direct members, not their nested types, in a new list the caller may
        // modify.
        List<ItemType> ret = new ArrayList<>(Arrays.asList(itemTypes));
        return ret;
    }

    public ItemType get(int index) {
        return itemTypes[index];
    }

    /**
     * Names match ignoring case, and the first match wins when names repeat. An unknown name
     * throws IllegalArgumentException.
     */
    public ItemType get(String subItemTypeName) {
        for (ItemType type : itemTypes) {
            if (type.name().equalsIgnoreCase(subItemTypeName)) {
                return type;
            }
        }
        throw new IllegalArgumentException("No exist: " + subItemTypeName);
    }

    @Override
    protected Item[] itemValue(Item item) {
        return (Item[]) item.getValue();
    }

    @Override
    protected Item getSubitemImpl(Item item, int key) {
        // An index outside 0 to itemTypes.length-1 throws ArrayIndexOutOfBoundsException.
        Item[] itemValue = itemValue(item);
        return itemValue[key];
    }

    /**
     * A list whose length is the sum of two leading counts, for example counts 2 and 3 give 5
     * elements. In binary form each count is one unsigned byte, so each ranges from 0 to 255.
     */
    private static class ListTypeOfTable4 extends ListItemType {

        public ListTypeOfTable4(String name, ItemType subItemType) {
            super(name, subItemType);
        }

        @Override
        public Item load(Scanner in) {
            int vsize = in.nextInt();
            int asize = in.nextInt();
            int size = vsize + asize;
            List<Item> groups = _newValue();
            for (int i = 0; i < size; i++) {
                groups.add(subItemType.load(in));
            }
            return _newItem(groups);
        }

        @Override
        public Item load(BytesLoader in) {
            int vsize = in.loadUnsignedByte();
            int asize = in.loadUnsignedByte();
            int len = vsize + asize;
            List<Item> groups = _newValue();
            for (int i = 0; i < len; i++) {
                groups.add(subItemType.load(in));
            }
            return _newItem(groups);
        }

        @Override
        public Item load(Iterator<Object> in) {
            int vsize = ((Number) in.next()).intValue();
            int asize = ((Number) in.next()).intValue();
            int len = vsize + asize;
            List<Item> groups = _newValue();
            for (int i = 0; i < len; i++) {
                Item subItem = subItemType.load(in);
                groups.add(subItem);
            }
            return _newItem(groups);
        }

        @Override
        public void toBytes(Object itemValue, BytesBuilder build) {
        }

    }

    @Override
    protected void addSubitemImpl(Item item, Object subitemValue) {
        // Adding is rejected because the member count is fixed by itemTypes.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
