/*
 * Builds the in-memory model of lines and their stops from the GPS_LOWLINE_BUSSTOP table, read
 * through the DataSource given at construction. Until load completes, the map is empty and both
 * getters return null. load groups rows by line id and then by direction, wraps each direction's
 * list in a LineSide, and builds one Lowline per line id. The finished map is published with a
 * single volatile write, so a reader sees either the old set or the new set, never a partly built
 * one.
 */
package cn.lanvalia.util.sgeo.line.imp;

import cn.lanvalia.util.db.DbUtil;
import cn.lanvalia.util.sgeo.line.LineUpDown;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.sql.DataSource;

/**
 * 加载线路及各侧站点 (GPS_LOWLINE_BUSSTOP)
 */
public class LowLineFactory {
	/**
	 * Each load builds new lines and replaces the whole map; a line missing a side gets an empty
	 * side.
	 */
	private static final long serialVersionUID = 1L;
	private final DataSource ds;
	/**
	 * Volatile, so a map assigned by load on one thread is visible to getLowLine on other threads
	 * without locking.
	 */
	private volatile Map<Long,Lowline> lowlineMap = Collections.emptyMap();

	public LowLineFactory(DataSource ds) {
		this.ds = ds;
	}

	public void load() throws SQLException {
		// The ORDER BY below puts each direction's list in SERIAL order. LineSide.isFinalBusstop
		// depends on that order, since it treats the last element as the final stop.
		Map<Long,Map<LineUpDown,List<LineBusstop>>> rows = new TreeMap<>();//lowlineId->方向->站点
		try(Connection conn = ds.getConnection()) {
			// The connection is closed by try-with-resources before the maps are built. A
			// SQLException from the query escapes load, and the published map stays as it was.
			DbUtil.ExecuteQuery(conn, "SELECT LOWLINE_NO, UPDOWN, SERIAL, BUSSTOP_NO FROM GPS_LOWLINE_BUSSTOP ORDER BY LOWLINE_NO, UPDOWN, SERIAL", (rs, rowIndex)->{
				LineBusstop busstop = new LineBusstop(rs.getLong("BUSSTOP_NO"), rs.getInt("SERIAL"));
				rows.computeIfAbsent(rs.getLong("LOWLINE_NO"), k -> new EnumMap<>(LineUpDown.class))
						.computeIfAbsent(LineUpDown.parse(rs.getInt("UPDOWN")), k -> new ArrayList<>())
						.add(busstop);
			});
		}
		Map<Long,Lowline> lines = new TreeMap<>();
		rows.forEach((lowlineId, sides)->{
			LineSide upSide = new LineSide(LineUpDown.LINE_UP, sides.getOrDefault(LineUpDown.LINE_UP, Collections.emptyList()));
			LineSide downSide = new LineSide(LineUpDown.LINE_DOWN, sides.getOrDefault(LineUpDown.LINE_DOWN, Collections.emptyList()));
			lines.put(lowlineId, new Lowline(lowlineId, upSide, downSide));
		});
		// Swapped in only after every line is built, so a failed or partial load never replaces
		// the previous map.
		lowlineMap = Collections.unmodifiableMap(lines);
	}

	//没有这条线路时返回null
	public Lowline getLowLine(long lowlineId) {
		return lowlineMap.get(lowlineId);
	}

	//没有这条线路时返回null
	public LineSide getLineSide(long lowlineId, LineUpDown upDown) {
		Lowline lowline = getLowLine(lowlineId);
		return lowline!=null ? lowline.getLineSide(upDown) : null;
	}
}
