package cn.lanvalia.util.schedule.daily;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class DailyTaskManagerTest {

	private static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.nanoTime() + Duration.ofSeconds(6).toNanos();
		while (!condition.getAsBoolean() && System.nanoTime() < deadline) {
			Thread.sleep(20);
		}
	}

	@Test
	void runsDueTasksOnceAndRetriesFailures() throws Exception {
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		DailyTaskManager manager = new DailyTaskManager(2).interval(Duration.ofMillis(300));
		LocalTime at = LocalTime.now().plusSeconds(2);
		// several tasks, due a fraction of a millisecond apart, so a check that fires just before
		// its due time is bound to happen
		Map<String, List<List<LocalDate>>> runs = new ConcurrentHashMap<>();
		for (int i = 0; i < 8; i++) {
			String name = "t" + i;
			manager.register(name, at.plusNanos(i * 123_457L), date -> runs.computeIfAbsent(name,
					k -> Collections.synchronizedList(new ArrayList<>())).add(Arrays.asList(date, LocalDate.now())));
		}
		List<LocalDateTime> attempts = Collections.synchronizedList(new ArrayList<>());
		List<Boolean> outcomes = Collections.synchronizedList(new ArrayList<>());
		manager.register("flaky", at, new IDailyTask() {
			@Override
			public void execute(LocalDate date) throws Exception {
				attempts.add(LocalDateTime.now());
				if (attempts.size() == 1) {
					throw new IOException("first run fails");
				}
			}

			@Override
			public void executeFinished(LocalDateTime start, Duration duration, boolean success, Throwable e) {
				outcomes.add(success);
			}
		});
		assertEquals("[flaky, t0, t1, t2, t3, t4, t5, t6, t7]", manager.getTasks().keySet().toString());
		assertNull(manager.task("t0").getLastStartTime());

		await(() -> runs.size() == 8 && outcomes.size() == 2);
		assertEquals(8, runs.size(), "tasks that ran: " + runs.keySet());
		runs.values().forEach(r -> {
			assertEquals(1, r.size());
			assertEquals(r.get(0).get(1), r.get(0).get(0));
		});
		assertEquals(Arrays.asList(false, true), outcomes);
		assertTrue(Duration.between(attempts.get(0), attempts.get(1)).toMillis() >= 300);
		assertEquals(LocalDate.now().plusDays(1), manager.task("t0").getNextDateTime().toLocalDate());

		manager.deregister("t0");
		assertNull(manager.task("t0"));
		assertEquals(8, manager.getTasks().size());

		// close ends the scheduler threads even though tomorrow's checks are still queued
		manager.close();
		BooleanSupplier schedulerAlive = () -> Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> !before.contains(t) && !t.isDaemon() && t.isAlive());
		await(() -> !schedulerAlive.getAsBoolean());
		assertFalse(schedulerAlive.getAsBoolean(), Thread.getAllStackTraces().keySet().stream()
				.filter(t -> !before.contains(t)).map(Thread::getName).collect(Collectors.joining(",")));
	}

	@Test
	void tasksDueWithinMillisecondsRun() throws Exception {
		// a fresh manager starts its threads on the first registrations, and a check due at once
		// may fire before register has returned
		for (int round = 0; round < 10; round++) {
			DailyTaskManager manager = new DailyTaskManager(4);
			Set<String> ran = ConcurrentHashMap.newKeySet();
			Set<String> due = new HashSet<>();
			for (int i = 0; i < 20; i++) {
				String name = "soon" + i;
				manager.register(name, LocalTime.now().plusNanos(1_000_000), date -> ran.add(name));
				// a pause longer than the millisecond leaves the time already past, and the task
				// is due tomorrow (the due time is read first: a run sets its start time before
				// moving it on)
				IDailyTaskStatus status = manager.task(name);
				boolean tomorrow = status.getNextDateTime().isAfter(LocalDateTime.now().plusHours(1));
				if (!tomorrow || status.getLastStartTime() != null) {
					due.add(name);
				}
			}
			await(() -> ran.containsAll(due));
			manager.close();
			assertEquals(due, ran);
		}
	}
}
