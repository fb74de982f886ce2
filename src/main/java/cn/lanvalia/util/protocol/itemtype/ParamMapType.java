/*
 * Encodes and decodes a map of parameters whose long keys each select a registered ItemType for
 * their value. Keys are registered once through add. The three load methods then read an optional
 * count followed by key/value pairs from a Scanner, an object iterator or a BytesLoader, and
 * toBytes writes the byte form back. Values are held in a TreeMap, so byte output walks keys in
 * ascending order, and toFlatObject sorts them explicitly. For a database the whole map goes into
 * one string parameter built from its flat objects.
 */
package cn.lanvalia.util.protocol.itemtype;

import cn.lanvalia.util.bytes.BytesBuilder;
import cn.lanvalia.util.bytes.BytesLoader;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * <pre>
 *
 * 一个参数Map.
 *
 * 默认的Map最前是一个字节的数字表示有多少项，
 * <p>
 * 内部会根据Id确定参数的类型
 *
 * </pre>
 *
 */
public class ParamMapType extends ItemType<ParamMapType> {

    private static final long serialVersionUID = 1L;
    /**
     * Registered value types by key; add fills it, and the loads, toBytes and getSubitemImpl look
     * values up here.
     */
    protected final Map<Long, ItemType> paramTypeMap = new TreeMap();

    public Map<Long, String> toNameMap() {
        return this.paramTypeMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().name()));
    }

    int headerBytes = 1;

    /**
     *
     * 头部的表示参数数量的预留字节，默认为1，值为0的时候表示0个或多个<br>
     *
     * @param headerSize
     * @return ParamMapType自己
     */
    public ParamMapType headerSize(int headerSize) {
        this.headerBytes = headerSize;
        return this;
    }

    /**
     * Width in bytes of each key in the byte form, set by the constructor.
     */
    int KeyBytes = 1;

    static final Map<Long, Item> INIT_VAL = Collections.EMPTY_MAP;

    /**
     * @param keyBytes 参数key的字节数
     */
    public ParamMapType(int keyBytes, String name) {
        super(name);
        this.KeyBytes = keyBytes;
    }

    /**
     *
     * 增加一组参数<br>
     * 一般的ParamMapType的内容都需要调用这个方法来添加
     *
     * @param key 参数的key
     * @param itemType 参数的类型
     * @return ParamMapType自己
     */
    public ParamMapType add(long key, ItemType itemType) {
        // A repeated key throws and keeps the type registered first.
        ItemType old = this.paramTypeMap.putIfAbsent(key, itemType);
        if (old != null) {
            throw new IllegalArgumentException("ParamMapType.key " + key + " has repeated:");
        }
        return this;
    }

    @Override
    public Item create() {
        Map<Long, Item> params = new TreeMap<>();
        return _newItem(params);
    }

    ItemType paramType(long key) {
        return this.paramTypeMap.get(key);
    }

    private Map<Long, Item> _newValue() {
        return new TreeMap<>();
    }

    @Override
    public Item load(Scanner in) {
        // For Scanner input, headerBytes only decides whether a count is present; the count itself
        // is one nextInt whatever its byte width. With 0 the limit becomes Integer.MAX_VALUE and
        // the loop stops on hasNext instead.
        int paramsSize = this.headerBytes == 0 ? Integer.MAX_VALUE : in.nextInt();
        Map<Long, Item> params = _newValue();
        for (int i = 0; (this.headerBytes > 0 && i < paramsSize)//
                || (this.headerBytes == 0 && in.hasNext()); i++) {
            long key = in.nextLong();
            ItemType paramType = paramTypeMap.get(key);
            // Text and object input carry no length that would let an unknown value be skipped, so
            // an unregistered key aborts the load.
            if (paramType == null) {
                throw new IllegalArgumentException("Unknown Map.Key:" + key);
            }
            Item paramItem = paramType.load(in);
            params.put(key, paramItem);
        }
        return _newItem(params);
    }

    @Override
    public Item load(Iterator<Object> in) {
        // Each count and key element must be a Number; a count of 3 reads three keys, each
        // followed by whatever its value type consumes.
        int paramsSize = this.headerBytes == 0 ? Integer.MAX_VALUE : ((Number) in.next()).intValue();
        Map<Long, Item> params = _newValue();
        for (int i = 0; (this.headerBytes > 0 && i < paramsSize)//
                || (this.headerBytes == 0 && in.hasNext()); i++) {
            long key = ((Number) in.next()).longValue();
            ItemType paramType = paramTypeMap.get(key);
            if (paramType == null) {
                throw new IllegalArgumentException("Unknown Map.Key:" + key);
            }
            Item paramItem = paramType.load(in);
            params.put(key, paramItem);
        }
        return _newItem(params);
    }

    @Override
    public Item load(BytesLoader in) {
        // The count is read with headerBytes bytes, as toBytes writes it.
        int paramsSize = this.headerBytes == 0 ? Integer.MAX_VALUE : in.loadInt(this.headerBytes);
        Map<Long, Item> params = _newValue();
        //头部为0时一直读到结尾
        for (int i = 0; (this.headerBytes > 0 && i < paramsSize)//
                || (this.headerBytes == 0 && in.remainBytesCount() > 0); i++) {
            long key = in.loadLong(this.KeyBytes);
            // Each value is decoded from a separate loader taken from in, matching toBytes, which
            // writes each value as a one-byte length followed by its bytes.
            BytesLoader valueReader = in.loadBytesLoader(-1);
            //未知的key按原始字节处理
            ItemType paramType = paramTypeMap.get(key);
            if (paramType == null) {
                // An unknown key keeps its value as raw bytes sized to what that loader holds,
                // named for example unknownKey7 for key 7.
                paramType = BYTES(valueReader.remainBytesCount(), "unknownKey" + key);
            }
            Item paramItem = paramType.load(valueReader);
            params.put(key, paramItem);
        }

        return _newItem(params);
    }

    @Override
    public void toBytes(Object itemValue, BytesBuilder build) {
        // A value that is not a Map writes nothing at all, not even the count.
        if (itemValue instanceof Map) {
            Map<Long, Item> params = (Map<Long, Item>) itemValue;
            int itemSize = params.size();
            // Example with headerBytes 1, KeyBytes 1 and one entry with key 5 whose value encodes
            // to 2 bytes: count byte 1, key byte 5, length byte 2, then the 2 value bytes.
            build.addNum(this.headerBytes, itemSize);
            params.forEach((k, v) -> {
                build.addNum(this.KeyBytes, k);
                BytesBuilder valBuild = BytesBuilder.of();
                ItemType valType = paramType(k);
                if (valType == null) {
                    // Unregistered keys, such as those the byte load keeps, are written back as
                    // remaining bytes.
                    valType = REMAIN_BYTES("unknownKey" + k);
                }
                valType.toBytes(v, valBuild);
                byte[] valBytes = valBuild.toBytes();
                build.addByte(valBytes.length);
                build.addBytes(valBytes);
            });
        }
    }

    @Override
    public void toFlatObject(Object itemValue, IteratorBuilder<Object> build) {
        Map<Long, Item> map = (Map<Long, Item>) itemValue;
        // The flat form is the entry count then, by ascending key, each key followed by the
        // value's own flat objects, added to the builder that add returns.
        build.add(map.size());
        map.entrySet().stream().sorted(Map.Entry.comparingByKey())//
                .forEach(e -> e.getValue().toFlatObject(build.add(e.getKey())));
    }

    @Override
    protected Class insideValueClass() {
        return Map.class;
    }

    /**
     *
     * 根据key找参数的名字(提高可读性用)
     *
     * @param key 参数key
     * @return 参数名字
     */
    public String keyName(long key) {
        // Example: key 26 gives hex 1a, so a registered type named speed yields speed(0x1a) and an
        // unknown key yields key_0x1a.
        String hex = Long.toHexString(key);
        ItemType paramType = paramTypeMap.get(key);
        return paramType != null ? (paramType.name() + "(0x" + hex + ")") : "key_0x" + hex;
    }

    @Override
    public String toString(Object itemValue) {
        if (itemValue != null) {
            Map<Long, Item> params = (Map<Long, Item>) itemValue;
            return params.entrySet().stream()//
                    .map(e -> keyName(e.getKey()) + ":" + e.getValue())//
                    .collect(Collectors.joining(",", "{", "}"));
        }
        return "null";
    }

    @Override
    public int dbParamCount() {
        return 1;
    }

    @Override
    public int statementParamImpl(Item item, CallableStatement statement, int pos) throws SQLException {
        // The whole map goes into one string parameter at pos; the returned 1 is the number of
        // positions used, matching dbParamCount.
        statement.setString(pos++, item.formatFlatObjects());
        return 1;
    }

    @Override
    public List<? extends ItemType> flatItemTypes() {
        // One flat string column, matching the single parameter written by statementParamImpl.
        return Collections.singletonList(
                STR(0, "键值列表")
        );
    }

    @Override
    protected Item getSubitemImpl(Item item, int key) {
        Map<Long, Item> params = (Map<Long, Item>) item.getValue();
        // The int key widens to long. A missing entry is created from its registered type, or as
        // remaining bytes if unregistered, and stored in the item's map so later calls return the
        // same sub-item.
        Item subItem = params.computeIfAbsent((long) key//
                , k -> paramTypeMap
                        .getOrDefault(k, REMAIN_BYTES("未知参数")).create());
        return subItem;
    }

    @Override
    protected void addSubitemImpl(Item item, Object subitemValue) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
