package cn.lanvalia.util.protocol.itemtype;

import cn.lanvalia.util.LanvaliaUtil;
import cn.lanvalia.util.bytes.BytesBuilder;
import cn.lanvalia.util.bytes.BytesLoader;

import java.nio.charset.Charset;
import java.util.Scanner;

/**
 * 字符串类型
 * <p>本身按C字符串(CSTR)处理:读到0x00为止,写出时以0x00结尾;编码为CHARSET(GBK)</p>
 */
public class StringItemType<T extends StringItemType> extends ItemType<T> {

    private static final long serialVersionUID = 1L;

    // ItemType's static init builds CSTR, which can happen before this field is set (when a
    // subclass is loaded first). So the constructor must not read it, nor this init ItemType's.
    public static final Charset CHARSET = LanvaliaUtil.GBK();

    private static final String INIT_VAL = "";

    public StringItemType(String name) {
        super(name);
    }

    protected String newString(byte[] bytes) {
        return new String(bytes, CHARSET);
    }

    @Override
    public Item create() {
        return _newItem(INIT_VAL);
    }

    @Override
    public Item load(BytesLoader in) {
        // Reads up to and including the 0x00, which is not part of the text. Input that ends
        // without one gives all the remaining bytes.
        BytesBuilder buf = BytesBuilder.of();
        while (in.remainBytesCount() > 0) {
            byte b = in.loadByte();
            if (b == 0) {
                break;
            }
            buf.addByte(b);
        }
        return _newItem(newString(buf.toBytes()));
    }

    @Override
    public Item load(Scanner in) {
        return _newItem(in.next());
    }

    @Override
    public void toBytes(Object itemValue, BytesBuilder build) {
        // The 0x00 is always written, so a non-String value still leaves an empty CSTR.
        if (itemValue instanceof String) {
            build.addBytes(((String) itemValue).getBytes(CHARSET));
        }
        build.addByte(0);
    }

    @Override
    protected Class insideValueClass() {
        return String.class;
    }

    @Override
    protected Item getSubitemImpl(Item item, int key) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void addSubitemImpl(Item item, Object subitemValue) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
