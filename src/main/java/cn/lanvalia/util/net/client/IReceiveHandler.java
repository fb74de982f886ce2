package cn.lanvalia.util.net.client;

import java.io.DataInputStream;

/**
 * Handles data arriving on one connection. It may answer through the sender it is given.
 */
public interface IReceiveHandler<Pack>
{
  /**
   * 
   * @param in 输入流; 
   * @param sender 发送器: 通过处理器里实现, 完成服务器特定回复; 常见回复就是直接TCP-ACK
   * @throws Exception 处理失败
   */
  public void accept(ITcpClientContext cxt, DataInputStream in, IClientSender<Pack> sender) throws Exception;
}
