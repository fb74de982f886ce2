package cn.lanvalia.util.protocol.itemtype;

import cn.lanvalia.util.bytes.BytesBuilder;
import cn.lanvalia.util.bytes.BytesLoader;

/**
 * Signed number in sign-magnitude form. The top bit is the sign and the remaining bits hold the
 * absolute value.
 */
public class FlagSignedNumberItemType extends NumberItemType
{
  
  private static final long serialVersionUID = 1L;
  final long flagMask;
  final long valMask;
  
  /**
   * 构造 NumberItem 的类型对象
   *
   * @param bytes 子占用字节数
   * @param name  该类型对象在列表里角色，通常表示其意义
   */
  public FlagSignedNumberItemType(int bytes, String name)
  {
    this(bytes, 0, name);
  }
  
  /**
   * 构建 BitsItem 的类型对象
   *
   * @param bytes   占用字节数
   * @param bits    子占用bit位数
   * @param name    该类型对象在列表里角色，通常表示其意义
   */
  public FlagSignedNumberItemType(int bytes, int bits, String name)
  {
    super(bytes, bits, name);
    
    if (bits() == 0)
    {
      // For 2 bytes, flagMask is 0x8000 and valMask is 0x7FFF.
      flagMask = 1L << (bytes() * 8 - 1);
      long valM = 0;
      for (int i = 0; i < bytes; i++)
      {
        valM <<= 8;
        valM |= 0xFF;
      }
      valM ^= flagMask;
      valMask = valM;
    }
    else
    {
      flagMask = 1L << (allBits() - 1);
      long valM = 0;
      for (int i = 0; i < allBits(); i++)
      {
        valM <<= 1;
        valM |= 0x01;
      }
      valM ^= flagMask;
      valMask = valM;
    }
  }
  
  private long decodeValue(long val)
  {
    // 正负号系统:
    //  1. 符号位 == 1为负数, 0为正数;
    //  2. 绝对值按 原码 表达
    
    boolean minus = (val & flagMask) != 0;
    // 取绝对值部分
    long absVal = val & valMask;
    
    // Example for 2 bytes: 0x8005 decodes to -5, and 0x0005 decodes to 5.
    return minus ? -absVal : absVal;
  }
  
  private long encodeValue(long val)
  {
    // Zero and positive values are written as they are, so 0 is 0x0000 for 2 bytes.
    if (val >= 0)
    {
      return val;
    }
    else
    {
      return -val & valMask | flagMask;
    }
  }
  
  @Override
  public Item load(BytesLoader in)
  {
    Item item = super.load(in);
    item.setValue(decodeValue(item.longValue()));
    return item;
  }
  
  @Override
  public void toBytes(Object itemValue, BytesBuilder out)
  {
    long val = encodeValue(objectToLong(itemValue));
    super.toBytes(val, out);
  }
}
