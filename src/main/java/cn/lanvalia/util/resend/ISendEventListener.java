package cn.lanvalia.util.resend;

/**
 * Called after every attempt, including resends. The first send passes 1.
 */
public interface ISendEventListener<Pack, Param, Ack> {

    /**
     * 消息已发送（注：监听本事件的处理器最好快速执行完毕，否则会影响消息队列发送的效率）
     *
     * @param sendEvent 提交的消息体参数
     * @param sendTimes 已经发送的次数
     */
    public void sendEvent(ISendPackParams<Pack, Param, Ack> sendEvent, int sendTimes);
}
