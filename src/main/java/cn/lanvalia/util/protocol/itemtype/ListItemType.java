/*
 * Describes a variable-length list of items that share one sub-type, with a List<Item> as its
 * value. Every load reads a count and then that many elements. The binary form uses headSize bytes
 * for the count, the text form an int token, and the flat form a Number. toBytes and toFlatObject
 * write the count before the elements, so the two sides agree on layout. of() builds the type,
 * wrapping several sub-types into one struct so each element is a whole record. For database
 * binding the whole list becomes a single string parameter.
 */
package cn.lanvalia.util.protocol.itemtype;

import cn.lanvalia.util.bytes.BytesBuilder;
import cn.lanvalia.util.bytes.BytesLoader;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.stream.Collectors;

public class ListItemType extends ItemType<ListItemType> {

    private static final long serialVersionUID = 1L;

    protected ItemType subItemType;

    public ItemType subItemType() {
        return subItemType;
    }

    /**
     * Width in bytes of the binary count prefix, used by both loadInt and addNum. Reading and
     * writing must use the same value.
     */
    int headSize = 1;

    final static List INIT_VAL = Collections.emptyList();

    /**
     * Element type that of() uses when several sub-types make up one element.
     */
    private static class ItemTypeStructOfList extends ItemTypeStruct {

        public ItemTypeStructOfList(String name, ItemType... itemTypes) {
            super(name, itemTypes);
        }

    }

    /**
     * With two or more sub-types, each element is a struct of them all under the same name, and
     * wrapperByStruct is set. With exactly one, elements are that type directly. Zero throws
     * IllegalArgumentException.
     */
    public static ListItemType of(String name, ItemType... subItemTypes) {
        int size = subItemTypes.length;
        if (size > 1) {
            return new ListItemType(name, new ItemTypeStructOfList(name, subItemTypes)).wrapperByStruct();
        } else if (size == 1) {
            return new ListItemType(name, subItemTypes[0]);
        } else {
            throw new IllegalArgumentException("subItemTypes.size must >=1");
        }
    }
    /**
     * Set by of() only for the multi-type case, or by calling wrapperByStruct().
     */
    boolean wrapperByStruct = false;

    public ListItemType wrapperByStruct() {
        wrapperByStruct = true;
        return this;
    }

    protected ListItemType(String name, ItemType subitemType) {
        super(name);
        this.subItemType = subitemType;
    }

    public ListItemType headSize(int headSize) {
        this.headSize = headSize;
        return this;
    }

    protected List<Item> _newValue() {
        return new ArrayList<>();
    }

    @Override
    public Item create() {
        return _newItem(_newValue());
    }

    @Override
    public Item load(Scanner in) {
        // A count of zero or less gives an empty list, since the loop does not run.
        int size = in.nextInt();
        List<Item> groups = _newValue();
        for (int i = 0; i < size; i++) {
            groups.add(subItemType.load(in));
        }
        return _newItem(groups);
    }

    @Override
    public Item load(BytesLoader in) {
        int len = in.loadInt(headSize);
        List<Item> groups = _newValue();
        for (int i = 0; i < len; i++) {
            groups.add(subItemType.load(in));
        }
        return _newItem(groups);
    }

    @Override
    public Item load(Iterator<Object> in) {
        int len = ((Number) in.next()).intValue();
        List<Item> groups = _newValue();
        for (int i = 0; i < len; i++) {
            Item subItem = subItemType.load(in);
            groups.add(subItem);
        }

        return _newItem(groups);
    }

    /**
     * Reads a single element with no count before it.
     */
    public Item LoadOne(Iterator<Object> in) {
        return subItemType.load(in);
    }

    @Override
    public void toBytes(Object itemValue, BytesBuilder build) {
        // A value that is not a List writes nothing, not even the count.
        if (itemValue instanceof List) {
            List<Item> groups = (List) itemValue;
            int len = groups.size();
            build.addNum(headSize, len);
            for (Item item : groups) {
                item.toBytes(build);
            }
        }
    }

    @Override
    public void toFlatObject(Object itemValue, IteratorBuilder<Object> build) {
        List<Item> subitems = (List) itemValue;
        // The count goes first, where load(Iterator) reads it back before the elements.
        build.add(subitems.size());
        subitems.forEach(subitem -> subitem.toFlatObject(build));
    }

    @Override
    protected Class insideValueClass() {
        return List.class;
    }

    @Override
    public String toString(Object itemValue) {
        if (itemValue != null) {
            List<Item> items = (List<Item>) itemValue;
            return items.stream().map(String::valueOf).collect(Collectors.joining(",", "[", "]"));
        } else {
            return "null";
        }
    }

    @Override
    public int dbParamCount() {
        // Always 1 whatever the element type, matching the single string bound by
        // statementParamImpl and the single CSTR from flatItemTypes.
        return 1;
    }

    @Override
    public int statementParamImpl(Item item, CallableStatement statement, int pos) throws SQLException {
        // The whole list, elements included, is flattened into one string and bound at pos.
        statement.setString(pos++, item.formatFlatObjects());
        return 1;
    }

    @Override
    public List<? extends ItemType> flatItemTypes() {
        return Collections.singletonList(CSTR);
    }

    @Override
    protected List<Item> itemValue(Item item) {
        return (List<Item>) item.getValue();
    }

    @Override
    protected Item getSubitemImpl(Item item, int key) {
        List<Item> list = itemValue(item);
        // An index outside the list throws IndexOutOfBoundsException from List.get.
        Item subItem = list.get(key);
        return subItem;
    }

    @Override
    protected void addSubitemImpl(Item item, Object subitemValue) {
        // Builds a default element from the sub-type, replaces its value, and appends it. This
        // relies on the stored list being mutable, like the ArrayList from _newValue.
        Item newItem = subItemType().create().setValue(subitemValue);
        ((List<Item>) item.getValue()).add(newItem);
    }

}
