package cn.lanvalia.util.protocol.itemtype;

import cn.lanvalia.util.bytes.BytesBuilder;
import cn.lanvalia.util.bytes.BytesLoader;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

/*
 * 数据项：数值类型
 */
public class NumberItemType extends ItemType<NumberItemType> {

    private static final long serialVersionUID = 1L;

    /*
     * 压缩BCD编码类型
     */
    public static NumberItemType BCD(int bytes, String name) {
        // Packed BCD, high nibble first as BytesLoader.loadBcd reads it: 0x1234 is 1234. Encoding
        // undoes decoding for values of up to bytes*2 decimal digits; higher digits are dropped.
        Function<Long, Long> decoder = a -> {
            long tmp = a;
            long ret = 0;
            // Runs bytes*2 times, taking nibbles from the highest (shift bytes*8-4) down to shift
            // 0.
            for (int i = 0; i < bytes * 2; i++) {
                ret = ret * 10 + ((tmp >>> (bytes * 8 - 4 - 4 * i)) & 0xf);
            }
            return ret;
        };
        Function<Long, Long> encoder = a -> {
            long tmp = a;
            long ret = 0;
            for (int i = 0; i < bytes * 2; i++) {
                // Places decimal digits lowest first into successive nibbles.
                ret |= (tmp % 10) << (4 * i);
                tmp /= 10;
            }
            return ret;
        };

        // Registered through decoder(), so it composes with any later decoder call.
        return new NumberItemType(bytes, name).decoder(decoder, encoder);
    }
    /**
     * Total width, bytes*8 plus bits. For example 1 byte and 3 bits give 11, which bytes() and
     * bits() split back into 1 and 3.
     */
    protected final int allBits;

    private static final Long INIT_VAL = 0L;

    // 小数有效位数
    int 小数部分位数 = 0;

    /**
     * Equals 10 to the power of 小数部分位数. It stays 1 unless 小数位数 is called, and 1 means a plain
     * integer.
     */
    long fenmu = 1; // 倍率
    private final Map<Long, String> valueNames = new HashMap<>();

    /**
     * Note for values with no entry in valueNames; null adds no note.
     */
    private String valueElseName = null;//默认为null

    public NumberItemType(int bytes, String name) {
        this(bytes, 0, name);
    }

    /**
     * Widths above 504 bits are rejected.
     */
    public NumberItemType(int bytes, int bits, String name) {
        super(name);
        this.allBits = bytes * 8 + bits;
        if (allBits > 504) {
            throw new IllegalArgumentException("由于位操作是以4字节的int进行，故暂不支持大于4的字节数:" + bytes);
        }
    }

    public int bytes() {
        return this.allBits / 8;
    }

    public int bits() {
        return this.allBits % 8;
    }

    public int allBits() {
        return this.allBits;
    }

    public NumberItemType valueNote(long val, String valueNote) {
        // Rejects a value that already has a note, and keeps the old note.
        String old = valueNames.putIfAbsent(val, valueNote);
        if (old != null) {
            throw new IllegalArgumentException("key is repeated: " + val);
        }
        return this;
    }
    public NumberItemType valueElseNote(String valueNote) {
        this.valueElseName = valueNote;
        return this;
    }
    /**
     * putAll replaces notes already stored for the same keys, with no repeat check.
     */
    public NumberItemType valueNote(Map<Long, String> valueNames) {
        this.valueNames.putAll(valueNames);
        return this;
    }

    /*
     * 判断val的第bitIndex位是否为1
     */
    private static boolean GetBitValue(long val, int bitIndex) {
        return (val & (1l << bitIndex)) == 0 ? false : true;
    }

    /**
     * A field of bitCnt bits starting at lowBitIndex, with notes keyed by the field's value.
     */
    private static class BitsType {

        final int lowBitIndex;
        final int bitCnt;

        BitsType(int lowBitIndex, int bitCnt) {
            this.lowBitIndex = lowBitIndex;
            this.bitCnt = bitCnt;
        }
        final Map<Integer, String> bitsMap = new TreeMap<>();

        BitsType put(int key, String bitNote) {
            bitsMap.put(key, bitNote);
            return this;
        }

        int getBitValue(long value) {
            return (int) BitGet(value, lowBitIndex, bitCnt);
        }

        String getValueNote(long itemValue) {
            int bitVal = getBitValue(itemValue);
            return this.bitsMap.get(bitVal);
        }

        /**
         * Prints, for example, "{3~5,{1=A}}" for a 3-bit field at bit 3, or "{3,…}" for a single
         * bit.
         */
        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("{").append(lowBitIndex);
            if (bitCnt > 1) {
                buf.append("~").append(lowBitIndex + bitCnt - 1);
            }
            buf.append(",").append(bitsMap).append("}");
            return buf.toString();
        }
    }
    /*
     * 位域取值标识
     */
    private final Map<Integer, BitsType> bitMap = new TreeMap<>();

    // 位域名称
    // 低位起始为0,
    public NumberItemType bit(int bitIndex, String trueNote) {
        // Indexes count from 0 at the lowest bit, so for 11 bits the valid range is 0 to 10. The
        // note shows when that bit is 1, and a second call for the same index replaces the first.
        if (bitIndex >= this.allBits) {
            // 11 bit，从0开始,bit<=10
            throw new IllegalArgumentException("bit" + bitIndex + " > " + this.allBits);
        }
        BitsType instance = new BitsType(bitIndex, 1).put(1, trueNote);
        bitMap.put(bitIndex, instance);
        return this;
    }

    /**
     * map alternates Integer keys and String notes. For example, bits(4, 6, 1, "A", 2, "B") makes
     * a 3-bit field whose value 1 shows "A". An odd-length map or a key that is not an Integer
     * throws. Entries are keyed by lowBitIndex, so a repeated low index replaces the earlier
     * field.
     */
    public NumberItemType bits(int lowBitIndex, int highBitIndex, Object... map) {
        BitsType instance = new BitsType(lowBitIndex, highBitIndex + 1 - lowBitIndex);
        for (int i = 0; i < map.length; i += 2) {
            Integer key = (Integer) map[i];
            String note = (String) map[i + 1];
            instance.put(key, note);
        }
        bitMap.put(lowBitIndex, instance);
        return this;
    }

    public NumberItemType 小数位数(int len) {
        this.小数部分位数 = len;
        // For example len 2 gives fenmu 100.
        fenmu = (long) Math.pow(10.0, len);
        return this;
    }

    /**
     * Only 2 and 16 change the output format; any other value prints decimal.
     */
    int 显示进制 = 10;

    public NumberItemType 显示进制(int digits) {
        this.显示进制 = digits;
        return this;
    }

    /**
     * Used by create() and as the text fallback, but not by binary loading.
     */
    private Long defaultVal = INIT_VAL;

    public NumberItemType defaultVal(long defaultVal) {
        this.defaultVal = defaultVal;
        return this;
    }

    @Override
    public Item create() {
        return _newItem(defaultVal);
    }

    @Override
    public Item load(Scanner in) {
        // Falls back to defaultVal when the next token cannot be read as a long; a bad token is
        // skipped, so the next field reads the token after it.
        long val = defaultVal;
        try {
            val = in.nextLong();
        } catch (Exception e) {
            if (in.hasNext()) {
                in.next();
            }
        }
        return _newItem(val);
    }
    /**
     * Identity sentinel, compared by reference to tell whether a chain is still empty.
     */
    private final static Function<Long, Long> NULL = Function.identity();
    private Function<Long, Long> decoder = NULL;
    private Function<Long, Long> encoder = NULL;

    /**
     * Decoders run in call order and encoders in reverse, so encoding undoes decoding layer by
     * layer. decoder(d1, e1) then decoder(d2, e2) decodes as d2(d1(x)) and encodes as e1(e2(v)).
     */
    public NumberItemType decoder(Function<Long, Long> decoderF, Function<Long, Long> encoderF) {
        if (this.decoder == NULL) {
            this.decoder = decoderF;
        } else {
            this.decoder = this.decoder.andThen(decoderF);
        }

        if (this.encoder == NULL) {
            this.encoder = encoderF;
        } else {
            this.encoder = encoderF.andThen(this.encoder);
        }
        return this;
    }
    
    @Override
    public Item load(BytesLoader in) {
        long value = 0;
        // Whole-byte widths are read big-endian, for example bytes 0x01, 0x02 give 258. The & 0xFF
        // keeps a negative byte from sign-extending.
        if (bits() == 0) {
            for (int i = 0; i < bytes(); i++) {
                value <<= 8;
                value |= (in.loadByte() & 0xFF);
            }
        } else {
            value = in.loadBitsAsInt(allBits);
        }
        return _newItem(this.decoder.apply(value));
    }

    @Override
    protected Class insideValueClass() {
        return Long.class;
    }

    @Override
    protected void safeSetItemValue(Item item, Object newValue) {
        // Any Number is accepted through longValue, so a Double loses its fraction. Anything else
        // throws IllegalArgumentException.
        Long longObject = objectToLong(newValue);
        item.unsafeSetValue(longObject);
    }

    @Override
    public void toBytes(Object itemValue, BytesBuilder out) {
        long val = objectToLong(itemValue);
        val = encoder.apply(val);
        // Space for bytes() bytes is reserved first, then filled with the low byte passed at i=1,
        // the next at i=2, and so on. Bits above bytes()*8 are not written.
        if (bits() == 0) {
            out.skip(bytes());
            for (int i = 1; i <= bytes(); i++) {
                out.setBack(i, (int) val & 0xFF);
                val >>= 8;
            }
        } else {
            out.addBits(allBits, val);
        }
    }

    protected long objectToLong(Object itemValue) {
        if (itemValue instanceof Number) {
            return ((Number) itemValue).longValue();
        }
        // A null value gives the message "null".
        throw new IllegalArgumentException(itemValue == null ? "null" : itemValue.getClass().toString() + ": " + itemValue);
    }

    public double toDouble(Object itemValue) {
        // For example 1205 with fenmu 100 gives 12.05.
        double doubleVal = objectToLong(itemValue);
        doubleVal /= fenmu;
        return doubleVal;
    }

    public boolean isDoubleType() {
        // True only after 小数位数 is called with len of 1 or more.
        return fenmu > 1;
    }

    private static long BitGet(long oldVal, int bitIndex, int bitCount) {
        // Shifts right by bitIndex and keeps the low bitCount bits. For example 0b101100 with
        // index 2 and count 3 gives 0b011, which is 3.
        long getVal = (oldVal >> bitIndex) & ~(0xFF_FF_FF_FF << bitCount);
        return getVal;
    }

    private static long BitSet(long oldVal, int bitIndex, int bitCount, long bitsVal) {
        long setVal = bitsVal << bitIndex;
        long newVal = ~(~(0xFF_FF_FF_FF << bitCount) << bitIndex) & oldVal | setVal;
        return newVal;
    }

    @Override
    public String toString(Object itemValue) {
        long val = objectToLong(itemValue);
        // Scaled values show as a decimal with 小数部分位数 digits: 1205 with 2 gives 12.05. 显示进制,
        // the value notes and the bit notes are not used on this path.
        if (isDoubleType()) {
            // 十进制仅仅显示小数点，二进制、16进制将显示全部十进制数值位数
            String ret = BigDecimal.valueOf(val, this.小数部分位数).toPlainString();
            return ret;
        }
        StringBuilder ret = new StringBuilder();
        switch (显示进制) {
            case 2:
                ret.append("0b").append(Long.toBinaryString(val));
                break;
            case 16:
                ret.append("0x").append(Long.toHexString(val));
                break;
            case 10:
            default:
                ret.append(val);
                break;
        }
        // The note for this exact value, or else valueElseName.
        String valueName = valueNames.getOrDefault(val, valueElseName);
        if (valueName != null) {
            ret.append("(").append(valueName).append(")");
        }
        // Fields whose value is 0 are skipped, and so are fields with no note for their value. For
        // example 5 with bit(0,"A") and bit(1,"B") prints "5(A)". If every field is filtered out,
        // "()" is still appended.
        if (!this.bitMap.isEmpty()) {
            String bitNotes = this.bitMap.values().stream()
                    .filter(e -> e.getBitValue(val) != 0)
                    .map(a -> a.getValueNote(val))
                    .filter(Objects::nonNull)
                    .collect(Collectors.joining("|", "(", ")"));
            ret.append(bitNotes);
        }
        return ret.toString();
    }

    @Override
    public int statementParamImpl(Item item, CallableStatement statement, int pos) throws SQLException {
        // A scaled type binds a double such as 12.05, otherwise a long. Either way one parameter
        // is used, hence the return of 1.
        if (isDoubleType()) {
            double value = this.toDouble(item.getValue());
            statement.setDouble(pos++, value);
        } else {
            statement.setLong(pos++, item.longValue());
        }
        return 1;
    }

    @Override
    public double toDoubleImpl(Item item) {
        double doubleVal = objectToLong(item.getValue());
        doubleVal /= fenmu;
        return doubleVal;
    }

    @Override
    protected Item getSubitemImpl(Item item, int key) {
        // Numbers have no sub-items, so indexing and adding both throw.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void addSubitemImpl(Item item, Object subitemValue) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
