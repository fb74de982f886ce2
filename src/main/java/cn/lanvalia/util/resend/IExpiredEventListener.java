package cn.lanvalia.util.resend;

/**
 * Called on expiry without an ACK. sendTimes is 0 when the message was skipped as already expired.
 */
public interface IExpiredEventListener<Pack, Param, Ack> {

    /**
     * 消息超过超时时间没收到ACK（注：监听本事件的处理器最好快速执行完毕，否则会影响消息队列发送的效率）
     *
     * @param sendEvent 提交了的消息
     * @param sendTimes 发送次数
     * @param sendContext 本次发送过程的环境参数
     */
    public void sendExpiredEvent(ISendPackParams<Pack, Param, Ack> sendEvent, int sendTimes//
            , ISendContext sendContext);
}
