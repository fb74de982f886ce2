/*
 * Read-only view of a registered daily task's schedule and last run times, plus a way to run it
 * directly for a given date.
 */
package cn.lanvalia.util.schedule.daily;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

public interface IDailyTaskStatus {

    String getName();

    LocalTime getTime();

    IDailyTask getTask();

    boolean isIdle();

    LocalDateTime getLastStartTime();

    LocalDateTime getLastFinishedTime();

    LocalDateTime getNextDateTime();

    void execute(LocalDate date) throws Exception;    
}
