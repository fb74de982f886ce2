package cn.lanvalia.util;

import java.util.Timer;

/**
 * One shared daemon timer that runs each added task once a minute; a failing run is printed and
 * does not stop the timer.
 */
public class MinuteTimer {

	private static final long serialVersionUID = 1L;

	private static final MinuteTimer INSTANCE = new MinuteTimer();

	public static MinuteTimer of() {
		return INSTANCE;
	}

	private final Timer timer = new Timer("MinuteTimer", true);

	private MinuteTimer() {
	}

	public void add(Runnable task) {
		timer.scheduleAtFixedRate(LanvaliaUtil.TimerTask(task::run), 60_000, 60_000);
	}
}
