/*
 * Gives read access to one bus connection's current GPS record, its time, the client address and
 * the driver, plus a key-value property store.
 */
package cn.lanvalia.util.sgeo.line;

import cn.lanvalia.util.sgeo.gps.IGps;

import java.net.InetSocketAddress;

public interface IConnContext {
	long getBusId();

	InetSocketAddress getClientAddr();

	/**
	 * 当前GPS记录的时间
	 */
	long getTime();

	/**
	 * 当前GPS数据
	 */
	IGps getGps();

	long getDriverId();

	Object getProperty(Object key);

	void setProperty(Object key, Object val);
}
