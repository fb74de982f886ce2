/*
 * A value paired with its item type. Encoding, text output, flat formatting, sub-item access and
 * SQL binding are passed on to that type. The typed getters return a default instead of throwing
 * when the value has another class.
 */
package cn.lanvalia.util.protocol.itemtype;

import cn.lanvalia.util.bytes.BytesBuilder;
import cn.lanvalia.util.bytes.Bytesable;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Map;

public class Item implements Bytesable
{
  
  private static final long serialVersionUID = 1L;
  
  /**
   * 构造数据项
   * 应当由对应的类型对象构造自身
   *
   * @param itemType 项类型对象
   * @param value    项值
   */
  public Item(ItemType itemType, Object value)
  {
    this.refType = itemType;
    this.value = value;
  }
  
  private final ItemType refType;
  
  private Object value;
  
  public ItemType itemType()
  {
    return refType;
  }
  
  public Object getValue()
  {
    return value;
  }
  
  /**
   * Null becomes the type's empty value from create(). Other values must pass the type's class
   * check, which throws IllegalArgumentException on a mismatch.
   */
  public Item setValue(Object value)
  {
    if (value == null)
    {
      value = refType.create().getValue();
    }
    else if (value instanceof Item)
    {
      throw new IllegalArgumentException("Item.Value MUST be not Item.");
    }
    
    refType.safeSetItemValue(this, value);
    return this;
  }
  
  /**
   * Skips every check; safeSetItemValue uses it once the class has matched.
   */
  public void unsafeSetValue(Object value)
  {
    this.value = value;
  }
  
  public long longValue()
  {
    if (value instanceof Number)
    {
      return ((Number) value).longValue();
    }
    // A null or non-numeric value reads as 0. The same holds for doubleValue and intValue.
    return 0;
  }
  
  public double doubleValue()
  {
    if (value instanceof Number)
    {
      return ((Number) value).doubleValue();
    }
    return 0;
  }
  
  public int intValue()
  {
    if (value instanceof Number)
    {
      return ((Number) value).intValue();
    }
    return 0;
  }
  
  public String stringValue()
  {
    if (value instanceof String)
    {
      return (String) value;
    }
    return "";
  }
  
  public LocalDateTime datetimeValue()
  {
    if (value instanceof LocalDateTime)
    {
      return (LocalDateTime) value;
    }
    return DatetimeBcdItemType.INIT_VAL;
  }
  
  public final Item getSubitem(int key)
  {
    return refType.getSubitemImpl(this, key);
  }
  
  public final Item setSubitem(int key, Object newValue)
  {
    refType.setSubitemImpl(this, key, newValue);
    return this;
  }
  
  public final Item addSubitem(Item subitem)
  {
    // Only the value is passed on, so the parent's type decides how the sub-item is stored.
    return addSubitem(subitem.getValue());
  }
  
  public final Item addSubitem(Object subitemValue)
  {
    refType.addSubitemImpl(this, subitemValue);
    return this;
  }
  
  public byte[] bytesValue()
  {
    if (value instanceof byte[])
    {
      return (byte[]) value;
    }
    else
    {
      // A new empty array is returned on each call.
      return new byte[0];
    }
  }
  
  @Override
  public void toBytes(BytesBuilder out)
  {
    refType.toBytes(value, out);
  }
  
  public void toFlatObject(IteratorBuilder<Object> build)
  {
    refType.toFlatObject(value, build);
  }
  
  public final String formatFlatObjects()
  {
    return itemType().formatFlatObjects(this);
  }
  
  @Override
  public String toString()
  {
    return refType.toString(getValue());
  }
  
  public int statementParam(CallableStatement statement, int pos)
      throws SQLException
  {
    return refType.statementParamImpl(this, statement, pos);
  }
  
  public Timestamp toTimestamp()
  {
    // Throws ClassCastException if the value is not a LocalDateTime.
    return Timestamp.valueOf((LocalDateTime) getValue());
  }
  
  public double toDouble()
  {
    return refType.toDoubleImpl(this);
  }
  
  /**
   * 本Item项必须是一个List类型的Item，否则将抛出异常
   *
   * @return 子项映射
   */
  public Map<Long, Item> mapValue()
  {
    // The cast is unchecked for the key and value types, so a map with other types passes here and
    // fails only where its entries are used.
    return (Map<Long, Item>) getValue();
  }
  
  
}
