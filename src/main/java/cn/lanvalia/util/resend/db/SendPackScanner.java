/*
 * Constructing the scanner starts a daemon loader thread that runs the init callback once, then
 * repeatedly calls packScanner with a register that adds each pack to a Resender. Between scans
 * the thread sleeps 200 ms. When recent rounds found nothing, it also waits up to a further second
 * or until notifyRecheck is called. Acks go straight to the Resender, and close stops the loader
 * before closing the Resender.
 */
package cn.lanvalia.util.resend.db;

import cn.lanvalia.util.LanvaliaUtil;
import cn.lanvalia.util.function.ExceptionConsumer;
import cn.lanvalia.util.resend.ISender;
import cn.lanvalia.util.resend.Resender;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;

/**
 * 循环扫描待发送载荷，并将其添加到重发服务；重发服务负责发送、回执匹配与过期处理。
 *
 */
public class SendPackScanner<Pack, Param, Ack> implements Closeable {
    private static final long serialVersionUID = 1L;

    private final Resender<Pack, Param, Ack> busResender;

    public Resender<Pack, Param, Ack> ref() {
        return busResender;
    }

    private volatile boolean cancel = false;

    /**
     * Decaying count of recently registered packs, halved before each scan and touched only on the
     * loader thread.
     */
    private int newPackHotPower;

    private Thread loaderThread;

    private long sleepMillns = 200L;

    private final Object loadDelayLock = new Object();

    /**
     * packScanner  传入匿名函数，以进行待发送载荷数据加载（包括添加到发送任务队列）
     *
     * @param initPackChecker 应只执行一次
     * @param packScanner     循环执行以扫描新包
     * @param ackChecker      如何识别发送-接收的回执匹配
     * @param realSender      实际使用的发送器
     */
    public SendPackScanner(
            Runnable initPackChecker, ExceptionConsumer<ISendPackRegister<Pack, Param>> packScanner,
            BiPredicate<Pack, Ack> ackChecker, ISender<Pack> realSender) {
        this.busResender = new Resender<>(ackChecker, realSender);
        // 扫描线程：每轮间隔sleepMillns，无新包时再最多等待1秒
        loaderThread = LanvaliaUtil.StartDaemonThread("dbloaderThread", () -> {
            if (initPackChecker != null)
                initPackChecker.run();

            ISendPackRegister<Pack, Param> sendPackRegister = (busId, pack, expiredTime, waitAck, param) -> {
                busResender.add(busId, pack, expiredTime, waitAck, param);
                newPackHotPower++;
            };
            while (!cancel) {
                try {
                    // A round that registers 3 packs leaves the count at 3. The next empty round
                    // halves it to 1 and skips the wait, and the empty round after that halves it
                    // to 0 and waits.
                    newPackHotPower /= 2;
                    packScanner.accept(sendPackRegister);
                } catch (Throwable e) {
                    // A failing scan is logged, and the loop carries on with the next round.
                    e.printStackTrace();
                }
                // 循环间隔
                try {
                    TimeUnit.MILLISECONDS.sleep(sleepMillns);
                    if (newPackHotPower == 0) {
                        // 无新包的时候延迟，加长发送任务加入时间
                        synchronized (loadDelayLock) {
                            // notifyRecheck ends this wait early. A notify sent while the loader
                            // is sleeping or scanning finds no waiter and is not kept.
                            loadDelayLock.wait(1000);
                        }
                    }
                } catch (InterruptedException ex) {
                    // An interrupt, such as the one close sends, ends the loop.
                    cancel = true;
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * 反馈载荷回执结果
     *
     * @param busId 目标编号
     */
    public void ack(Long busId, Ack ackPack) {
        busResender.ack(busId, ackPack);
    }

    /**
     * 通知立即重新检测，以实现对新紧急发送任务延迟的最小化
     */
    public void notifyRecheck() {
        synchronized (loadDelayLock) {
            loadDelayLock.notify();
        }
    }

    public Resender<Pack, Param, Ack> busResender() {
        return busResender;
    }

    @Override
    public void close() throws IOException {
        cancel = true;
        loaderThread.interrupt();
        busResender.close();
    }

    public static void main(String[] args) {
    }

    public interface ISendPackRegister<Pack, Param> {
        /**
         * Called by the scan once per pack. param travels with the pack into the Resender and
         * comes back in its events.
         */
        void add(Long busId, Pack pack, LocalDateTime expiredTime, boolean waitAck, Param param);
    }

}
