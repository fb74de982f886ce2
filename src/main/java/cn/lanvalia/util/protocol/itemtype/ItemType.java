/*
 * Base of the protocol field types, together with static factories for the usual fields.
 * Subclasses decide loading from binary or text, encoding, the empty value, the accepted value
 * class and sub-item access. The base adds class-checked assignment, text and flat formatting, and
 * default SQL binding. T is the subclass itself, so description() can be chained and still return
 * that subtype.
 */
package cn.lanvalia.util.protocol.itemtype;

import cn.lanvalia.util.bytes.BytesBuilder;
import cn.lanvalia.util.bytes.BytesLoader;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.function.Function;

public abstract class ItemType<T extends ItemType>
{
  
  private static final long serialVersionUID = 1L;
  
  public static NumberItemType 包类型(int cmdType, String name)
  {
    // A one-byte number shown in hex whose default is the given command code.
    NumberItemType type = HEX(1, name)
        .defaultVal(cmdType);
    return type;
  }
  
  public static NumberItemType NUM(int byteCount, String name)
  {
    NumberItemType type = new NumberItemType(byteCount, name);
    return type;
  }
  
  public static NumberItemType DEC(int byteCount, String name)
  {
    NumberItemType type = new NumberItemType(byteCount, name)
        .显示进制(10);
    return type;
  }
  
  public static NumberItemType HEX(int byteCount, String name)
  {
    NumberItemType type = new NumberItemType(byteCount, name)
        .显示进制(16);
    return type;
  }
  
  public static NumberItemType BIN(int byteCount, String name)
  {
    NumberItemType type = new NumberItemType(byteCount, name)
        .显示进制(2);
    return type;
  }
  
  public static NumberItemType BITS(int bitCnt, String name)
  {
    // A byte count of zero with a bit count gives a bit-width number.
    NumberItemType type = new NumberItemType(0, bitCnt, name);
    return type;
  }
  
  /**
   * One shared instance, so calling description on it changes the text for every user of CSTR.
   */
  public static final ItemType CSTR = new StringItemType("CSTR")
      .description("'\0'以结尾的字符串项");
  
  private final String name;
  
  public static StringWithLengthItemType STR(int byteCount, String name)
  {
    // A positive count selects fixed length. A negative count -n selects an n-byte length header;
    // 0 reads all remaining bytes.
    StringWithLengthItemType type = byteCount > 0
        ? StringWithLengthItemType.withFixLength(byteCount, name)
        : StringWithLengthItemType.withLengthHeader(-byteCount, name);
    return type;
  }
  
  
  public static FlagSignedNumberItemType SNUM(int byteCnt, String name)
  {
    FlagSignedNumberItemType type = new FlagSignedNumberItemType(byteCnt, name);
    return type;
  }
  
  public static ItemType BYTES(int bytes, String name)
  {
    // The size follows BytesItemType: a negative size means a one-byte length prefix, not a prefix
    // of that width.
    return new BytesItemType(bytes, name);
  }
  
  public static ItemType REMAIN_BYTES(String name)
  {
    return new BytesItemType(0, name);
  }
  
  public static ItemType BYTES_ASC(int bytes, String name)
  {
    // Despite the name this is a fixed-length string type, not BytesItemType.
    return StringWithLengthItemType.withFixLength(bytes, name);
  }
  
  public static ItemType LIST(String name, ItemType... ItemTypeGroup)
  {
    return ListItemType.of(name, ItemTypeGroup);
  }
  
  public static ItemType LIST_H4(String name, ItemType... ItemTypeGroup)
  {
    // The same list, but with a head size of 4.
    return ListItemType.of(name, ItemTypeGroup).headSize(4);
  }
  
  public static ItemType STRUCT(String name, ItemType... ItemTypeGroup)
  {
    return new ItemTypeStruct(name, ItemTypeGroup);
  }
  
  public static NumberItemType BCD(int bytes, String name)
  {
    return NumberItemType.BCD(bytes, name);
  }
  
  public static ItemType BCD_DATETIME(String name)
  {
    return DatetimeBcdItemType.YYMMDDHHMMSS(name);
  }
  
  public static ItemType BCD_DATE(String name)
  {
    return DatetimeBcdItemType.YYMMDD(name);
  }
  
  private String description = "";
  
  protected ItemType(String name)
  {
    this.name = name;
  }
  
  public String name()
  {
    return name;
  }
  
  /**
   * 项的说明，方便其他开发者阅读代码
   *
   * @param describe 说明文字
   *
   * @return 本类型对象
   */
  public T description(String describe)
  {
    description = describe;
    // An unchecked cast to the declared self type.
    return (T) this;
  }
  
  public String description()
  {
    return description;
  }
  
  public boolean match(Item item)
  {
    // Compares the types with equals, so an item of another type never matches.
    return item != null && this.equals(item.itemType());
  }
  
  public abstract Item load(BytesLoader in);
  
  public abstract Item load(Scanner scanner);
  
  /**
   * 此处只允许是原数值
   *
   * @param in 原数值序列
   *
   * @return 新的项
   */
  public Item load(Iterator<Object> in)
  {
    // Takes exactly one element from the iterator and assigns it through setValue, so a null
    // becomes the empty value and a wrong class throws.
    return create().setValue(in.next());
  }
  
  
  public Item load(Object first, Object... objects)
  {
    return load(new IteratorBuilder()
        .add(first).add(objects)
        .iterator());
  }
  
  public abstract void toBytes(Object itemValue, BytesBuilder build);
  
  public final void toBytes(Item item, BytesBuilder build)
  {
    // Encodes only the value; the item's own type is not consulted.
    toBytes(item.getValue(), build);
  }
  
  public String toString(Item item)
  {
    // A null item, or an item of a different type, gives "null".
    if (match(item))
    {
      return toString(item.getValue());
    }
    return "null";
  }
  
  public String toString(Object itemValue)
  {
    if (itemValue != null)
    {
      return String.valueOf(itemValue);
    }
    else
    {
      return "null";
    }
  }
  
  @Override
  public String toString()
  {
    return getClass().getSimpleName() + "_" + name;
  }
  
  /**
   * 构造一个空的项值
   *
   * @return 新的项
   */
  public abstract Item create();
  
  private boolean matchInsideValueType(Object value)
  {
    // Null never matches, which is why setValue turns null into a default before the check.
    return value != null && insideValueClass().isInstance(value);
  }
  
  protected abstract Class insideValueClass();
  
  /**
   * 用于查询语句中 参数的个数
   * 默认只有一个 ？，如果有变动 可以重写该值
   * 比如 where id_a = ? and id_b = ?  则为 2
   *
   * @return 查询参数个数
   */
  public int dbParamCount()
  {
    return 1;
  }
  
  public int statementParamImpl(Item item, CallableStatement statement, int pos)
      throws SQLException
  {
    // Binds the raw value at pos and returns how many parameters it used.
    statement.setObject(pos, item.getValue());
    return 1;
  }
  
  public final String formatFlatObjects(Item item)
  {
    // Collects the item's flat values through toFlatObject and joins them with "|".
    IteratorBuilder<Object> build = new IteratorBuilder<>();
    item.toFlatObject(build);
    return build.toString("|");
  }
  
  public void toFlatObject(Object itemValue, IteratorBuilder<Object> build)
  {
    // By default the value is a single flat element.
    build.add(itemValue);
  }
  
  
  protected void safeSetItemValue(Item item, Object value)
  {
    if (matchInsideValueType(value))
    {
      item.unsafeSetValue(value);
    }
    else
    {
      // The message holds the type's simple class name and name, then the rejected value.
      throw new IllegalArgumentException("赋值类型错误："
          + item.itemType().toString()
          + "<-" + value);
    }
  }
  
  /**
   * 应用过滤器
   *
   * @param obj 参数
   * @param func 过滤器
   *
   * @return 过滤器结果
   */
  static <T> T apply(T obj, Function<T, T> func)
  {
    return func.apply(obj);
  }
  
  protected final Item _newItem(Object newItemValue)
  {
    // Unlike setValue, this does no class check, so load and create store their values directly.
    Item instance = new Item(this, newItemValue);
    return instance;
  }
  
  public List<? extends ItemType> flatItemTypes()
  {
    return Collections.singletonList(this);
  }
  
  public double toDoubleImpl(Item item)
  {
    throw new UnsupportedOperationException();
  }
  
  protected Object itemValue(Item item)
  {
    return item.getValue();
  }
  
  protected final void setSubitemImpl(Item item, int key, Object newValue)
  {
    // The new value goes through the sub-item's setValue, so its own class check applies. Types
    // whose getSubitemImpl throws also throw here.
    getSubitemImpl(item, key).setValue(newValue);
  }
  
  protected abstract Item getSubitemImpl(Item item, int key);
  
  protected abstract void addSubitemImpl(Item item, Object subitemValue);
  
}
