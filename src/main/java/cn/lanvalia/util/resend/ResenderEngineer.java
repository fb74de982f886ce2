/*
 * Runs repeating send tasks on one daemon worker thread that wakes every 100 ms. addSendTask wraps
 * the callbacks and queues the wrapper, which first comes due one interval after it is created. On
 * each tick the worker takes due tasks from the head of the queue and calls the send callback,
 * then requeues the task for another interval. Once a task's expiry time has passed, its expiry
 * callback runs once and the task is dropped. Tasks cancelled through removeSendTask are discarded
 * when they next come due.
 */
package cn.lanvalia.util.resend;

import cn.lanvalia.util.LanvaliaUtil;

import java.io.Closeable;
import java.time.LocalDateTime;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 添加一个可重复执行的任务，每隔特定时间执行一次，加入队列即开始，直到明确通知取消或超过指定时间后才自动取消
 *
 */
class ResenderEngineer implements Closeable {

    private static final long serialVersionUID = -7775477028134507369L;

    private final long TICK_TIME = 100L;

    /**
     * Interval between sends, 20 seconds unless changed. It is read when a task is created and
     * each time one is requeued, so a change applies only to schedules made after it.
     */
    private final AtomicLong resendSeconds = new AtomicLong(20L);

    public ResenderEngineer resendSeconds(long resendSeconds) {
        this.resendSeconds.set(resendSeconds);
        return this;
    }

    private long resendSeconds() {
        return resendSeconds.get();
    }

    private volatile boolean cancel = false;

    private final BlockingQueue<TaskWrapper> sendingQueue = new LinkedBlockingQueue<TaskWrapper>();
    // 待发送的任务队列


    /**
     * 添加一个任务
     */
    public ISendTaskRef addSendTask(IntConsumer send, LocalDateTime expiredTime, IntConsumer expiredEventListener) {
        // 将要进入队列的任务
        TaskWrapper task = new TaskWrapper(send, expiredTime, expiredEventListener);
        // No wake-up is needed, because the worker polls the queue on every tick.
        sendingQueue.offer(task);
        return task;
    }

    public void removeSendTask(ISendTaskRef taskRef) {
        if (taskRef instanceof TaskWrapper) {
            TaskWrapper wrapper = (TaskWrapper) taskRef;
            // Only marks the task, which stays queued until it comes due and the worker then drops
            // it without sending or expiring it. Refs that did not come from addSendTask are
            // ignored.
            wrapper.cancel();
        }
    }

    public interface ISendTaskRef {
    }

    private final Thread worker = LanvaliaUtil.StartDaemonThread("Resend.worker", () -> {
        int frame = 0;
        TaskWrapper taskWrapper;
        while (!cancel) {
            // 主循环
            frame++;
            // 在这里处理即将发送的任务
            LocalDateTime currentTime = LocalDateTime.now();
            // Only the head is examined, and the loop stops at the first task that is not yet due.
            // Every task is queued with a due time of now plus the interval, so the head is
            // normally the earliest due.
            while ((taskWrapper = sendingQueue.peek()) != null) {
                // 队列循环
                LocalDateTime jobPlanTime = taskWrapper.getTimeoutTime();
                // The second check, against a fresh clock, also takes tasks that fell due while
                // this tick was running.
                if (jobPlanTime.isBefore(currentTime) || jobPlanTime.isBefore(LocalDateTime.now())) {
                    // 任务已超过计划执行时间 则执行之
                    sendingQueue.poll();
                    // A cancelled task skips both branches and is never offered back, which is how
                    // removal takes effect.
                    if (!taskWrapper.isCancel()) {
                        // 在这里处理未被取消的任务
                        if (taskWrapper.expiredTime().isAfter(currentTime)) {
                            // 任务尚未过期，正常执行之
                            try {
                                taskWrapper.notifyResendEvent(currentTime);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // 重新加入队列
                            LocalDateTime nextPlanTime = currentTime.plusSeconds(resendSeconds());
                            // With the default 20 s, a task sent on a tick at 10:00:00.3 next
                            // comes due at 10:00:20.3 and is sent on the first tick after that.
                            taskWrapper.initTimeoutTime(nextPlanTime);
                            sendingQueue.offer(taskWrapper);
                        } else {
                            try {
                                // Expiry is judged against the time at the start of the tick. The
                                // listener runs once and the task is not requeued, so it leaves
                                // the queue.
                                taskWrapper.expired(currentTime);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    break; // 首个任务也未到执行时间
                }
            }
            if (frame % 4095 == 0) {

            }
            // 休眠
            try {
                // An interrupt from close ends this sleep early, and the loop then sees cancel and
                // exits.
                Thread.sleep(TICK_TIME);
            } catch (InterruptedException ex) {
                Logger.getLogger(ResenderEngineer.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    });

    public int getQueueSize() {
        return sendingQueue.size();
    }

    @Override
    public void close() {
        cancel = true;
        worker.interrupt();
    }

    /**
     * Per-task state shared with the worker. After construction, sendTimes and timeoutTime are
     * changed only on the worker thread, while cancel is volatile because removeSendTask sets it
     * from the caller's thread.
     */
    private class TaskWrapper implements ISendTaskRef {
        private static final long serialVersionUID = 1;
        private final LocalDateTime createTime = LocalDateTime.now();
        private final IntConsumer task;
        private final LocalDateTime expiredTime;
        private final IntConsumer expiredEventListener;
        private int sendTimes = 0;
        private LocalDateTime timeoutTime;


        TaskWrapper(IntConsumer task, LocalDateTime expiredTime, IntConsumer expiredEventListener) {
            this.task = task;
            this.expiredTime = expiredTime;
            this.expiredEventListener = expiredEventListener;
            // The first send is due one interval after creation, not immediately.
            timeoutTime = LocalDateTime.now().plusSeconds(resendSeconds());
        }

        public void notifyResendEvent(LocalDateTime currentTime) {
            sendTimes++;
            // The callback receives one more than the sends made so far, so the first call passes
            // 2 and the second passes 3.
            LanvaliaUtil.ExecuteWithCatchAny(() -> task.accept(1 + sendTimes));
        }

        public LocalDateTime expiredTime() {
            return expiredTime;
        }

        public LocalDateTime getCreateTime() {
            return createTime;
        }


        public LocalDateTime getTimeoutTime() {
            return timeoutTime;
        }

        public void initTimeoutTime(LocalDateTime timeoutTime) {
            this.timeoutTime = timeoutTime;
        }

        private void expired(LocalDateTime currentTime) {
            // Receives the same count as the send callback, for example 1 if the task expired
            // before any send.
            expiredEventListener.accept(1 + sendTimes);
        }

        private volatile boolean cancel = false;

        public boolean isCancel() {
            return cancel;
        }

        public void cancel() {
            cancel = true;
        }
    }
}
