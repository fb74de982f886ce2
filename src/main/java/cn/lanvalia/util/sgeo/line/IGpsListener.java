/*
 * Callback that receives a bus GPS record together with the bus state and the connection context.
 */
package cn.lanvalia.util.sgeo.line;

import cn.lanvalia.util.sgeo.gps.BusState;
import cn.lanvalia.util.sgeo.gps.IGps;

public interface IGpsListener {
	/**
	 * 包括业务数据更新事件
	 */
	void handleBusGps(BusState bus, IGps gps, IConnContext gpsCxt);
}
