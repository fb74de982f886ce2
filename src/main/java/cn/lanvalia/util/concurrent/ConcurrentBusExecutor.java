/*
 * Runs submitted tasks on a fixed pool of daemon worker threads. Tasks that share a key run one at
 * a time in submission order, while different keys run in parallel. accept wraps each task,
 * records it in the history and appends it to its key's bus, which is created on first use and
 * linked into a table that workers scan. A worker claims a bus through isReady, drains its queue
 * and then releases it through leaveQueue; that claim is what keeps a key's tasks serial.
 */
package cn.lanvalia.util.concurrent;

import cn.lanvalia.util.LanvaliaUtil;
import cn.lanvalia.util.ITask;
import cn.lanvalia.util.Recently;

import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;

public class ConcurrentBusExecutor implements BiConsumer<Long, ITask>{

  private static final long serialVersionUID = -6245783377880067812L;

  protected final Thread[] threads;

  /**
   * Used only to find or create a bus on submit; the linked table holds the same buses for the
   * workers and the statistics views to iterate.
   */
  private final Map<Long, BusContext> busMap= new ConcurrentHashMap<>();
  private final LinkedTable<BusContext> busLinkedTable = new LinkedTable<>(BusContext.class);

  private final Recently<TaskWrapper> taskHis;
  private final Recently<TaskWrapper> tooLongTimeTaskHis;

  public ConcurrentBusExecutor(int nThread) {

    this.taskHis = new Recently<>(30);
    this.tooLongTimeTaskHis= new Recently<>(15);

    threads = new Thread[nThread];

    for (int i = 0; i < nThread; i++) {
      threads[i] = LanvaliaUtil.StartDaemonThread("ConcurrentBusExecutor.worker" + i, ()->{

        // Each worker keeps its own position in the bus table, starting at the head.
        LinkedTable<BusContext>.LinkedNode previousNode = this.busLinkedTable.headNode();

        for (int frame = 0; ;frame ++) {

          final LinkedTable<BusContext>.LinkedNode nextWaitingNode = nextWaitingBus(previousNode);
          // No bus is both non-empty and unclaimed, so the worker waits 100 ms before scanning
          // again instead of spinning.
          if (nextWaitingNode == null) {
            Thread.sleep(100);
            continue;
          }

          // Remembered so that the next search starts from the bus just served.
          previousNode = nextWaitingNode;
          final BusContext bus = nextWaitingNode.get();

          // the bus is released for other workers once its queue is drained
          try (CloseRegister end = CloseRegister.of(bus::leaveQueue)) {
            TaskWrapper task;
            // One claim can run many tasks. A task pushed after the last poll but before release
            // stays queued and is found by a later scan, because isReady checks only the queue and
            // the claim flag.
            while ((task = bus.pollTask()) != null) {
              try {
                task.execute();
              } catch (Throwable ex) {
                ex.printStackTrace();
              }
            }
          }
        }
      });
    }

    log("\n init finished.");
  }

  @Override
  public void accept(Long busKey, ITask task) {
    TaskWrapper taskWrap = new TaskWrapper(busKey, task);
    log("push()" + busKey + ", " + task);
    // Recorded in the history before queuing, so the task appears there even before any worker
    // starts it.
    taskHis.push(taskWrap);
    // Bus creates the key's context on first use; no worker is woken, and the task is found on a
    // worker's next scan.
    Bus(busKey).push(taskWrap);
  }

  private LinkedTable<BusContext>.LinkedNode nextWaitingBus(LinkedTable<BusContext>.LinkedNode previousNode) throws InterruptedException {
    // isReady both tests and claims the bus, so only one worker can win it.
    return previousNode.loopFindNextNormalNode(node -> node.get().isReady());
  }

  /**
   * Counts only tasks still waiting in queues; a task being run has already been polled out.
   */
  public long size() {
    long count = 0;
    for (BusContext bus : this.busLinkedTable) {
      count += bus.queue.size();
    }
    return count;
  }
  
  /**
   * Sum of pushCount over all buses, which is every task ever submitted.
   */
  public long total() {
    long count = 0;
    for (BusContext bus : this.busLinkedTable) {
      count += bus.pushCount;
    }
    return count;
  }

  /**
   * Sorted by key; buses with nothing waiting are left out.
   */
  public Map<Long, Integer> toMap() {
    Map<Long, Integer> map = new TreeMap<>();
    for (BusContext bus : this.busLinkedTable) {
      if (!bus.queue.isEmpty()) {
        map.put(bus.busId(), bus.queue.size());
      }
    }
    return map;
  }

  /**
   * Each list holds the bus's last polled task, which may be running or finished, followed by the
   * waiting ones. A bus with an empty queue is left out even while that last task runs.
   */
  public Map<Long, Collection<TaskWrapper>> toTaskMap() {
    Map<Long, Collection<TaskWrapper>> map = new TreeMap<>();
    for (BusContext bus : this.busLinkedTable) {
      Collection<ConcurrentBusExecutor.TaskWrapper> tasks = bus.tasks();
      if (!bus.queue.isEmpty()) {
        map.put(bus.busId(), Collections.unmodifiableCollection(tasks));
      }
    }
    return map;
  }
  
  /**
   * Unlike toTaskMap, returns a read-only view of the live queue, so it changes as workers poll
   * and leaves out the task being run.
   */
  public Collection<TaskWrapper> getTasks(Long busId) {
    LinkedTable<ConcurrentBusExecutor.BusContext>.LinkedNode node = this.busLinkedTable.findNode(bus -> {
      return bus.busId().equals(busId);
    });
    BusContext bus = node.get();
    return Collections.unmodifiableCollection(bus.queue);
  }

  private BusContext Bus(Long busKey) {
    // computeIfAbsent creates the context once per key, so concurrent first submissions share it
    // and the table gets one entry per key.
    return this.busMap.computeIfAbsent(busKey, id -> {
      BusContext b = new BusContext(id);
      this.busLinkedTable.add(b);
      return b;
    });
  }

  /**
   * Non-static so that finished can record slow tasks in the enclosing executor's
   * tooLongTimeTaskHis.
   */
  public class TaskWrapper {

    private final Long busId;
    private final ITask task;
    private final LocalDateTime createdTime;
    private LocalDateTime beginToHandleTime = null;
    private LocalDateTime finishedTime = null;
    /**
     * Stays -1 until the task finishes, then holds its run time in milliseconds.
     */
    private long millis = -1L;

    TaskWrapper(Long busId, ITask task) {
      this.busId = busId;
      this.task = task;
      this.createdTime = LocalDateTime.now();
    }

    /**
     * The finally block records the end time and duration even when the task throws.
     */
    void execute() throws Exception {
      beginToHandle();
      try {
        task.run();
      } finally {
        finished();
      }
    }

    void beginToHandle() {
      this.beginToHandleTime = LocalDateTime.now();
    }

    void finished() {
      this.finishedTime = LocalDateTime.now();
      millis = Duration.between(beginToHandleTime, finishedTime).toMillis();

      // Runs longer than 2000 ms, such as a 2500 ms task, also go into the slow-task history;
      // exactly 2000 ms does not.
      if (millis > 2000) {
        tooLongTimeTaskHis.push(this);
      }
    }

    public Long busId() {
      return busId;
    }

    public ITask task() {
      return task;
    }

    public long millns() {
      return millis;
    }

    public LocalDateTime createdTime() {
      return createdTime;
    }

    public LocalDateTime beginToHandleTime() {
      return beginToHandleTime;
    }

    public LocalDateTime finishedTime() {
      return finishedTime;
    }

    public TaskState taskState() {
      LocalDateTime beginToHandleTime = this.beginToHandleTime;
      LocalDateTime finishedTime = this.finishedTime;

      // No start time means waiting, a start without an end means running, and both mean finished;
      // the fields are copied to locals so that one check sees a single pair.
      return beginToHandleTime == null ? TaskState.TASK_WAITING
          : (finishedTime == null ? TaskState.TASK_RUNNING : TaskState.TASK_FINISHED);
    }

    @Override
    public String toString() {

      LocalDateTime beginToHandleTime = this.beginToHandleTime;
      LocalDateTime finishedTime = this.finishedTime;
      TaskState stat = taskState();

      // Builds task_<created time>_<state>(...)_<task>. The brackets show the wait so far for a
      // waiting task; for a running or finished task they show the wait plus the time spent
      // executing.
      StringBuilder buf = new StringBuilder(128)
          .append("task_")
          .append(createdTime.toLocalTime())
          .append("_").append(stat)
          .append("(");

      switch (stat) {
        case TASK_WAITING:
          buf.append("waiting:")
              .append(Duration.between(createdTime, LocalDateTime.now()));
          break;
        case TASK_RUNNING:
          buf.append("waited:").append(Duration.between(createdTime, beginToHandleTime))
              .append(", executing:").append(Duration.between(beginToHandleTime, LocalDateTime.now()));
          break;
        case TASK_FINISHED:
          buf.append("waited:").append(Duration.between(createdTime, beginToHandleTime))
              .append(", executed:").append(Duration.between(beginToHandleTime, finishedTime));
          break;
      }

      return buf.append(")_").append(task()).toString();
    }
  }

  public enum TaskState {
    TASK_WAITING,
    TASK_RUNNING,
    TASK_FINISHED
    ;
  }

  /**
   * Per-key state. push, isReady and leaveQueue lock on the context, while pollTask runs unlocked
   * in the one worker holding the claim.
   */
  private static class BusContext {

    private final Long busId;
    private final BlockingQueue<TaskWrapper> queue = new LinkedBlockingQueue<>();

    /**
     * Last task taken by a worker, kept so that tasks() can show the one being run or most
     * recently run.
     */
    TaskWrapper previousPollTask = null;
    /**
     * pushCount counts submissions and pollCount counts tasks taken by workers.
     */
    long pushCount = 0, pollCount = 0;

    public BusContext(Long busKey) {
      this.busId = busKey;
    }

    public Long busId() {
      return busId;
    }

    private synchronized boolean push(TaskWrapper task) {
      this.pushCount++;
      return this.queue.offer(task);
    }

    TaskWrapper pollTask() {
      final TaskWrapper ret = queue.poll();
      if (ret != null) {
        this.pollCount++;
        previousPollTask = ret;
      }
      return ret;
    }

    public Collection<ConcurrentBusExecutor.TaskWrapper> tasks() {
      final List<ConcurrentBusExecutor.TaskWrapper> ret = new ArrayList<>();
      TaskWrapper prev = previousPollTask;
      if (prev != null) {
        ret.add(prev);
      }

      ret.addAll(queue);
      return ret;
    }

    private boolean using = false;
    private Thread usingThread = null;

    /**
     * Claims the bus only when work is waiting and no worker holds it; the test and the set happen
     * under one lock, so two workers cannot both get true.
     */
    synchronized boolean isReady() {
      if (this.queue.isEmpty() == false && using == false) {
        using = true;
        usingThread = Thread.currentThread();
        return true;
      }
      return false;
    }

    /**
     * Clears the claim so that any worker's next scan can take the bus again once more tasks
     * arrive.
     */
    synchronized void leaveQueue() {
      using = false;
      usingThread = null;
      log("releaveQueue()//" + this);
    }

    @Override
    public String toString() {
      return this.busId() + "_" + using + "_" + usingThread + "_queue:" + this.queue.size();
    }
  }

  /**
   * While false, log prints nothing.
   */
  private static boolean debug = false;

  private static void log(String msg){
    if (debug) {
      System.out.println(msg);
    }
  }

  public Recently<TaskWrapper> tooLongTimeTaskHis() {
    return tooLongTimeTaskHis;
  }

  public Recently<TaskWrapper>  taskHis() {
    return taskHis;
  }

  @Override
  public String toString(){
    // Shows the class name, tasks waiting, total submitted and the thread count.
    return getClass().getSimpleName() + ":" + this.size() + "/" + this.total() + ",threads:" + threads.length;
  }

}
