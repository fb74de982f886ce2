package cn.lanvalia.util.sgeo.line;

import static cn.lanvalia.util.sgeo.SgeoRows.circle;
import static cn.lanvalia.util.sgeo.SgeoRows.move;
import static cn.lanvalia.util.sgeo.SgeoRows.scope;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanvalia.util.db.DbUtil;
import cn.lanvalia.util.sgeo.geo.IGeoPoint;
import cn.lanvalia.util.sgeo.geo.ScopeGroupFactory;
import cn.lanvalia.util.sgeo.gps.BusFactory;
import cn.lanvalia.util.sgeo.gps.BusState;
import cn.lanvalia.util.sgeo.gps.IGps;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.OracleStandIn;

class LineEventCheckerTest {

	private static final long LINE = 70;
	private static final IGeoPoint A = IGeoPoint.of(123, 33);
	private static final LocalDateTime T0 = LocalDateTime.of(2024, 5, 6, 9, 0);
	/**
	 * Shared by every test, in whatever order they run; drive tells buses apart by the id prefix
	 * each entry starts with.
	 */
	private static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());
	private static DataSource ds;
	private static LineEventChecker checker;

	/** What a gateway hands in with each fix. */
	static final class Ctx implements IConnContext {
		final long busId;
		final IGps gps;
		final Map<Object, Object> props = new HashMap<>();

		Ctx(long busId, IGps gps) {
			this.busId = busId;
			this.gps = gps;
		}

		public long getBusId() {
			return busId;
		}

		public InetSocketAddress getClientAddr() {
			return new InetSocketAddress("127.0.0.1", 9000);
		}

		public long getTime() {
			return gps.getTime().toInstant(ZoneOffset.UTC).toEpochMilli();
		}

		public IGps getGps() {
			return gps;
		}

		public long getDriverId() {
			return 0;
		}

		public Object getProperty(Object key) {
			return props.get(key);
		}

		public void setProperty(Object key, Object val) {
			props.put(key, val);
		}
	}

	/** Writes each event as "bus event values". */
	static final class Recorder implements ILineEventListener {
		public void reachBusstop(LocalDateTime t, long bus, long line, LineUpDown ud, int serial, long stop, IReachBusstopContext c) {
			// The last two values are the stop argument and the context's stop id, so an entry
			// like "801 801" shows that the two agree.
			EVENTS.add(bus + " reach " + ud + " " + serial + " " + stop + " " + c.getBusstop().getBusstopId());
		}

		public void leaveBusstop(LocalDateTime t, long bus, long line, LineUpDown ud, int serial, long stop, int s, IReachBusstopContext c) {
			EVENTS.add(bus + " leave " + ud + " " + serial + " " + stop + " " + s + "s");
		}

		public void leaveLine(LocalDateTime t, long bus, long line, LineUpDown ud, ILineEventContext c) {
			EVENTS.add(bus + " leaveLine " + line + " " + t.toLocalTime());
		}

		public void backLine(LocalDateTime t, long bus, long line, LineUpDown ud, int s, ILineEventContext c) {
			EVENTS.add(bus + " backLine " + line + " " + s + "s");
		}

		public void reachArea(long bus, IGps gps, long num1, IAreaReachEventContext c) {
			EVENTS.add(bus + " reachArea " + num1 + " " + c.getScopeInfo().id());
		}

		public void leaveArea(long bus, IGps gps, long num1, IAreaReachEventContext c) {
			EVENTS.add(bus + " leaveArea " + num1 + " " + c.getReachTime().toLocalTime());
		}
	}

	@BeforeAll
	static void lineOnTheStandIn() throws Exception {
		// The factory's loader thread starts now and waits for the first data source, which
		// checker.init hands it below (no other test hands the factory one).
		ScopeGroupFactory.of();
		ds = OracleStandIn.open("sgeo-line").dataSource();
		try (Connection conn = ds.getConnection()) {
			// Stops lie 1000 m apart going north. Side 0 numbers them 801, 802, 803 as serials
			// 1–3, and side 1 reverses them, so its serial 1 is 803.
			long[] stops = { 801, 802, 803 };
			for (int i = 0; i < 3; i++) {
				circle(conn, stops[i], "stop " + (i + 1), 1, 0, 0, move(A, 1000 * i, 0), 60);
				DbUtil.ExecuteUpdate(conn, "INSERT INTO GPS_LOWLINE_BUSSTOP VALUES (?, 0, ?, ?)", LINE, i + 1, stops[i]);
				DbUtil.ExecuteUpdate(conn, "INSERT INTO GPS_LOWLINE_BUSSTOP VALUES (?, 1, ?, ?)", LINE, i + 1, stops[2 - i]);
			}
			// The corridor spans 300 m east and west of the stops and from 300 m south of stop 1
			// to 300 m north of stop 3; a fix 600 m east falls outside it.
			scope(conn, 810, "line 70", 2, LINE, 0, List.of(move(A, -300, -300), move(A, -300, 300), move(A, 2300, 300), move(A, 2300, -300)));
			// The depot centre is 500 m north of stop 1. Its fourth value, 77, comes back as the
			// area number in reachArea and leaveArea.
			circle(conn, 820, "depot", 3, 77, 0, move(A, 500, 0), 100);
		}
		checker = new LineEventChecker(new Properties());
		checker.addLineEventListener(new Recorder());
		checker.init(ds);
		// init hands the data source to ScopeGroupFactory, which loads every scope in the background
		long deadline = System.nanoTime() + 5_000_000_000L;
		while (ScopeGroupFactory.of().scope(820) == null && System.nanoTime() < deadline) {
			Thread.sleep(10);
		}
		assertNotNull(ScopeGroupFactory.of().scope(820), "background load");
	}

	/** Sends fixes 30 s apart, each at metres north and east of stop 1; returns the bus's events. */
	private static List<String> drive(long bus, double... northEast) {
		// Values are read in pairs, so an odd count throws at the last index.
		for (int i = 0; i < northEast.length; i += 2) {
			IGeoPoint p = move(A, northEast[i], northEast[i + 1]);
			IGps gps = IGps.of(T0.plusSeconds(30 * (i / 2)), p.gpsLng(), p.gpsLat(), 0, 30);
			checker.handleBusGps(bus, gps, new Ctx(bus, gps));
		}
		// substring(5) strips a four-digit bus id and its space, so this only works for ids of
		// exactly four digits.
		return EVENTS.stream().filter(e -> e.startsWith(bus + " ")).map(e -> e.substring(5)).collect(Collectors.toList());
	}

	private static String stateRow(long bus) throws Exception {
		try (Connection conn = ds.getConnection()) {
			// Row as "line side driver", or "none" when the bus has no row.
			return DbUtil.Stream(conn, rs -> rs.getLong("LOWLINE_NO") + " " + rs.getInt("UPDOWN") + " " + rs.getLong("DRIVER_NO"),
					"SELECT * FROM GPS_BUS_STATE WHERE BUS_NO=?", bus).findFirst().orElse("none");
		}
	}

	@Test
	void lineStopAndAreaEvents() throws Exception {
		assertFalse(checker.switchBusLine(7001, 99, LineUpDown.LINE_UP));
		assertTrue(checker.switchBusLine(7001, LINE, LineUpDown.LINE_UP));
		assertTrue(checker.switchBusDriverId(7001, 9));
		assertEquals("70 0 9", stateRow(7001));
		// Fixes at 0, 30, 60 … 330 s. Stop 1 is reached at 0 s and left at 30 s. The depot is
		// entered at 60 s (09:01) and left at 90 s. The bus leaves the corridor at 180 s (09:03)
		// and is back at 240 s, so backLine reports 60 s. At stop 3 (270 s) the bus turns to
		// LINE_DOWN, and the 2010 m fix at 300 s reaches down serial 1. The 2250 m fix at 330 s
		// leaves it 30 s later.
		List<String> events = drive(7001, 0, 0, 250, 0, 500, 0, 750, 0, 1000, 0, 1250, 0, 1500, 600, 1600, 600, 1750, 0,
				2000, 0, 2010, 0, 2250, 0);
		assertEquals(List.of("reach LINE_UP 1 801 801", "leave LINE_UP 1 801 30s",
				"reachArea 77 820", "leaveArea 77 09:01",
				"reach LINE_UP 2 802 802", "leave LINE_UP 2 802 30s",
				"leaveLine 70 09:03", "backLine 70 60s",
				"reach LINE_UP 3 803 803",
				"reach LINE_DOWN 1 803 803", "leave LINE_DOWN 1 803 30s"), events);
		assertEquals(LineUpDown.LINE_DOWN, BusFactory.getInstance().getBus(7001).upDown());
		assertEquals("70 1 9", stateRow(7001));
		// 0.24 km matches the last step, from 2010 m to 2250 m north.
		assertEquals(0.24, (Double) BusFactory.getInstance().getBus(7001).getValue("GPS_DIS"), 0.001);
	}

	@Test
	void busWithoutLineGetsAreaEventsOnly() {
		// With no line, the stop circles raise nothing. The depot is reached by the 500 m fix at
		// 30 s, which is the time leaveArea prints.
		assertEquals(List.of("reachArea 77 820", "leaveArea 77 09:00:30"), drive(7002, 0, 0, 500, 0, 1000, 0, 1500, 600));
	}

	@Test
	void lowerSerialSwitchesSidesUnsavedUntilClose() throws Exception {
		assertTrue(checker.switchBusLine(7004, LINE, LineUpDown.LINE_UP));
		assertTrue(checker.switchBusDriverId(7004, 11));
		// stop 2, out of it, then stop 1: the lower serial turns the bus round with no event and no save
		assertEquals(List.of("reach LINE_UP 2 802 802", "leave LINE_UP 2 802 30s"), drive(7004, 1000, 0, 1250, 0, 0, 0));
		BusState bus = BusFactory.getInstance().getBus(7004);
		assertEquals(LineUpDown.LINE_DOWN, bus.upDown());
		assertEquals("70 0 11", stateRow(7004));

		// close writes the in-memory side, so the row now shows side 1.
		checker.close();
		assertEquals("70 1 11", stateRow(7004));
		// Clearing the bus in memory lets the next assertions prove that the new checker's init
		// reloads line, side and driver from GPS_BUS_STATE.
		bus.switchLine(0, LineUpDown.LINE_UP);
		bus.setDriverId(0);
		new LineEventChecker(new Properties()).init(ds);
		assertEquals(LINE, bus.getLowlineId());
		assertEquals(LineUpDown.LINE_DOWN, bus.upDown());
		assertEquals(11, bus.getDriverId());
	}
}
