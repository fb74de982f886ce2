package cn.lanvalia.util.sgeo;

import cn.lanvalia.util.sgeo.geo.GeoUtil;
import cn.lanvalia.util.sgeo.geo.IGeoPoint;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/** Test rows for the stand-in: scopes as the host's tables hold them, and points by metres. */
public final class SgeoRows {

	private SgeoRows() {
	}

	/** The point metres north and east of p. */
	public static IGeoPoint move(IGeoPoint p, double north, double east) {
		double r = GeoUtil.EARTH_RADIUS_METER;
		return IGeoPoint.of(p.gpsLng() + Math.toDegrees(east / (r * Math.cos(Math.toRadians(p.gpsLat())))),
				p.gpsLat() + Math.toDegrees(north / r));
	}

	/** Writes a GPS_SCOPE_HEADER row and its GPS_SCOPE_DETAIL points. */
	public static void scope(Connection conn, long id, String name, long group, long num1, long num2, List<IGeoPoint> points)
			throws SQLException {
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO GPS_SCOPE_HEADER (SCOPE_NO, SCOPE_NAME, SCOPE_GROUP,"
				+ " EXT_NUM1, EXT_NUM2) VALUES (?, ?, ?, ?, ?)")) {
			st.setLong(1, id);
			st.setString(2, name);
			st.setLong(3, group);
			st.setLong(4, num1);
			st.setLong(5, num2);
			st.executeUpdate();
		}
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO GPS_SCOPE_DETAIL VALUES (?, ?, ?, ?)")) {
			for (int i = 0; i < points.size(); i++) {
				st.setLong(1, id);
				st.setInt(2, i + 1);
				st.setDouble(3, points.get(i).gpsLng());
				st.setDouble(4, points.get(i).gpsLat());
				st.executeUpdate();
			}
		}
	}

	/** A scope of 12 points on a circle of the given radius. */
	public static void circle(Connection conn, long id, String name, long group, long num1, long num2, IGeoPoint centre,
			double meters) throws SQLException {
		scope(conn, id, name, group, num1, num2, GeoUtil.PolygonFromCircleWith(centre, meters));
	}
}
