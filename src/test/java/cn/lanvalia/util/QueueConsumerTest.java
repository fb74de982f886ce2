/*
 * Checks QueueConsumer, which runs accepted tasks on named worker threads. With one worker, tasks
 * run in the order they were accepted, and a task that throws does not stop the worker. Every task
 * is counted, including one sent through a view. With two workers sharing the queue, several tasks
 * all finish. Each test waits on a latch that its last task counts down, since the tasks run
 * asynchronously; try-with-resources closes the queue.
 */
package cn.lanvalia.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

class QueueConsumerTest {

	@Test
	void runsTasksInOrderOnItsWorker() throws InterruptedException {
		List<String> ran = Collections.synchronizedList(new ArrayList<>());
		CountDownLatch done = new CountDownLatch(1);
		try (QueueConsumer q = QueueConsumer.of("qc-test")) {
			// The text shows the queue name, the worker count and the current queue size, and
			// nothing has been queued yet.
			assertEquals("qc-test_Thread:1_queueSize:0", q.toString());
			q.accept(() -> ran.add("1@" + Thread.currentThread().getName()));
			// The failing task is still counted, so acceptTaskCount expects 4: the plain task,
			// this one, the view's task and the latch task.
			q.accept(() -> { throw new IOException("a failing task does not stop the worker"); });
			Consumer<String> view = q.toView(s -> ran.add(s));
			view.accept("2");
			// This is queued last, so on a single worker the latch opens only after the earlier
			// tasks have run.
			q.accept(done::countDown);
			assertTrue(done.await(2, TimeUnit.SECONDS));
			// The worker thread carries the queue name, and the thrown IOException added nothing
			// to the list.
			assertEquals(Arrays.asList("1@qc-test", "2"), ran);
			assertEquals(4, q.acceptTaskCount());
		}
	}

	@Test
	void sharedQueueWorkers() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(5);
		try (QueueConsumer q = QueueConsumer.of("qc-pool", 100, 2)) {
			assertTrue(q.toString().startsWith("qc-pool_Thread:2_"));
			for (int i = 0; i < 5; i++) {
				q.accept(done::countDown);
			}
			assertTrue(done.await(2, TimeUnit.SECONDS));
		}
	}
}
