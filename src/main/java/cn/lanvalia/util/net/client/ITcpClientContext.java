package cn.lanvalia.util.net.client;

import java.net.InetSocketAddress;
import java.time.LocalDateTime;

/**
 * Read-only facts about one connection, passed to pack factories and handlers.
 */
public interface ITcpClientContext
{
  
  /**
   * 客户端连接事件 建立的时间
   *
   * @return 建立时间
   */
  public LocalDateTime connectedTime();
  
  /**
   * 连接到的目标地址信息
   *
   * @return 目标地址信息
   */
  public InetSocketAddress svrAddr();
  
  /**
   * 当前连接的本地地址信息
   *
   * @return 连接信息
   */
  public InetSocketAddress clientAddr();
}
