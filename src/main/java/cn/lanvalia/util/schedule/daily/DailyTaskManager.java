/*
 * Keeps named daily tasks in a concurrent map and runs their checks on one shared scheduled thread
 * pool. register builds a wrapper, gives it a callback that schedules its next check on the pool
 * and saves the returned future, then schedules the first check. deregister removes the wrapper
 * from the map and cancels its pending check; a check already running then finds itself gone on
 * its next turn and stops rescheduling. interval and taskTimeout must be set before register to
 * take effect.
 */
package cn.lanvalia.util.schedule.daily;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DailyTaskManager {

    /**
     * Keyed by task name; registering a name again replaces the entry, and the old wrapper is not
     * cancelled here but ends at its next check because it is no longer the mapped instance.
     */
    private final Map<String, DailyTaskWrapper> tasks = new ConcurrentHashMap<>();
    private final ScheduledExecutorService es;
    private Duration interval = Duration.ofMinutes(5);
    private Duration taskTimeout = Duration.ofMinutes(20);

    public DailyTaskManager() {
        // Pool size defaults to the number of available processors.
        this(Runtime.getRuntime().availableProcessors());
    }

    public DailyTaskManager(int threads) {
        es = Executors.newScheduledThreadPool(threads);
    }

    public void register(String taskName, LocalTime dailyTime, IDailyTask task) {
        DailyTaskWrapper taskWrapper = DailyTaskWrapper.of(this, taskName, task, dailyTime);
        taskWrapper.setDelay(interval);
        taskWrapper.setTaskTimeout(taskTimeout);
        taskWrapper.setNotifyNextCheckTime(d -> {
            ScheduledFuture<?> f = es.schedule(taskWrapper::check, d.toMillis(), TimeUnit.MILLISECONDS);
            taskWrapper.saveScheduledFuture(f);
        });
        tasks.put(taskName, taskWrapper);
        // The first check fires at the next daily time, once the wrapper is in the map and can
        // reschedule itself. interval and taskTimeout are copied here, so changing them later
        // affects only tasks registered afterwards.
        ScheduledFuture<?> future = es.schedule(taskWrapper::check, Duration.between(LocalDateTime.now(), taskWrapper.getNextDateTime()).toMillis(), TimeUnit.MILLISECONDS);
        taskWrapper.saveScheduledFuture(future);
    }

    public void deregister(String taskName) {
        DailyTaskWrapper old = tasks.remove(taskName);
        if (old != null) {
            old.cancelSchedule();
        }
    }

    public IDailyTaskStatus task(String taskName) {
        return tasks.get(taskName);
    }

    public Map<String, IDailyTaskStatus> getTasks() {
        // Sorted copy by name; the values are the live wrappers, so their status keeps changing.
        return new TreeMap<>(tasks);
    }

    public DailyTaskManager interval(Duration delay) {
        this.interval = delay;
        return this;
    }

    public DailyTaskManager taskTimeout(Duration taskTimeout) {
        this.taskTimeout = taskTimeout;
        return this;
    }

    public void close() {
        // Interrupts the pool threads waiting in checks; the threads actually running tasks are
        // separate daemon threads and are not stopped here.
        this.es.shutdownNow();
    }
}
