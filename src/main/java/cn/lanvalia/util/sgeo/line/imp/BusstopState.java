/*
 * Times a vehicle's stays at line stops and its runs between them from GPS fix times. reachBusstop
 * and leaveBusstop alternate, and each one records its own time and measures from the time the
 * other last recorded.
 */
package cn.lanvalia.util.sgeo.line.imp;

import cn.lanvalia.util.LanvaliaUtil;
import cn.lanvalia.util.sgeo.gps.IGps;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * 站点状态
 */
public class BusstopState {
	private static final long serialVersionUID = 2724857337852164113L;
	LineBusstop curBusstop = LineBusstop.NULL;
	boolean inBusstop = false;
	LocalDateTime fromTime = LanvaliaUtil.LocalDateTime2000_01_01;
	IGps fromGps;
	/**
	 * toTime starts at a fixed LanvaliaUtil constant, so the first reachBusstop measures from that
	 * constant rather than from a real departure.
	 */
	LocalDateTime toTime = LanvaliaUtil.LocalDateTime2000_01_01;
	IGps toGps;

	public boolean isInBusstop() {
		return inBusstop;
	}

	public LineBusstop getBusstop() {
		return curBusstop;
	}

	/**
	 * 到达站点
	 * @param busstop
	 * @param gps
	 * @return 距上次离开站点的秒数
	 */
	public int reachBusstop(LineBusstop busstop,IGps gps) {
		this.curBusstop = busstop;
		this.inBusstop = true;
		this.fromTime = gps.getTime();
		this.fromGps = gps;
		return (int)Duration.between(toTime, fromTime).getSeconds();
	}

	/**
	 * 离开站台
	 * @return 停留时长,离开失败返回-1
	 */
	public int leaveBusstop(LineBusstop busstop,IGps gps) {
		// Leaving succeeds only for the very stop object last reached (compared by reference)
		// while still inside. Otherwise no state changes and -1 is returned.
		if(this.curBusstop==busstop && inBusstop){
			this.inBusstop = false;
			this.toTime = gps.getTime();
			this.toGps = gps;
			return (int)Duration.between(fromTime, toTime).getSeconds();
		}
		return -1;
	}

	public LocalDateTime getFromTime() {
		return fromTime;
	}

}
