/*
 * Checks ConcurrentBusExecutor, which runs tasks of one key one after another and tasks of
 * different keys in parallel. Four key-1 tasks stay blocked behind a latch while key-2 tasks
 * finish. size() and toMap() count tasks waiting behind a running one, per key in toMap(), and
 * total() counts every accepted task. A task that throws, checked or unchecked, does not stop the
 * next task with its key.
 */
package cn.lanvalia.util.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanvalia.util.resend.ResenderTest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class ConcurrentBusExecutorTest {

    @Test
    void runsTasksSeriallyPerKeyAndKeysInParallel() throws Exception {
        ConcurrentBusExecutor executor = new ConcurrentBusExecutor(3);
        CountDownLatch gate = new CountDownLatch(1);
        CountDownLatch key2Done = new CountDownLatch(1);
        List<String> done = new CopyOnWriteArrayList<>();
        // running and overlaps record whether two key-1 tasks ever ran at the same time.
        AtomicInteger running = new AtomicInteger();
        AtomicInteger overlaps = new AtomicInteger();
        for (int i = 1; i <= 4; i++) {
            int n = i;
            executor.accept(1L, () -> {
                if (running.incrementAndGet() > 1) {
                    overlaps.incrementAndGet();
                }
                // Only task 1 blocks, so tasks 2 to 4 wait behind it.
                if (n == 1) {
                    assertTrue(gate.await(5, TimeUnit.SECONDS));
                }
                Thread.sleep(20);
                running.decrementAndGet();
                done.add("1." + n);
                if (n == 2) {
                    throw new IllegalStateException("a failing task does not stop the next");
                }
            });
        }
        // Once a worker has taken task 1, three key-1 tasks are still waiting.
        ResenderTest.await(() -> executor.size() == 3);
        assertEquals(Map.of(1L, 3), executor.toMap());
        // key 2 runs while key 1's first task holds its worker
        executor.accept(2L, () -> done.add("2.1"));
        executor.accept(2L, () -> {
            throw new Exception("failing");
        });
        executor.accept(2L, key2Done::countDown);
        // Key 2 finishes while key 1 is blocked, so it is not stuck behind key 1's tasks.
        assertTrue(key2Done.await(5, TimeUnit.SECONDS));
        // The three waiting key-1 tasks are still counted, and key 2 has none left.
        assertEquals(3, executor.size());
        // Four key-1 and three key-2 tasks were accepted.
        assertEquals(7, executor.total());
        gate.countDown();
        ResenderTest.await(() -> done.size() == 5);
        // 2.1 comes first because key 1 was held at the gate. Key-1 tasks finish in order,
        // including 1.2, which adds its entry before it throws.
        assertEquals(List.of("2.1", "1.1", "1.2", "1.3", "1.4"), done);
        assertEquals(0, overlaps.get());
        ResenderTest.await(() -> executor.size() == 0);
        assertEquals(Map.of(), executor.toMap());
        assertEquals(7, executor.total());
    }
}
