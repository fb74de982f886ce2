/*
 * Feeds GPS fixes, 30 seconds apart from T0, through AreaEventChecker and AreaOverspeedChecker
 * against a circle scope in an OracleStandIn database. It then compares the event rows the
 * checkers write, as read back by rows(). Each test loads its scope into ScopeGroupFactory.of()
 * through reloadScope before any check.
 */
package cn.lanvalia.util.sgeo.gps;

import static cn.lanvalia.util.sgeo.SgeoRows.circle;
import static cn.lanvalia.util.sgeo.SgeoRows.move;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.lanvalia.util.sgeo.geo.IGeoPoint;
import cn.lanvalia.util.sgeo.geo.ScopeGroupFactory;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.OracleStandIn;

class AreaCheckersTest {

	/**
	 * A fixed start time lets the expected rows spell their timestamps out literally.
	 */
	private static final LocalDateTime T0 = LocalDateTime.of(2024, 5, 6, 8, 0);

	/** Rows of a stand-in table, each as its values joined by commas. */
	private static List<String> rows(Connection conn, String table) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder(rs.getTimestamp(1).toLocalDateTime().toString());
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					row.append(',').append(rs.getObject(i) instanceof String ? rs.getString(i) : n(rs.getDouble(i)));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/** A number as rows() writes it: whole numbers without a fraction. */
	private static String n(double d) {
		// For example 90.0 prints as "90", while 121.5 stays "121.5".
		return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
	}

	/** A point as rows() writes it. */
	private static String at(IGeoPoint p) {
		return n(p.gpsLng()) + "," + n(p.gpsLat());
	}

	@Test
	void areaEnterAndLeaveEvents() throws Exception {
		IGeoPoint depot = IGeoPoint.of(122, 32);
		try (Connection conn = OracleStandIn.open("sgeo-area-event").dataSource().getConnection()) {
			circle(conn, 40, "east depot", 3, 5, 0, depot, 300);
			ScopeGroupFactory.of().reloadScope(conn, 40);
			// Fixes lie 600 m south, at the centre, 100 m north and 600 m north of a 300 m circle.
			// Rows appear only on entering at the second fix and leaving at the fourth, told apart
			// by 0 and 1; the speeds 21 and 23 come from 20 + i.
			double[] north = { -600, 0, 100, 600 };
			for (int i = 0; i < north.length; i++) {
				IGeoPoint p = move(depot, north[i], 0);
				AreaEventChecker.CHANGZHAN().check(conn, 5001, IGps.of(T0.plusSeconds(30 * i), p.gpsLng(), p.gpsLat(), 90, 20 + i));
			}
			assertEquals(List.of(
					"2024-05-06T08:00:30,40,east depot,3,0,5001," + at(depot) + ",90,21",
					"2024-05-06T08:01:30,40,east depot,3,1,5001," + at(move(depot, 600, 0)) + ",90,23"),
					rows(conn, "STANDIN_SCOPE_EVENT"));
		}
	}

	@Test
	void areaOverspeedEvents() throws Exception {
		IGeoPoint zone = IGeoPoint.of(122.2, 32);
		try (Connection conn = OracleStandIn.open("sgeo-overspeed").dataSource().getConnection()) {
			circle(conn, 41, "school zone", 4, 0, 30, zone, 1000);
			ScopeGroupFactory.of().reloadScope(conn, 41);
			// Fixes step 100 m north inside a 1000 m zone whose limit is 30. The 25 makes no row,
			// 40 opens one, 45 and 50 add none, and 20 closes it. The closing row's 90 matches the
			// seconds from 08:00:30 to 08:02, and its 50 matches the top speed between those
			// fixes.
			int[] speeds = { 25, 40, 45, 50, 20 };
			List<IGeoPoint> fixes = new ArrayList<>();
			for (int i = 0; i < speeds.length; i++) {
				IGeoPoint p = move(zone, 100 * i, 0);
				fixes.add(p);
				AreaOverspeedChecker.getInstance().check(6001, IGps.of(T0.plusSeconds(30 * i), p.gpsLng(), p.gpsLat(), 0, speeds[i]), conn);
			}
			assertEquals(List.of(
					"2024-05-06T08:00:30,6001," + at(fixes.get(1)) + ",40,0,41,30,0,0,0",
					"2024-05-06T08:02,6001," + at(fixes.get(4)) + ",20,0,41,30,1,90,50"),
					rows(conn, "STANDIN_OVERSPEED_EVENT"));
		}
	}
}
