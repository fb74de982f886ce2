/*
 * Drives SendPackScanner from an in-memory queue. Each scan round drains the queue into the
 * register, taking the bus from the pack's first character, and counts the round. The test checks
 * that notifyRecheck wakes an idle scanner quickly and that packs are queued per bus and sent head
 * first. It also checks that scanner.ack releases the next pack and that the init callback runs
 * once.
 */
package cn.lanvalia.util.resend.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import cn.lanvalia.util.resend.ResenderTest;
import org.junit.jupiter.api.Test;

class SendPackScannerTest {

    @Test
    void scansTheSourceIntoAResenderAndWakesOnRecheck() throws Exception {
        Queue<String> source = new ConcurrentLinkedQueue<>();
        List<String> sent = new CopyOnWriteArrayList<>();
        List<String> acked = new CopyOnWriteArrayList<>();
        AtomicInteger inits = new AtomicInteger();
        AtomicInteger rounds = new AtomicInteger();
        SendPackScanner<String, Integer, String> scanner = new SendPackScanner<String, Integer, String>(
                inits::incrementAndGet,
                register -> {
                    for (String pack; (pack = source.poll()) != null;) {
                        // For example "7a" goes to bus 7, expires a minute ahead, waits for an
                        // ack, and carries context 0.
                        register.add(Long.valueOf(pack.substring(0, 1)), pack, LocalDateTime.now().plusMinutes(1), true, 0);
                    }
                    rounds.incrementAndGet();
                },
                (pack, ack) -> ack.equals("ack:" + pack), (busId, pack) -> sent.add(pack));
        try (scanner) {
            scanner.busResender().addSendAckEventListener((p, ack, cxt) -> acked.add(ack));
            ResenderTest.await(() -> rounds.get() > 0);
            // an idle scanner waits a second between rounds unless told to recheck
            source.add("7a");
            long start = System.currentTimeMillis();
            // Calling notifyRecheck on every poll keeps waking the scanner until the pack is seen;
            // finishing under 800 ms shows the wake-up cut short the one-second idle wait.
            ResenderTest.await(() -> {
                scanner.notifyRecheck();
                return sent.contains("7a");
            });
            assertTrue(System.currentTimeMillis() - start < 800, "recheck took " + (System.currentTimeMillis() - start));
            source.add("7b");
            source.add("8a");
            scanner.notifyRecheck();
            ResenderTest.await(() -> sent.size() == 2);
            // 7b waits behind the unacked 7a, so bus 7 holds two packs and only 8a is newly sent.
            assertEquals(Map.of(7L, 2L, 8L, 1L), scanner.busResender().busPendingPackCountMap());
            assertEquals(List.of("7a", "8a"), sent);
            // The ack sends 7b within the call, so it is checked at once, while the ack listener
            // is awaited.
            scanner.ack(7L, "ack:7a");
            assertEquals(List.of("7a", "8a", "7b"), sent);
            ResenderTest.await(() -> acked.contains("ack:7a"));
            assertEquals(1, inits.get());
        }
    }
}
