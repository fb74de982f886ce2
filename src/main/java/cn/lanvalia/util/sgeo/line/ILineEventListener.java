/*
 * Callbacks for bus events on a line: reaching and leaving stops, leaving and returning to the
 * line's scope, and entering or leaving an area. In backLine, seconds is the time from the first
 * point outside the line to the point back inside.
 */
package cn.lanvalia.util.sgeo.line;

import cn.lanvalia.util.sgeo.gps.IGps;

import java.time.LocalDateTime;

public interface ILineEventListener {

	void reachBusstop(LocalDateTime utime, long busId, long lowlineId, LineUpDown upDown, int busstopSerial,
			long busstopId, IReachBusstopContext cxt);

	void leaveBusstop(LocalDateTime utime, long busId, long lowlineId, LineUpDown upDown, int busstopSerial,
			long busstopId, int seconds, IReachBusstopContext cxt);
	
	// 离开线路
	void leaveLine(LocalDateTime utime, long busId, long lowlineId, LineUpDown upDown, ILineEventContext cxt);

	// 返回线路
	void backLine(LocalDateTime utime, long busId, long lowlineId, LineUpDown upDown, int seconds, ILineEventContext cxt);
	
	// 到达区域
	void reachArea(long busId, IGps gps, long changId, IAreaReachEventContext areaEventContext);
	
	// 离开区域
	void leaveArea(long busId, IGps gps, long changId, IAreaReachEventContext areaEventContext);
	

}
