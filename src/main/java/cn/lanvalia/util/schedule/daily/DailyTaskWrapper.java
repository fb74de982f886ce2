/*
 * Holds one daily task's due time and status and runs it when due. check, called on the manager's
 * pool, starts the task on its own daemon thread, waits up to taskTimeout and then interrupts it.
 * On success the due time moves to the next daily occurrence; on failure it moves to finish time
 * plus delay, as a retry. Either way the remaining wait goes to notifyNextCheckTime, which the
 * manager wires to schedule the next check, so each check schedules the one after it.
 */
package cn.lanvalia.util.schedule.daily;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DailyTaskWrapper implements IDailyTaskStatus {

    final Logger log = LoggerFactory.getLogger(DailyTaskWrapper.class);

    private final DailyTaskManager manager;

    // task control
    private final String name;
    private final LocalTime time;
    private final IDailyTask task;
    /**
     * Must be set before the first check runs, as check calls it without a null test.
     */
    private Consumer<Duration> notifyNextCheckTime;

    // task setting
    private Duration delay = Duration.ofMinutes(5);
    private Duration taskTimeout = Duration.ofMinutes(20);
    private LocalDateTime lastStartTime;
    private LocalDateTime lastFinishedTime;
    /**
     * Due time of the next run; its date is also the date passed to the task.
     */
    private LocalDateTime nextDateTime;
    private boolean isIdle = true;
    /**
     * Only the most recent pending check; each reschedule replaces it, so cancelSchedule cancels
     * just that one.
     */
    private ScheduledFuture<?> future;

    public void saveScheduledFuture(ScheduledFuture<?> future) {
        this.future = future;
    }

    public void cancelSchedule() {
        ScheduledFuture<?> future = this.future;
        if (future != null) {
            // Does not interrupt a check already running; that check still reschedules once, and
            // the next check then returns early in isInvalid.
            future.cancel(false);
        }
    }

    @Override
    public void execute(LocalDate date) throws Exception {
        // Runs the task on the caller's thread with the given date, leaving schedule and status
        // fields untouched.
        this.getTask().execute(date);
    }

    public static DailyTaskWrapper of(DailyTaskManager manager, String taskName, IDailyTask task, LocalTime dailyTime) {
        return new DailyTaskWrapper(manager, taskName, task, dailyTime);
    }

    private DailyTaskWrapper(DailyTaskManager manager, String taskName, IDailyTask task, LocalTime dailyTime) {
        this.manager = manager;
        this.name = taskName;
        this.task = task;
        this.time = dailyTime;
        this.setNextDateTime(DailyTaskWrapper.toNextDatetime(this.getTime()));
    }

    private boolean isInvalid() {
        // Compares by object identity, as equals is not overridden, so a wrapper replaced under
        // the same name counts as invalid.
        return !this.equals(manager.task(name));
    }

    public void check() {
        if (isInvalid()) {
            // Returning without notifying ends this wrapper's chain of checks.
            return;
        }
        LocalDateTime now = LocalDateTime.now();
        // Runs once the due time is reached, and passes the due date, not today, to the task. The
        // delay is whole milliseconds, so a check may fire just before the due time: it then
        // checks again for the remainder.
        if (!now.isBefore(this.getNextDateTime())) {
            this.setIdle(false);
            this.setLastStartTime(LocalDateTime.now());
            // Blocks this pool thread until the task ends or the timeout passes.
            WithTimeout(() -> {
                try {
                    this.getTask().execute(this.getNextDateTime().toLocalDate());
                    this.setLastFinishedTime(LocalDateTime.now());
                    // Counted from finish time: a 02:00 task that kept failing and finally
                    // succeeds at 01:00 the next day is due again at 02:00 that same day.
                    this.setNextDateTime(DailyTaskWrapper.toNextDatetime(this.getTime()));
                    notifyExecutedFinished(null);
                } catch (Throwable e) {
                    e.printStackTrace();
                    this.setLastFinishedTime(LocalDateTime.now());
                    // Retry: a failure finishing at 02:03 with a 5 minute delay is due at 02:08; a
                    // retry crossing midnight passes the new date to the task.
                    this.setNextDateTime(this.getLastFinishedTime().plus(this.getDelay()));
                    notifyExecutedFinished(e);
                } finally {
                    this.setIdle(true);
                    // If the task ignores the interrupt, this runs only when it really ends; a
                    // negative duration makes the pool run the check at once.
                    this.getNotifyNextCheckTime().accept(Duration.between(LocalDateTime.now(), this.getNextDateTime()));
                }
            }, this.getTaskTimeout());
        } else {
            // Not due yet, so only the remaining wait is scheduled.
            this.getNotifyNextCheckTime().accept(Duration.between(now, this.getNextDateTime()));
        }
    }

    private void notifyExecutedFinished(Throwable e) {
        Duration duration = Duration.between(this.getLastStartTime(), this.getLastFinishedTime());
        log.trace("[TASK_FINISHED]" + this.getName() + ","
                + this.getLastStartTime() + ","
                + duration + "("
                + this.getLastFinishedTime() + "), "
                + this.getNextDateTime() + ","
                + e);
        this.getTask().executeFinished(this.getLastStartTime(), duration, e == null, e);
    }

    /**
     * Today at the given time unless that has passed, then tomorrow: at 10:00 a 09:00 time gives
     * tomorrow 09:00, a 11:00 time gives today.
     */
    private static LocalDateTime toNextDatetime(LocalTime time) {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime nextTaskDatetime = LocalDateTime.of(now.toLocalDate(), time);
        if (nextTaskDatetime.isBefore(now)) {
            nextTaskDatetime = nextTaskDatetime.plusDays(1);
        }
        return nextTaskDatetime;
    }

    /**
     * The daemon thread does not keep the JVM alive; after join returns, whether finished or timed
     * out, it is interrupted, and a task that ignores interrupts keeps running after this returns.
     */
    private static void WithTimeout(Runnable task, Duration timeout) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        try {
            thread.join(timeout.toMillis());
            thread.interrupt();
        } catch (InterruptedException e) {
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocalTime getTime() {
        return time;
    }

    @Override
    public IDailyTask getTask() {
        return task;
    }

    public Consumer<Duration> getNotifyNextCheckTime() {
        return notifyNextCheckTime;
    }

    void setNotifyNextCheckTime(Consumer<Duration> notifyNextCheckTime) {
        this.notifyNextCheckTime = notifyNextCheckTime;
    }

    public Duration getDelay() {
        return delay;
    }

    public void setDelay(Duration delay) {
        this.delay = delay;
    }

    public Duration getTaskTimeout() {
        return taskTimeout;
    }

    public void setTaskTimeout(Duration taskTimeout) {
        this.taskTimeout = taskTimeout;
    }

    @Override
    public LocalDateTime getLastStartTime() {
        return lastStartTime;
    }

    void setLastStartTime(LocalDateTime lastStartTime) {
        this.lastStartTime = lastStartTime;
    }

    @Override
    public LocalDateTime getLastFinishedTime() {
        return lastFinishedTime;
    }

    void setLastFinishedTime(LocalDateTime lastFinishedTime) {
        this.lastFinishedTime = lastFinishedTime;
    }

    @Override
    public LocalDateTime getNextDateTime() {
        return nextDateTime;
    }

    void setNextDateTime(LocalDateTime nextDateTime) {
        this.nextDateTime = nextDateTime;
    }

    @Override
    public boolean isIdle() {
        return isIdle;
    }

    void setIdle(boolean idle) {
        isIdle = idle;
    }
}
