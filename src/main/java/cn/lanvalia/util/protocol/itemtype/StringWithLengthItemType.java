/*
 * Reads and writes a string in one of three byte layouts chosen by the sign of bytes: a fixed
 * width padded with fillByte, a length header of |bytes| bytes before the body, or, with 0, the
 * rest of the input. The two factories set that sign, and load and toBytes branch on it.
 */
package cn.lanvalia.util.protocol.itemtype;

import cn.lanvalia.util.bytes.BytesBuilder;
import cn.lanvalia.util.bytes.BytesLoader;

import java.util.Arrays;

/**
 *
 * 存带长度头的String类型
 *
 */
public class StringWithLengthItemType extends StringItemType<StringWithLengthItemType> {

    private static final long serialVersionUID = 1L;
    // 原生的字符串这里如果是0表示把剩下的内容全搞进来了，负数表示用负数绝对值个字节表示长度，如-1就是1个字节表示长度
    int bytes;

    /**
     *
     * 长度固定值的字符串
     *
     * @param bytes
     * @param name
     * @return StringWithLengthItemType
     */
    public static StringWithLengthItemType withFixLength(int bytes, String name) {
        StringWithLengthItemType instance = new StringWithLengthItemType(bytes, name);
        return instance;
    }

    /**
     *
     * 长度头的字符串
     *
     * @param headerBytes
     * @param name
     * @return StringWithLengthItemType
     */
    public static StringWithLengthItemType withLengthHeader(int headerBytes, String name) {
        // The header width is stored negated, so withLengthHeader(2, n) keeps bytes = -2.
        StringWithLengthItemType instance = new StringWithLengthItemType(-headerBytes, name);
        return instance;
    }

    private StringWithLengthItemType(int bytes, String name) {
        super(name);
        this.bytes = bytes;
    }

    @Override
    public Item load(BytesLoader in) {
        // Example: bytes -1 reads a one-byte length such as 3 and then 3 body bytes; bytes 8 reads
        // exactly 8 bytes.
        int bodyLen = bytes < 0 ? in.loadInt(Math.abs(bytes)) : bytes;
        byte[] bodyBytes = bytes == 0 ? in.loadRemainBytes() : in.loadBytes(bodyLen);
        return _newItem(super.newString(bodyBytes));
    }

    private byte fillByte = ' ';

    public byte fillByte() {
        return this.fillByte;
    }

    /**
     *
     * 设置填充用的字符，默认空格
     *
     * @param newValue 填充字符
     * @return 自己
     */
    public StringWithLengthItemType fillByte(byte newValue) {
        this.fillByte = newValue;
        return this;
    }

    @Override
    public void toBytes(Object itemValue, BytesBuilder build) {
        int len = 0;
        // Values that are not Strings write nothing.
        if (itemValue instanceof String) {
            String val = (String) itemValue;
            byte[] strBytes = val.getBytes(CHARSET);
            if (isFixLength()) {
                int orgLen = strBytes.length;
                // copyOf cuts longer byte forms down to the width and pads shorter ones with
                // zeros, which the fill then replaces. With width 5, ab becomes ab plus three
                // fillByte bytes, and abcdefg becomes abcde.
                byte[] fixLengthBytes = Arrays.copyOf(strBytes, bytes);
                if (orgLen < fixLengthBytes.length) {
                    Arrays.fill(fixLengthBytes, orgLen, fixLengthBytes.length, this.fillByte);
                }
                build.addBytes(fixLengthBytes);
            } else {
                // Covers both the header case and bytes 0; with -2, a 10-byte string writes a
                // 2-byte length of 10 and then its bytes.
                int headLen = Math.abs(bytes);
                build.addNum(headLen, strBytes.length);
                build.addBytes(strBytes);
            }
        }
    }

    @Override
    public String toString() {
        // For example, a suffix of _-1 marks a one-byte length header.
        return super.toString() + '_' + bytes;
    }

    private boolean isFixLength() {
        return this.bytes > 0;
    }

}
