/*
 * Runs submitted ITask objects on daemon worker threads fed by a blocking queue, so callers of
 * accept hand work off without waiting. The single-thread form uses the queue it is given and
 * takes one task at a time; the multi-thread form shares one unbounded transfer queue among
 * threadNum workers that drain batches of up to itemCountMax tasks. close sets cancel and
 * interrupts every worker, which ends the loops.
 */
package cn.lanvalia.util;

import cn.lanvalia.util.function.ExceptionConsumer;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TransferQueue;
import java.util.function.Consumer;

/**
 * Queue Consumer
 */
public class QueueConsumer implements Consumer<ITask> ,AutoCloseable {

	private static final long serialVersionUID = 4800910141074860566L;

	public final static QueueConsumer of(String threadName){
		// Single worker over an ArrayBlockingQueue holding up to 100000 tasks.
		return of(threadName, 100000);
	}

	@Deprecated
	public final static QueueConsumer of(String threadName, BlockingQueue<ITask> queue){
		return new QueueConsumer(threadName, queue);
	}

	public static QueueConsumer of(String threadName, int queueCapacity){
		return of(threadName, new ArrayBlockingQueue<>(queueCapacity));
	}

	public static QueueConsumer of(String threadName,int queueCapacity,int threadCount){
		// Each worker drains batches of at most 10 tasks.
		return new QueueConsumer(threadName,queueCapacity,threadCount,10);
	}

	private final String threadName;
	private int threadNum;
	private final BlockingQueue<ITask> taskQueue;

	private QueueConsumer(String threadName,BlockingQueue<ITask> queue) {
		this.threadName = threadName;
		this.threadNum = 1;
		taskQueue = queue;

		// take blocks until a task arrives; an interrupt from close breaks it out through
		// InterruptedException.
		Thread backThread = LanvaliaUtil.StartDaemonThread(threadName, () -> {
			try {
				while(!cancel) {
					taskQueue.take().executeWithCatchAny();
				}
			} catch (InterruptedException e) {
				return;
			} finally {
				System.out.println("Exception: Thread:" + threadName + " is exited.");
			}
		});

		backThreads.add(backThread);
	}

	private QueueConsumer(String threadName, int queueCapacity,int threadNum,int itemCountMax){
		this.threadName = threadName;

		TransferQueue<ITask> queue = new LinkedTransferQueue<>();

		// The queue itself has no bound; instead a job registered with MinuteTimer discards every
		// pending task once the size exceeds queueCapacity, so dropped tasks never run.
		MinuteTimer.of().add(() -> {
			if(queue.size() > queueCapacity){
				System.out.println("WARN:" + LocalDateTime.now() + ", " + threadName + " clearQueue:" + queue.size());
				queue.clear();
			}
		});

		this.taskQueue = queue;
		this.threadNum = threadNum;

		for (int i = 0; i < threadNum; i++) {
			// Workers are named by suffixing the index: "io" with three threads gives io0, io1,
			// io2.
			String name = threadName + i;
			Thread backThread = LanvaliaUtil.StartDaemonThread(name, () -> {
				try {
					List<ITask> tasks = new ArrayList<>();
					while (!cancel) {
						// Draining a batch avoids one blocking take per task; when nothing is
						// ready the worker blocks on take for a single task rather than spinning.
						int count = queue.drainTo(tasks, itemCountMax);
						if (count == 0) {
							taskQueue.take().executeWithCatchAny();
						} else {
							for (ITask task : tasks) {
								task.executeWithCatchAny();
							}
							tasks.clear();
						}
					}
				} catch (InterruptedException e) {
					return;
				} finally {
					System.out.println("Exception: Thread:" + name + " is exited.");
				}
			});

			backThreads.add(backThread);
		}
	}

	/**
	 * Field initializers run before either constructor body, so this list exists when the
	 * constructors add threads.
	 */
	private final List<Thread> backThreads = new ArrayList<>();

	private boolean cancel = false;

	private long taskCount = 0;

	@Override
	public synchronized void accept(ITask task) {
		// The count rises even when offer rejects the task because a bounded queue is full.
		taskCount++;
		taskQueue.offer(task);
	}

	public long acceptTaskCount() {
		return taskCount;
	}

	public int size() {
		return taskQueue.size();
	}

	public <D> Consumer<D> toView(ExceptionConsumer<D> dataHandler){
		return data -> {
			// Each datum becomes one queued task, so dataHandler runs on a worker thread, not the
			// caller's.
			accept(() -> dataHandler.accept(data));
		};
	}

	public Collection<ITask> getQueue(){
		// A read-only live view; it reflects tasks added or removed after the call.
		return Collections.unmodifiableCollection(taskQueue);
	}

	@Override
	public void close() {
		cancel = true;
		backThreads.stream().forEach(Thread::interrupt);
	}
	
	@Override
	public String toString() {
		// For example "io_Thread:3_queueSize:0".
		return this.threadName + "_Thread:" + this.threadNum + "_queueSize:" + size();
	}


}
