/*
 * Keeps the last accepted GPS point and turns each new point into the distance moved since it. It
 * restarts from the new point when the gap is too long, too fast or too far. pushGps is called
 * once per incoming point; getDistance, fromTime and toTime then describe the latest accepted
 * interval.
 */
package cn.lanvalia.util.sgeo.line;

import cn.lanvalia.util.sgeo.geo.GeoUtil;
import cn.lanvalia.util.sgeo.gps.IGps;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * 相邻两个有效GPS点之间的距离
 */
class GpsIntervalDis implements IGpsDis{
	private static final long serialVersionUID = 7470603854726833473L;
	private IGps lastValidGps = null;
	private double curGpsDis = 0; 
	public GpsIntervalDis(IGps gps){
		lastValidGps = gps;
		curGpsDis = 0;
	}
	public GpsIntervalDis(){
		this(null);
	}
	@Override
	public void reset(IGps gps) {
		lastValidGps = gps;
		curGpsDis = 0;
	}
	
	@Override
	public void pushGps(IGps gps) {
		if(gps==null) return;
		if(lastValidGps==null){
			lastValidGps = gps;
			curGpsDis = 0;
			return;
		}
		double gpsDis = GeoUtil.GetDistance(lastValidGps, gps);
		Duration timeDis = Duration.between(lastValidGps.getTime(), gps.getTime());
		// Only whole seconds count. A gap under one second, or a point earlier than the anchor,
		// gives hours ≤ 0 and thus the maximum speed, so that point restarts the chain. Example:
		// 10 distance units over 1800 s is 0.5 h, so the speed is 20.
		double hours = timeDis.getSeconds() / 3600.0;
		double moveSpeed = (hours<=0) ? Double.MAX_VALUE : (gpsDis/hours);
		// 间隔过长、速度过快或跳点过远时，从当前点重新开始计算
		if(timeDis.toMinutes() > 40){
			lastValidGps = gps;
			curGpsDis = 0;
			return;
		}else if(moveSpeed > 200){
			lastValidGps = gps;
			curGpsDis = 0;
			return;
		}else if(gpsDis > 30){
			lastValidGps = gps;
			curGpsDis = 0;
			return;
		}else if(lastValidGps.getSpeed()==0 && gps.getSpeed()==0 && timeDis.getSeconds() < 60){
			// 静止点
			curGpsDis = 0;
			// The anchor is not moved, so the next point is measured from the earlier stationary
			// point.
			return;
		}
		curGpsDis = gpsDis;
		// fromGps and toGps are set only here, so after a restart fromTime and toTime still report
		// the last accepted interval while getDistance returns 0.
		fromGps = lastValidGps;
		toGps = gps;
		lastValidGps = gps;
	}
	IGps fromGps;
	IGps toGps;
	@Override
	public double getDistance() {
		return curGpsDis;
	}
	
	@Override
	public String toString(){
		StringBuilder  bd = new StringBuilder();
		bd.append("GpsDis=").append(curGpsDis)
				.append(", ").append(fromTime()).append("~").append(toTime());
		return bd.toString();
	}
	@Override
	public LocalDateTime fromTime() {
		if(fromGps==null) return null;
		return fromGps.getTime();
	}
	@Override
	public LocalDateTime toTime() {
		if(toGps==null) return null;
		return toGps.getTime();
	}
}
