/*
 * Keeps one TCP connection to a fixed server alive, reconnecting when it drops. A Timer fires
 * after one second and then every ten seconds. If no socket is held, the tick connects, builds a
 * context, queues an optional connect packet and then queues a receive task. Otherwise it sends a
 * heartbeat packet and runs the heartbeat handler. Every write goes through the sender queue. The
 * socket field is shared by the timer, the sender and the receive task, and null means
 * disconnected.
 */
package cn.lanvalia.util.net.client;

import cn.lanvalia.util.LanvaliaUtil;
import cn.lanvalia.util.ITask;
import cn.lanvalia.util.QueueConsumer;
import cn.lanvalia.util.function.ExceptionBiConsumer;
import cn.lanvalia.util.function.ExceptionFunction;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.LocalDateTime;
import java.util.Timer;
import java.util.function.Supplier;

/*
  封装说明: 在需要阻塞等待响应数据的情况下，作出以下约定:
  1. 使用Socket系统结构
  2. 每个Socket仅维护一个发送线程，一个接收线程
 */
public class TcpClient<Pack>
{
  private static final long serialVersionUID = 1L;
  
  Socket socket = null;
  Timer  timer;
  InetSocketAddress svrAddr;
  QueueConsumer sendConsumer;
  QueueConsumer recvConsumer;
  
  DataInputStream in = null;
  OutputStream out = null;
  private LocalDateTime connectTime;
  
  /**
   * Wraps one connection's receive work so a failure can drop the socket, unless the sender has
   * already done so.
   */
  private class ReceiveTask implements ITask
  {
    /**
     * Set by the sender's task and read by the receive task, hence volatile.
     */
    volatile boolean cancel = false;
    private final ITask task;
    
    ReceiveTask(ITask task)
    {
      this.task = task;
    }
    
    public void stop()
    {
      cancel = true;
    }
    
    @Override
    public void run() throws Exception
    {
      try
      {
        task.run();
      }
      catch (Exception e)
      {
        // Any failure while receiving, an IO error or the handler's own, drops the socket, so the
        // next timer tick reconnects. A task stopped by a failed send leaves that to the sender,
        // as the socket may already be a newer one.
        if (!cancel)
        {
          LanvaliaUtil.Close(socket);
          socket = null;
        }
        throw e;
      }
    }
  }
  
  /**
   * Only the newest receive task is kept, because that is the one a failed send must stop.
   */
  private ReceiveTask lastRecvTask = null;
  
  private ExceptionFunction<Pack, byte[]> packToBytes;
  
  private ExceptionBiConsumer<ITcpClientContext, IClientSender<Pack>> heartHandler = (cxt, sender) -> {};
  
  ITcpClientContext cxt;
  
  public TcpClient(
      String host, int port,
      Supplier<IReceiveHandler<Pack>> recvFactory,
      ExceptionFunction<Pack, byte[]> packToBytes,
      ExceptionFunction<ITcpClientContext, Pack> connPackFactory,
      ExceptionFunction<ITcpClientContext, Pack> heartPackFactory
  )
  {
    svrAddr = new InetSocketAddress(host, port);
    sendConsumer = QueueConsumer.of("sender");
    recvConsumer = QueueConsumer.of("receiver");
    this.packToBytes = packToBytes;
    
    timer = new Timer();
    timer.schedule(LanvaliaUtil.TimerTask(() -> {
      // A null socket means there is no live connection, so this tick connects instead of sending
      // a heartbeat.
      if (socket == null)
      {
        // The field is assigned only after connect returns, so a connect that throws leaves it
        // null for the next tick.
        Socket socket = new Socket();
        socket.connect(svrAddr);
        this.socket = socket;
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        connectTime = LocalDateTime.now();
        cxt = new ITcpClientContext()
        {
          @Override
          public LocalDateTime connectedTime()
          {
            return connectTime;
          }
  
          @Override
          public InetSocketAddress svrAddr()
          {
            return svrAddr;
          }
  
          @Override
          public InetSocketAddress clientAddr()
          {
            // This refers to the local socket captured at connect time, so it still describes this
            // connection after the field moves to a newer one.
            return (InetSocketAddress) socket.getLocalSocketAddress();
          }
        };
        
        Pack connPack = connPackFactory.apply(cxt);
        if (connPack != null)
        {
          // The connect packet is queued before the receive task, so it is handed to the sender
          // first.
          send(connPack);
        }
        
        // Each run takes a fresh handler from the factory, and the handler replies through this
        // client's send.
        lastRecvTask = new ReceiveTask(() -> recvFactory.get().accept(cxt, in, this::send));
        
        recvConsumer.accept(lastRecvTask);
      }
      else
      {
        send(heartPackFactory.apply(cxt));
        // The default handler does nothing; heartEvent can replace it.
        heartHandler.accept(cxt, this::send);
      }
    }), 1000, 10_000);
  }
  
  /**
   * Stops the timer, so no more reconnects or heartbeats, the sender and receiver queues and the
   * connection.
   */
  public void close()
  {
    timer.cancel();
    sendConsumer.close();
    recvConsumer.close();
    LanvaliaUtil.Close(socket);
  }
  
  public void heartEvent(ExceptionBiConsumer<ITcpClientContext, IClientSender<Pack>> heartHandler)
  {
    this.heartHandler = heartHandler;
  }
  
  public void send(Pack pack)
  {
    // Writes happen on the sender queue, and packToBytes turns the packet into the exact bytes
    // written.
    sendConsumer.accept(() -> {
      try
      {
        byte[] bytes = packToBytes.apply(pack);
        out.write(bytes);
        out.flush();
      }
      catch (IOException e)
      {
        // The receive task is stopped before the socket closes, so its failing read does not also
        // close a socket the timer has opened since.
        if (lastRecvTask != null)
        {
          lastRecvTask.stop();
        }
        LanvaliaUtil.Close(out);
        LanvaliaUtil.Close(in);
        LanvaliaUtil.Close(socket);
        socket = null;
      }
    });
  }
}
