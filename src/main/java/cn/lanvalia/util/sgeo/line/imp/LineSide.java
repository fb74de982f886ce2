package cn.lanvalia.util.sgeo.line.imp;

import cn.lanvalia.util.sgeo.gps.IGps;
import cn.lanvalia.util.sgeo.line.LineUpDown;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 线路的一个方向, 站点按序号排列
 */
public class LineSide {
	private static final long serialVersionUID = 1L;
	private final LineUpDown upDown;
	private final List<LineBusstop> busstops;

	LineSide(LineUpDown upDown, List<LineBusstop> busstops) {
		this.upDown = upDown;
		this.busstops = new ArrayList<>(busstops);
	}

	public LineUpDown upDown() {
		return upDown;
	}

	/**
	 * The stop's serial on this side, -1 when the stop is not one of this side's.
	 */
	public int getBusstopSerial(LineBusstop busstop) {
		return busstops.contains(busstop) ? busstop.getBusstopSerial() : -1;
	}

	/**
	 * 找到点所在的站点: 先找序号在 serial 之后的第一个, 找不到再从头找, 都不在返回null。
	 * A stop at or before serial can be returned, which tells the caller the bus runs the other
	 * side.
	 */
	public LineBusstop checkNextBusstop(IGps gps, int serial, Connection conn) throws SQLException {
		for(LineBusstop busstop : busstops) {
			if(busstop.getBusstopSerial()>serial && busstop.inside(gps, conn)) {
				return busstop;
			}
		}
		for(LineBusstop busstop : busstops) {
			if(busstop.getBusstopSerial()<=serial && busstop.inside(gps, conn)) {
				return busstop;
			}
		}
		return null;
	}

	/**
	 * 是否终点站: serial is the last serial of this side. An empty side has none.
	 */
	public boolean isFinalBusstop(int serial) {
		return !busstops.isEmpty() && busstops.get(busstops.size()-1).getBusstopSerial()==serial;
	}
}
