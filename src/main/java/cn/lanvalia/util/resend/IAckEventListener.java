package cn.lanvalia.util.resend;

/**
 * Called after the bus's current message matches an ACK. It runs on Resender's queue consumer.
 */
public interface IAckEventListener<Pack, Param, Ack> {

    /**
     * 消息已发送成功并收到ACK（注：监听本事件的处理器最好快速执行完毕，否则会影响消息队列发送的效率）
     *
     * @param sendEvent 提交了的消息
     * @param ackPack ACK反馈值
     * @param sendContext 本次发送过程的环境参数
     */
    public void sendAckEvent(ISendPackParams<Pack, Param, Ack> sendEvent, Ack ackPack//
            , ISendContext sendContext);
}
