package cn.lanvalia.util.protocol.itemtype;

import cn.lanvalia.util.bytes.BytesBuilder;
import cn.lanvalia.util.bytes.BytesLoader;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.Scanner;

/**
 * 压缩BCD编码的日期时间:每个字段一个字节,年份为2000+YY
 * <p>YYMMDDHHMMSS: 6字节 YY MM DD HH mm SS; YYMMDD: 3字节,时间为00:00</p>
 */
public class DatetimeBcdItemType extends ItemType<DatetimeBcdItemType> {

    private static final long serialVersionUID = 1L;

    public static final LocalDateTime INIT_VAL = LocalDateTime.of(2000, 1, 1, 0, 0, 0);

    /**
     * 字节数:6为日期时间,3为日期
     */
    private final int bytes;

    public static DatetimeBcdItemType YYMMDDHHMMSS(String name) {
        return new DatetimeBcdItemType(6, name);
    }

    public static DatetimeBcdItemType YYMMDD(String name) {
        return new DatetimeBcdItemType(3, name);
    }

    private DatetimeBcdItemType(int bytes, String name) {
        super(name);
        this.bytes = bytes;
    }

    @Override
    public Item create() {
        return _newItem(INIT_VAL);
    }

    @Override
    public Item load(BytesLoader in) {
        // YY MM DD HH mm SS in order; a date-only field leaves the time at 0.
        int[] fields = new int[6];
        for (int i = 0; i < bytes; i++) {
            fields[i] = in.loadBcd(1).intValue();
        }
        return _newItem(LocalDateTime.of(2000 + fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]));
    }

    @Override
    public Item load(Scanner in) {
        // Text form is what toString gives, e.g. 2024-01-02T03:04:05. Unparsable text falls back
        // to INIT_VAL.
        LocalDateTime val = INIT_VAL;
        try {
            val = LocalDateTime.parse(in.next());
        } catch (Exception e) {
        }
        return _newItem(val);
    }

    @Override
    public void toBytes(Object itemValue, BytesBuilder build) {
        LocalDateTime val = (LocalDateTime) itemValue;
        // Two digits of year only; nanoseconds, and the time of a date-only field, are dropped.
        int[] fields = {val.getYear() - 2000, val.getMonthValue(), val.getDayOfMonth(),
                val.getHour(), val.getMinute(), val.getSecond()};
        for (int i = 0; i < bytes; i++) {
            build.addBcd(1, fields[i]);
        }
    }

    @Override
    protected Class insideValueClass() {
        return LocalDateTime.class;
    }

    @Override
    public int statementParamImpl(Item item, CallableStatement statement, int pos) throws SQLException {
        statement.setTimestamp(pos++, item.toTimestamp());
        return 1;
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
