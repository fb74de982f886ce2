/*
 * Moves a bus onto another line and direction, or changes its driver; each call returns a boolean
 * result.
 */
package cn.lanvalia.util.sgeo.line;

public interface ISwitchBusLineActions {

	/**
	 * 切线路
	 */
	boolean switchBusLine(long busId, long lowlineId, LineUpDown upDown);

	/**
	 * 转换车辆驾驶员
	 */
	boolean switchBusDriverId(long busId, long driverId);

}
