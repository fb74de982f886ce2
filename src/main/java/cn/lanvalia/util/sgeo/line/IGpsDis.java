/*
 * Contract for trackers fed GPS points one at a time, exposing the latest interval's distance and
 * time bounds.
 */
package cn.lanvalia.util.sgeo.line;

import cn.lanvalia.util.sgeo.gps.IGps;

import java.time.LocalDateTime;

/**
 * 计算相邻两个GPS点之间的公里数
 */
interface IGpsDis {
	void reset(IGps gps);
	void pushGps(IGps gps);
	double getDistance();
	LocalDateTime fromTime();
	LocalDateTime toTime();

}
