/*
 * A number field read as two's complement over its whole width, either a byte count or a bit
 * count. Loading sign-extends the unsigned value from the superclass. Writing passes the long on
 * unchanged for the superclass to encode.
 */
package cn.lanvalia.util.protocol.itemtype;

import cn.lanvalia.util.bytes.BytesBuilder;
import cn.lanvalia.util.bytes.BytesLoader;

public class ComplementSignedNumberItemType extends NumberItemType
{
  
  private static final long serialVersionUID = 1L;
  /**
   * The three masks are the sign bit, the bits below it, and the whole width.
   */
  final long flagMask;
  final long valMask;
  final long valAllMask;
  
  /**
   * 构造 NumberItem 的类型对象
   *
   * @param bytes 子占用字节数
   * @param name  该类型对象在列表里角色，通常表示其意义
   */
  public ComplementSignedNumberItemType(int bytes, String name)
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
  public ComplementSignedNumberItemType(int bytes, int bits, String name)
  {
    super(bytes, bits, name);
    
    if (bits() == 0)
    {
      // With one byte, flagMask is 0x80, valAllMask is 0xFF and valMask is 0x7F.
      flagMask = 1L << (bytes() * 8 - 1);
      long valM = 0;
      for (int i = 0; i < bytes; i++)
      {
        valM <<= 8;
        valM |= 0xFF;
      }
      valAllMask = valM;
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
      valAllMask = valM;
      valM ^= flagMask;
      valMask = valM;
    }
  }
  
  private long decodeValue(long val)
  {
    val = val & valAllMask;
    // Example for one byte: 0xFE has the sign bit, 0xFE ^ 0xFF is 1, plus 1 gives 2, so the result
    // is -2.
    boolean minus = (val & flagMask) != 0;
    
    if (minus)
    {
      // 按位取反加1得到负数的绝对值，再取负
      return -((val ^ valAllMask) + 1);
    }
    else
    {
      // 正数，与掩码相同
      return val & valAllMask;
    }
  }
  
  private long encodeValue(long val)
  {
    return val;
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
