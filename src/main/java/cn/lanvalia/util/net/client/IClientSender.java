/*
 * Sends a packet over a client connection; the send may throw any exception.
 */
package cn.lanvalia.util.net.client;

import cn.lanvalia.util.function.ExceptionConsumer;

public interface IClientSender<Pack> extends ExceptionConsumer<Pack>
{
  @Override
  public void accept(Pack pack)  throws java.lang.Exception;
  
  
}
