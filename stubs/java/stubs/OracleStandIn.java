/*
 * Stand-in for the Oracle server of this library's host, for tests and tries only (a test source
 * root, not in the jar). It opens a named H2 in-memory database in MODE=Oracle, runs the library's
 * schema.sql, maps Oracle's ROWID pseudo-column onto H2's _ROWID_ and adds the host's PK_SCOPE
 * procedures as H2 aliases that record their arguments in a table each. As Oracle's driver does,
 * closing a connection whose auto-commit is off commits its open work.
 */
package stubs;

import cn.lanvalia.util.db.ConnectionFactory;
import org.h2.jdbcx.JdbcDataSource;

import javax.sql.DataSource;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class OracleStandIn {

	private static final List<Class<?>> WRAPPED = Arrays.asList(Connection.class, Statement.class,
			PreparedStatement.class, CallableStatement.class, ResultSet.class);

	private final DataSource dataSource;

	/** Opens the named database and creates the library's tables and the PK_SCOPE stand-ins. */
	public static OracleStandIn open(String name) throws SQLException {
		JdbcDataSource h2 = new JdbcDataSource();
		h2.setURL("jdbc:h2:mem:" + name + ";MODE=Oracle;DB_CLOSE_DELAY=-1");
		OracleStandIn db = new OracleStandIn(wrap(h2, DataSource.class));
		try (Connection conn = db.dataSource.getConnection(); Statement st = conn.createStatement()) {
			st.execute("RUNSCRIPT FROM 'classpath:/cn/lanvalia/util/schema.sql'");
			st.execute("CREATE TABLE STANDIN_SCOPE_EVENT (EVENT_TIME TIMESTAMP, SCOPE_ID NUMBER, SCOPE_NAME VARCHAR2(200),"
					+ " SCOPE_GROUP_ID NUMBER, EVENT_ID NUMBER, GPS_ID NUMBER, LNG NUMBER, LAT NUMBER, DIRECTION NUMBER, SPEED NUMBER)");
			st.execute("CREATE TABLE STANDIN_OVERSPEED_EVENT (GPS_TIME TIMESTAMP, BUS_ID NUMBER, LNG NUMBER, LAT NUMBER, SPEED NUMBER,"
					+ " DIRECTION NUMBER, AREA_ID NUMBER, SPEED_LIMIT NUMBER, EVENT_TYPE NUMBER, HOWLONG NUMBER, MAX_SPEED NUMBER)");
			st.execute("CREATE SCHEMA PK_SCOPE");
			st.execute("CREATE ALIAS PK_SCOPE.SCOPE_EVENT FOR 'stubs.OracleStandIn.scopeEvent'");
			st.execute("CREATE ALIAS PK_SCOPE.EVENT_OVERSPEED FOR 'stubs.OracleStandIn.eventOverspeed'");
		}
		return db;
	}

	private OracleStandIn(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public DataSource dataSource() {
		return dataSource;
	}

	public ConnectionFactory connectionFactory() {
		return dataSource::getConnection;
	}

	/** PK_SCOPE.SCOPE_EVENT: records an area enter (0) or leave (1) event. */
	public static void scopeEvent(Connection conn, Timestamp eventTime, long scopeId, String scopeName, long scopeGroupId,
			int eventId, long gpsId, double lng, double lat, int direction, int speed) throws SQLException {
		insert(conn, "STANDIN_SCOPE_EVENT", eventTime, scopeId, scopeName, scopeGroupId, eventId, gpsId, lng, lat, direction, speed);
	}

	/** PK_SCOPE.EVENT_OVERSPEED: records an overspeed start (0) or end (1) event. */
	public static void eventOverspeed(Connection conn, Timestamp gpsTime, long busId, double lng, double lat, int speed,
			int direction, long areaId, int speedLimit, int eventType, long howlong, int maxSpeed) throws SQLException {
		insert(conn, "STANDIN_OVERSPEED_EVENT", gpsTime, busId, lng, lat, speed, direction, areaId, speedLimit, eventType, howlong, maxSpeed);
	}

	private static void insert(Connection conn, String table, Object... values) throws SQLException {
		String marks = String.join(",", Collections.nCopies(values.length, "?"));
		try (PreparedStatement st = conn.prepareStatement("INSERT INTO " + table + " VALUES (" + marks + ")")) {
			for (int i = 0; i < values.length; i++) {
				st.setObject(i + 1, values[i]);
			}
			st.executeUpdate();
		}
	}

	/**
	 * Wraps a JDBC object so that ROWID in SQL reaches H2's _ROWID_, getRowId reads it as a RowId and
	 * setRowId binds it back; statements and result sets it hands out are wrapped the same way.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T wrap(Object target, Class<T> type) {
		return (T) Proxy.newProxyInstance(OracleStandIn.class.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			String name = method.getName();
			if (args != null && args.length > 0 && args[0] instanceof String
					&& (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch"))) {
				args[0] = ((String) args[0]).replaceAll("\\bROWID\\b", "_ROWID_");
			}
			if (name.equals("getRowId")) {
				String label = (String) args[0];
				return new StandInRowId(((ResultSet) target).getLong("ROWID".equalsIgnoreCase(label) ? "_ROWID_" : label));
			}
			if (name.equals("close") && target instanceof Connection && !((Connection) target).isClosed()
					&& !((Connection) target).getAutoCommit()) {
				((Connection) target).commit();
			}
			if (name.equals("setRowId")) {
				((PreparedStatement) target).setLong((Integer) args[0], ((StandInRowId) args[1]).id);
				return null;
			}
			Object result;
			try {
				result = method.invoke(target, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
			Class<?> returned = method.getReturnType();
			return result != null && WRAPPED.contains(returned) ? wrap(result, returned) : result;
		});
	}

	/** Oracle's ROWID, standing on H2's row number. */
	private static final class StandInRowId implements RowId {
		final long id;

		StandInRowId(long id) {
			this.id = id;
		}

		@Override
		public byte[] getBytes() {
			return toString().getBytes(StandardCharsets.US_ASCII);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof StandInRowId && ((StandInRowId) o).id == id;
		}

		@Override
		public int hashCode() {
			return Long.hashCode(id);
		}

		@Override
		public String toString() {
			return Long.toString(id);
		}
	}
}
