/*
 * Exercises Resender with String packs and acks. The send function records "bus:pack" in sent,
 * while the listeners and the per-pack result callbacks append to events and states. The tests
 * cover per-bus ordering with head-only ack matching, resending each second until an ack or
 * expiry, and expired queued packs being reported without being sent. They also cover a long run
 * of no-ack packs flushed by one ack, and close ending the threads the resender started.
 */
package cn.lanvalia.util.resend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static cn.lanvalia.util.resend.ISendContext.SendState.SENT_FAILTURE;
import static cn.lanvalia.util.resend.ISendContext.SendState.SENT_SUCESS;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

public class ResenderTest {

    /**
     * Polls every 20 ms and fails through assertTrue once five seconds pass; the condition is
     * checked before each sleep, so a condition that already holds returns at once.
     */
    public static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (!done.call()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(20);
        }
    }

    final List<String> sent = new CopyOnWriteArrayList<>();
    final List<String> events = new CopyOnWriteArrayList<>();
    final Map<String, ISendContext.SendState> states = new ConcurrentHashMap<>();

    /**
     * The ack predicate matches only "ack:" plus the pack, so a test acks a pack by passing that
     * text on its bus; resendSeconds(1) keeps resend rounds well inside await's five seconds.
     */
    Resender<String, String, String> resender() {
        return new Resender<String, String, String>((pack, ack) -> ack.equals("ack:" + pack),
                (busId, pack) -> sent.add(busId + ":" + pack))
                .resendSeconds(1)
                .addSendAckEventListener((p, ack, cxt) -> events.add("ack " + p.pack() + " " + ack))
                .addSendExpiredEventListener((p, times, cxt) -> events.add("expired " + p.pack() + " " + times));
    }

    /**
     * Expiry is now plus expireMillis, so a negative value makes a pack that has already expired;
     * the callback records the context's send state and the ack, which is null for an expired
     * pack.
     */
    void add(Resender<String, String, String> r, long bus, String pack, long expireMillis, boolean waitAck) {
        r.add(bus, pack, LocalDateTime.now().plusNanos(expireMillis * 1_000_000), waitAck, null,
                (ack, cxt) -> {
                    states.put(pack, cxt.sendState());
                    events.add("result " + pack + " " + ack);
                });
    }

    @Test
    void sendsInOrderPerBusAndResendsUntilAckedOrExpired() throws Exception {
        try (Resender<String, String, String> r = resender()) {
            add(r, 1, "a1", 10_000, true);
            add(r, 1, "a2", 10_000, true);
            add(r, 2, "b1", 1_500, true);
            add(r, 3, "c1", 10_000, false);
            // the first of each bus goes out at once, a2 waits for a1's ack
            assertEquals(List.of("1:a1", "2:b1", "3:c1"), sent);
            // Only buses 1 and 2 count as sending, because c1 on bus 3 does not wait for an ack.
            assertEquals(2, r.sendingBusCount());
            r.ack(1L, "ack:a2"); // only the head is matched
            r.ack(1L, "ack:b1");
            r.ack(2L, "ack:a1"); // a bus's head only
            // None of the three acks matched the head of its bus, so nothing more went out.
            assertEquals(3, sent.size());
            r.ack(1L, "ack:a1");
            assertEquals("1:a2", sent.get(3));
            // b1 was sent at once and resent after a second before its 1.5-second expiry, and the
            // expired event reports 2.
            await(() -> events.contains("expired b1 2"));
            await(() -> events.contains("result b1 null"));
            assertTrue(events.contains("ack a1 ack:a1"));
            assertTrue(events.contains("result a1 ack:a1"));
            assertEquals(Map.of("a1", SENT_SUCESS, "b1", SENT_FAILTURE), states);
            assertTrue(sent.stream().filter("2:b1"::equals).count() >= 2, "b1 resent: " + sent);
            // waitAck=false: sent once, no ack, expiry or result event
            assertEquals(1, sent.stream().filter("3:c1"::equals).count());
            assertTrue(events.stream().noneMatch(e -> e.contains("c1")), events.toString());
        }
    }

    @Test
    void expiredPacksBehindTheHeadAreReportedInOrderAndNotSent() throws Exception {
        try (Resender<String, String, String> r = resender()) {
            add(r, 5, "x1", 10_000, true);
            // Negative expiries queue x2 and x3, already expired, behind the head x1.
            add(r, 5, "x2", -1_000, true);
            add(r, 5, "x3", -1_000, true);
            add(r, 5, "x4", 10_000, true);
            r.ack(5L, "ack:x1");
            // Once x1 is acked, x2 and x3 are skipped without being sent, and x4 goes out as the
            // new head within the ack call.
            assertEquals(List.of("5:x1", "5:x4"), sent);
            // The expired events carry 0 because x2 and x3 were never sent, and x4 stays pending,
            // unacked.
            await(() -> events.size() == 6);
            assertEquals(List.of("ack x1 ack:x1", "result x1 ack:x1", "expired x2 0",
                    "result x2 null", "expired x3 0", "result x3 null"), events);
            assertEquals(1, r.busPendingPackCountMap().get(5L));
        }
    }

    @Test
    void manyPacksWithoutAckBehindAnAckedHeadAllGoOut() throws Exception {
        try (Resender<String, String, String> r = resender()) {
            add(r, 7, "h", 10_000, true);
            // The 20,000 no-ack packs queue behind h. The assertions right after ack, with no
            // await, show the ack flushes them all in order within that call and leaves no bus
            // sending.
            for (int i = 0; i < 20_000; i++) {
                r.add(7L, "n" + i, LocalDateTime.now().plusSeconds(10), false, null);
            }
            r.ack(7L, "ack:h");
            assertEquals(20_001, sent.size());
            assertEquals("7:n19999", sent.get(20_000));
            assertEquals(0, r.sendingBusCount());
        }
    }

    @Test
    void closeStopsEveryThreadItStarted() throws Exception {
        // Only threads that are new and in this thread group count; at least one must be
        // non-daemon, and close must end every one of them within await's time.
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Resender<String, String, String> r = resender();
        Set<Thread> started = new HashSet<>(Thread.getAllStackTraces().keySet());
        started.removeAll(before);
        started.removeIf(t -> t.getThreadGroup() != group);
        assertTrue(started.stream().anyMatch(t -> !t.isDaemon()), started.toString());
        r.close();
        await(() -> started.stream().noneMatch(Thread::isAlive));
    }
}
