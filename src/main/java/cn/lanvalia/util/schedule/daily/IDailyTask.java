/*
 * A daily job taking its run date; the no-argument form uses today, and executeFinished is a no-op
 * hook called after each scheduled run.
 */
package cn.lanvalia.util.schedule.daily;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;

@FunctionalInterface
public interface IDailyTask {

    void execute(LocalDate date) throws Exception;

    default void execute() throws Exception {
        this.execute(LocalDate.now());
    }

    default void executeFinished(LocalDateTime executeTime, Duration duration, boolean success, Throwable e) {
    }
}
