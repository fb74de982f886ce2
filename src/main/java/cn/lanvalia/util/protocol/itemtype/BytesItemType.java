/*
 * A protocol field holding a raw byte array, with three length modes. A positive size gives a
 * fixed length, zero takes all remaining bytes, and a negative size reads and writes a one-byte
 * length prefix. Values load from binary input or from a hex token, print as hex and bind to SQL
 * as that hex string.
 */
package cn.lanvalia.util.protocol.itemtype;

import cn.lanvalia.util.bytes.Bytes;
import cn.lanvalia.util.bytes.BytesBuilder;
import cn.lanvalia.util.bytes.BytesLoader;
import cn.lanvalia.util.bytes.HexUtil;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Scanner;

public class BytesItemType extends ItemType<BytesItemType>
{
  
  private static final long serialVersionUID = 1L;
  
  private final int bytes;
  
  /**
   * 构造 BytesItem 的类型对象
   *
   * @param bytes 占用字节数，0表示所有剩余字节，负数表示第1字节表示长度
   * @param name  该类型对象在列表里角色，通常表示其意义
   */
  public BytesItemType(int bytes, String name)
  {
    super(name);
    this.bytes = bytes;
  }
  
  private static final byte[] INIT_VAL = new byte[0];
  
  @Override
  public Item create()
  {
    // A fixed size gives a zero-filled array of that size; the other modes share the empty
    // INIT_VAL.
    return _newItem(bytes > 0 ? new byte[bytes] : INIT_VAL);
  }
  
  @Override
  public Item load(Scanner in)
  {
    byte[] bytes = Bytes.EMPTY_BYTES;
    try
    {
      String value = in.next();
      // A missing or unparsable token leaves the empty array.
      bytes = HexUtil.HexToBytes(value);
    }
    catch (Exception e)
    {
      // 无法解析时使用空字节数组
    }
    return _newItem(bytes);
  }
  
  @Override
  public Item load(BytesLoader in)
  {
    byte[] buf;
    if (bytes == 0)
    {
      buf = in.loadRemainBytes();
    }
    else
    {
      int len;
      if (bytes < 0)
      {
        // The prefix is one unsigned byte, so the length is 0 to 255 whatever the negative size
        // is.
        len = in.loadUnsignedByte();
      }
      else
      {
        len = bytes;
      }
      buf = new byte[len];
      for (int i = 0; i < len; i++)
      {
        buf[i] = (byte) in.loadUnsignedByte();
      }
    }
    return _newItem(buf);
  }
  
  @Override
  public void toBytes(Object itemValue, BytesBuilder build)
  {
    byte[] bytesItem = (byte[]) itemValue;
  
    if (bytes < 0)
    {
      build.addByte(bytesItem.length);
    }
    else if (bytes > 0)
    {
      if (bytesItem.length != bytes)
      {
        // Pads or truncates to the fixed size: with size 4, {1,2} becomes {1,2,0,0} and a 6-byte
        // value keeps its first 4 bytes.
        bytesItem = Arrays.copyOf(bytesItem, bytes);
      }
    }
    else if (bytes == 0)
    {
      ; // 剩余长度； 随便;
    }
    build.addBytes(bytesItem);
  }
  
  @Override
  public String toString(Object itemValue)
  {
    // Null and any value that is not a byte array print as "null".
    if (itemValue instanceof byte[])
    {
      return HexUtil.BytesToHex((byte[]) itemValue);
    }
    return "null";
  }
  
  @Override
  protected Class insideValueClass()
  {
    return byte[].class;
  }
  
  @Override
  public int statementParamImpl(Item item, CallableStatement statement, int pos)
      throws SQLException
  {
    statement.setString(pos++, toString(item.getValue()));
    // Returns the number of statement parameters used, always one here.
    return 1;
  }
  
  @Override
  protected Item getSubitemImpl(Item item, int key)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  
  @Override
  protected void addSubitemImpl(Item item, Object subitemValue)
  {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  
}
