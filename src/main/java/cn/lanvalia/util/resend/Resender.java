/*
 * Sends packs through per-busId FIFO queues with one pack in flight per busId, resending those
 * that wait for an ACK until they expire. add queues a pack and, if its bus was idle, sends it at
 * once. A waitAck pack is handed to a ResenderEngineer for resends and expiry, while any other
 * pack is dropped right after its first send. ack matches a bus head with ackChecker, stops its
 * resends and sends the next pack; expiry does the same with a null ACK. Listener and handler
 * calls are queued to queueConsumer, and an hourly task drops idle empty buses.
 */
package cn.lanvalia.util.resend;

import cn.lanvalia.util.LanvaliaUtil;
import cn.lanvalia.util.QueueConsumer;
import cn.lanvalia.util.Recently;
import cn.lanvalia.util.function.ExceptionBiConsumer;
import cn.lanvalia.util.tuple.Tuple;
import cn.lanvalia.util.tuple.Tuple7;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;

/**
 *
 * 一个重发器，同一busId的消息按先进先出的方式依次发送，等待ACK的消息会定时重发直到过期<br>
 *
 */
public class Resender<Pack, Param, Ack> implements Closeable {

    private static final long serialVersionUID = -1227835320183986648L;
    private final ResenderEngineer resendEngineer;
    /**
     * One SendBus per busId, created on first add and removed only by the hourly cleanup.
     */
    private final Map<Long, SendBus> busSendingMap = new ConcurrentSkipListMap<>();
    private final BiPredicate<Pack, Ack> ackChecker;
    private final ISender<Pack> realSender;
    /**
     * Every listener and result-handler call is passed to this consumer as a task rather than made
     * directly.
     */
    private final QueueConsumer queueConsumer = QueueConsumer.of("BusResender,queueAutoConsumer");

    private final Set<ISendEventListener<Pack, Param, Ack>>//
            sendEventListenerSet = ConcurrentHashMap.newKeySet();
    private final Set<IAckEventListener<Pack, Param, Ack>> //
            sendAckEventListenerSet = ConcurrentHashMap.newKeySet();
    private final Set<IExpiredEventListener<Pack, Param, Ack>> //
            sendExpiredEventListenerSet = ConcurrentHashMap.newKeySet();

    /**
     * @param ackChecker 检验收到的ACK是否对应当前发送的消息
     * @param realSender 发送的函数
     */
    public Resender(BiPredicate<Pack, Ack> ackChecker, ISender<Pack> realSender) {
        // Field initializers, including scheduledService declared further down, run before this
        // body, so the scheduler already exists here.
        scheduledService.scheduleWithFixedDelay(() -> {
            List<Long> removeList = new ArrayList();
            for (Map.Entry<Long, SendBus> en : busSendingMap.entrySet()) {
                Long key = en.getKey();
                SendBus bus = en.getValue();
                // Only add refreshes activeTime. A bus with no add for 24 hours is dropped once
                // its queue is empty.
                if (bus.isInactived() && !bus.isSending()) {
                    removeList.add(key);
                }
            }
            for (Long key : removeList) {
                busSendingMap.remove(key);
            }
        }, 1, 1, TimeUnit.HOURS);
        this.resendEngineer = new ResenderEngineer();
        this.ackChecker = ackChecker;
        // A null realSender fails here with NullPointerException, because a bound method reference
        // checks its receiver when it is created.
        this.realSender = realSender::send;
    }

    ResenderEngineer ref() {
        return this.resendEngineer;
    }

    /**
     * 设置重发间隔
     *
     * @param resendSeconds 重发的秒数
     * @return 自己
     */
    public Resender<Pack, Param, Ack> resendSeconds(long resendSeconds) {
        // The interval is kept by the engine, which runs the resend tasks.
        this.resendEngineer.resendSeconds(resendSeconds);
        return this;
    }

    /**
     * Per-message timing and state record, shared with listeners and result handlers as
     * ISendContext.
     */
    static class SendContext implements ISendContext {

        private static final long serialVersionUID = 1L;
        int sendTimes = 0;
        LocalDateTime createTime = LocalDateTime.now();
        LocalDateTime firstSendTime;
        LocalDateTime lastSendTime;
        LocalDateTime finishTime;
        SendState sendState = ISendContext.SendState.WAITING;

        /**
         * The first call moves the state from WAITING to SENDING and fixes firstSendTime; each
         * call counts one send and updates lastSendTime.
         */
        public void sendTimeIncrement() {
            this.sendTimes++;
            LocalDateTime now = LocalDateTime.now();
            if (this.firstSendTime == null) {
                this.firstSendTime = now;
                this.sendState = ISendContext.SendState.SENDING;
            }
            this.lastSendTime = now;
        }

        /**
         * Sets the final state once the message is acked (true) or expires (false).
         */
        public void sendFinished(boolean sucess) {
            this.finishTime = LocalDateTime.now();
            this.sendState = sucess ? ISendContext.SendState.SENT_SUCESS//
                    : ISendContext.SendState.SENT_FAILTURE;
        }

        @Override
        public int sendTimes() {
            return this.sendTimes;
        }

        @Override public LocalDateTime createTime() {
            return this.createTime;
        }

        @Override
        public LocalDateTime firstSendTime() {
            return this.firstSendTime;
        }

        @Override
        public LocalDateTime lastSendTime() {
            return this.lastSendTime;
        }

        @Override
        public LocalDateTime finishTime() {
            return this.finishTime;
        }

        @Override
        public SendState sendState() {
            return this.sendState;
        }

        @Override
        public String toString() {
            return sendState() + ",sendTimes:" + sendTimes() + ",duration:" + duration()
                    + ",create:" + createTime() + ",firstSendTime:" + firstSendTime()
                    + ",lastSendTime:" + lastSendTime() + ",finishTime:" + finishTime();
        }
    }

    public void add(Long busId, Pack pack, LocalDateTime expiredTime //
            , boolean waitAck, Param param) {
        // Delegates with no result handler.
        add(busId, pack, expiredTime, waitAck, param, null);
    }

    /**
     *
     * 添加一个要发送的数据。<br>
     * 同一个busId的数据，队列会依次发送;
     * 如果waitAckResult=true，并且未收到对应的回执,
     * 这些消息会被每隔{@link #resendSeconds(long)}
     * 重发一次，直到过期时间
     *
     * @param busId 业务号，相同业务会保序发送
     * @param pack 消息实体
     * @param expiredTime 消息的过期时间
     * @param waitAckResult 是否等待ACK返回
     * @param param 自定义属性
     * @param sendResultHandler 发送结果的回调函数
     */
    protected void add(Long busId, Pack pack, LocalDateTime expiredTime //
            , boolean waitAckResult, Param param//
            , ExceptionBiConsumer<Ack, ISendContext> sendResultHandler) {
        // computeIfAbsent on the concurrent map gives concurrent adds for one busId the same bus.
        SendBus bus = this.busSendingMap.computeIfAbsent(busId, id -> new SendBus(id));
        ISendPackParams2<Pack, Param, Ack> params = toSendPackParams(busId, pack, expiredTime//
                , waitAckResult, param, realSender, sendResultHandler);
        bus.addNewSendData(params);
    }

    public void ack(Long busId, Ack ackPack) {
        // ACKs for unknown buses are ignored, as are ACKs that do not match the current head.
        SendBus bus = this.busSendingMap.get(busId);
        if (bus != null) {
            bus.handleAck(ackPack);
        }
    }

    /**
     *
     * 正在发送的业务的数量
     *
     */
    public long sendingBusCount() {
        // A bus counts as sending while its queue is non-empty; the head stays queued until it is
        // acked or expires.
        return this.busSendingMap.values().stream().filter(SendBus::isSending).count();
    }

    public Map<Long, Long> busPendingPackCountMap() {
        // Maps each busId to its queue length, the in-flight head included; buses with empty
        // queues are left out.
        return this.busSendingMap.values().stream().filter(SendBus::isSending)
                .collect(Collectors.toMap(SendBus::busId, SendBus::getQueueSize));
    }

    /**
     *
     * 监听消息已发送事件的监听器
     *
     * @param lis
     * @return Resender自己,方便链式调用
     */
    public Resender<Pack, Param, Ack> addSendEventListener(ISendEventListener<Pack, Param, Ack> lis) {
        this.sendEventListenerSet.add(lis);
        return this;
    }

    /**
     *
     * 监听消息已收到应答事件的监听器
     *
     * @param lis
     * @return Resender自己,方便链式调用
     */
    public Resender<Pack, Param, Ack> addSendAckEventListener(IAckEventListener<Pack, Param, Ack> lis) {
        this.sendAckEventListenerSet.add(lis);
        return this;
    }

    /**
     *
     * 监听消息发送超时事件的监听器
     *
     * @param lis
     * @return Resender自己,方便链式调用
     */
    public Resender<Pack, Param, Ack> addSendExpiredEventListener(IExpiredEventListener<Pack, Param, Ack> lis) {
        this.sendExpiredEventListenerSet.add(lis);
        return this;
    }

    private void notifySendEvent(//
            ISendPackParams2<Pack, Param, Ack> params, int sendTimes) {
        this.sendEventListenerSet.stream().forEach(lis -> {
            // Each listener call becomes a separate task for queueConsumer.
            queueConsumer.accept(() -> {
                lis.sendEvent(params, sendTimes);
            });
        });
    }

    /**
     * Holds recent first-send ACK times in milliseconds for ackMillnsAvg.
     */
    Recently<Long> sendMillsRecently = new Recently<>(4);

    long ackMillnsAvg() {
        OptionalDouble ret = sendMillsRecently.values().stream().mapToLong(l -> l).average();
        // Example: kept values 100, 200 and 400 average to 233; with none kept the result is -1.
        return ret.isPresent() ? (long) ret.getAsDouble() : -1;
    }

    private void notifySendAckEvent(ISendPackParams2<Pack, Param, Ack> params//
            , Ack ack) {
        SendContext sendContext = params.sendContext();
        // Only ACKs to the first send are timed, so a pack acked after resends does not raise the
        // average; the time comes from the context's duration().
        if (sendContext.sendTimes() == 1) {
            this.sendMillsRecently.push(sendContext.duration().toMillis());
        }
        this.sendAckEventListenerSet.stream().forEach(lis -> queueConsumer.accept(() -> {
            lis.sendAckEvent(params, ack, params.sendContext());
        }));
    }

    private void notifySendExpiredEvent(ISendPackParams2<Pack, Param, Ack> params //
            , int sendTimes) {
        this.sendExpiredEventListenerSet.stream().forEach(lis -> queueConsumer.accept(() -> {
            lis.sendExpiredEvent(params, sendTimes, params.sendContext());
        }));
    }

    /**
     * Queues the handler with the ACK, which is null when the pack expired or was skipped as
     * expired; with no handler nothing is queued.
     */
    private void callback(Ack ackPack, ISendPackParams2<Pack, Param, Ack> sendEvent) {
        ExceptionBiConsumer<Ack, ISendContext> resultHandler = sendEvent.sendResultHandler();
        if (resultHandler != null) {
            queueConsumer.accept(() -> {
                resultHandler.accept(ackPack, sendEvent.sendContext());
            });
        }

    }

    @Override
    public void close() throws IOException {
        this.resendEngineer.close();
        this.scheduledService.shutdownNow();
        this.queueConsumer.close();
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() //
                + "_sendingBusCount:" + sendingBusCount() //
                + "_queueAutoConsumer:" + this.queueConsumer //
                + "_ackMillnsAvg:" + ackMillnsAvg();
    }

    /**
     * FIFO queue for one busId whose head is the pack in flight; every method that offers to or
     * polls the queue is synchronized on the bus.
     */
    private class SendBus {

        private static final long serialVersionUID = 1L;
        final Long busId;
        private final ConcurrentLinkedQueue<ISendPackParams2<Pack, Param, Ack>> queue//
                = new ConcurrentLinkedQueue<>();
        /**
         * Refreshed only by addNewSendData; isInactived reads it for the hourly cleanup.
         */
        private long activeTime = System.currentTimeMillis();
        /**
         * Handle of the resend task for the current head, set when a waitAck pack is sent and
         * passed to removeSendTask on ACK.
         */
        volatile ResenderEngineer.ISendTaskRef ref;

        SendBus(Long busId) {
            this.busId = busId;
        }

        public Long busId() {
            return this.busId;
        }

        private ISendPackParams2<Pack, Param, Ack> getCurrent() {
            return this.queue.peek();
        }

        public long getQueueSize() {
            return this.queue.size();
        }

        boolean isSending() {
            return !this.queue.isEmpty();
        }

        synchronized void addNewSendData(ISendPackParams2<Pack, Param, Ack> sendEvent) {
            // Emptiness must be read before offer. Only an add to an empty queue starts sending;
            // otherwise the pack waits until earlier ones finish.
            boolean idle = getCurrent() == null;
            boolean sucess = queue.offer(sendEvent);
            // offer on this unbounded queue always returns true. A true result from the send means
            // the pack needed no ACK, so sendFinished pops it and sends on: adding pack A without
            // waitAck to an empty bus sends A, pops it and stops on the empty queue.
            if (sucess && idle && this.notifyChangedSendingObjectEvent()) {
                this.sendFinished();
            }
            this.activeTime = System.currentTimeMillis();
        }

        //如果收到了正确的ack，就会返回原来的Info
        synchronized ISendPackParams2<Pack, Param, Ack> handleAck(Ack ackPack) {
            ISendPackParams2<Pack, Param, Ack> sendEvent = getCurrent();
            if (sendEvent != null && ackChecker.test(sendEvent.pack(), ackPack)) {
                // The context is marked finished before listeners and the handler are queued, so
                // they see SENT_SUCESS and a finishTime.
                sendEvent.sendContext().sendFinished(true);
                notifySendAckEvent(sendEvent, ackPack);
                callback(ackPack, sendEvent);
                //关闭消息重发
                resendEngineer.removeSendTask(this.ref);
                // Pops the acked head and sends the next pending pack.
                this.sendFinished();
                return sendEvent;
            }
            return null;
        }

        /**
         * Sends the head. Returns true when it went without waitAck and so is finished at once; the
         * caller then calls sendFinished, which goes on to the next message in a loop.
         */
        private boolean notifyChangedSendingObjectEvent() {
            ISendPackParams2<Pack, Param, Ack> sendEvent = getCurrent();
            if (sendEvent != null) {
                // This one task makes the first send here and every resend the engine triggers;
                // each run counts in the context and raises a send event with the count it is
                // given.
                IntConsumer sendTask = times -> {
                    LanvaliaUtil.ExecuteWithCatchAny(
                            () -> sendEvent.sender().send(busId, sendEvent.pack()));
                    sendEvent.sendContext().sendTimeIncrement();
                    notifySendEvent(sendEvent, times);
                };
                // The first send is counted as 1.
                sendTask.accept(1);
                if (!sendEvent.waitAck()) {
                    return true;
                } else {
                    // The expiry callback is bound to this pack, so expiredEvent can tell whether
                    // it is still the head.
                    this.ref = resendEngineer.addSendTask(sendTask, sendEvent.expiredTime()//
                            , t -> this.expiredEvent(sendEvent, t));

                }
            }
            return false;
        }

        private synchronized void expiredEvent(ISendPackParams2<Pack, Param, Ack> sendEvent //
                , int sendTimes) {
            // An ACK may have finished this message while the engine was firing its expiry.
            if (getCurrent() != sendEvent) {
                return;
            }
            //移除这条消息
            sendEvent.sendContext().sendFinished(false);
            notifySendExpiredEvent(sendEvent, sendTimes);
            callback(null, sendEvent);
            this.sendFinished();
        }

        private boolean isInactived() {
            // True once 24 hours have passed since the last add.
            return System.currentTimeMillis() - this.activeTime > TimeUnit.HOURS.toMillis(24);
        }

        synchronized void sendFinished() {
            // Each pass pops the finished head, skips expired successors and sends the new head;
            // passes repeat while that send needed no ACK.
            do {
                ISendPackParams2<Pack, Param, Ack> skipNextExpiredPack = null;
                // now is taken once per pass, so every skipped pack is judged against the same
                // instant.
                LocalDateTime now = LocalDateTime.now();
                do {
                    //跳过的已过期消息按超时通知
                    if (skipNextExpiredPack != null) {
                        try {
                            // Skipped packs were never sent, so they report 0 sends and their
                            // contexts keep their WAITING state; a failure here is printed and the
                            // loop goes on.
                            Resender.this.notifySendExpiredEvent(skipNextExpiredPack, 0);
                            Resender.this.callback(null, skipNextExpiredPack);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                    // Example: with queue A (just acked), B (expired) and C (valid), A is polled,
                    // B is reported and polled, and C is then sent by the outer condition.
                    this.queue.poll();
                    skipNextExpiredPack = getCurrent();
                    //如果没有过期的，就会在while外的notify上触发
                } while (skipNextExpiredPack != null && skipNextExpiredPack.expiredTime().isBefore(now));
                //发送队列中的下一条; one sent without waitAck is finished at once, so the loop goes on
            } while (this.notifyChangedSendingObjectEvent());
        }
    }

    /**
     * Single-threaded; it runs only the bus cleanup task and is shut down by close.
     */
    private final ScheduledExecutorService scheduledService
            = Executors.newSingleThreadScheduledExecutor();

    private static <Pack, Param, Ack> ISendPackParams2<Pack, Param, Ack> toSendPackParams(//
            Long busId, //
            Pack pack, LocalDateTime expiredTime//
            , boolean waitAckResult//
            , Param param//
            , ISender<Pack> sender//
            , ExceptionBiConsumer<Ack, ISendContext> sendResultHandler//
    ) {
        // Packs the arguments into a tuple read by the returned view. Each view gets its own new
        // SendContext, so createTime is the moment of add.
        Tuple7<Long//
                , Pack //
                , LocalDateTime //
                , Boolean //
                , Param//
                , ISender<Pack>//
                , ExceptionBiConsumer<Ack, ISendContext>> tuple = Tuple.of(//

                busId//
                , pack//
                , expiredTime//
                , waitAckResult//
                , param//
                , sender//
                , sendResultHandler);
        return new ISendPackParams2<Pack, Param, Ack>() {
            SendContext sendContext = new SendContext();

            @Override
            public Long busId() {
                return tuple.first();
            }

            @Override
            public Pack pack() {
                return tuple.second();
            }

            @Override
            public LocalDateTime expiredTime() {
                return tuple.third();
            }

            @Override
            public boolean waitAck() {
                return tuple.forth();
            }

            @Override
            public Param param() {
                return tuple.fifth();
            }

            @Override
            public ISender<Pack> sender() {
                return tuple.sixth();
            }

            @Override
            public ExceptionBiConsumer<Ack, ISendContext> sendResultHandler() {
                return tuple.seventh();
            }

            @Override
            public String toString() {
                return tuple.toString();
            }

            @Override public SendContext sendContext() {
                return this.sendContext;
            }
        };
    }

    /**
     * Internal view that also exposes the pack's SendContext.
     */
    private interface ISendPackParams2<Pack, Param, Ack>
            extends ISendPackParams<Pack, Param, Ack> {

        SendContext sendContext();
    }
}
