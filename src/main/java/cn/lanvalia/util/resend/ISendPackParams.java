package cn.lanvalia.util.resend;

import cn.lanvalia.util.function.ExceptionBiConsumer;

import java.time.LocalDateTime;

/**
 * One queued message. Resender builds it from the add arguments. Messages with the same busId are
 * sent strictly one after another, and only the head waits for its ACK.
 */
public interface ISendPackParams<Pack, Param, Ack> {

    /**
     * 业务号，相同busId的消息按顺序发送
     *
     * @return 消息包busId
     */
    public Long busId();

    /**
     * 消息包
     *
     * @return 消息实体
     */
    public Pack pack();

    /**
     * 发送过期时间
     *
     * @return
     */
    public LocalDateTime expiredTime();

    /**
     * 是否等待ACK返回。为true表示发送时，如果没有收到ACK返回，会重发，直到过期。false表示，只发一次。 waitAckResult
     * false，也可以利用重发机制通过同一个busId实现保序发送
     *
     * @return
     */
    public boolean waitAck();

    /**
     * 可以挂载自定义属性
     *
     * @return
     */
    public Param param();

    /**
     * 发送器
     *
     * @return
     */
    public ISender<Pack> sender();

    /**
     * 如果waitAckResult = false, sendResultHandler无效
     *
     * @return 回调处理器
     */
    public ExceptionBiConsumer<Ack, ISendContext> sendResultHandler();
}
