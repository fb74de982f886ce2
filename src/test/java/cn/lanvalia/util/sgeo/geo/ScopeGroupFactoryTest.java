/*
 * Loads scope groups into ScopeGroupFactory from GPS_SCOPE_HEADER and GPS_SCOPE_DETAIL rows
 * written by SgeoRows.circle into an OracleStandIn database. The test checks that both load modes
 * of loadAllFromDb give the same scopes and that disabled scopes are left out. It also checks that
 * groups order scopes by area, and that reloadScope or a full load moves a scope whose group has
 * changed in the database.
 */
package cn.lanvalia.util.sgeo.geo;

import static cn.lanvalia.util.sgeo.SgeoRows.circle;
import static cn.lanvalia.util.sgeo.SgeoRows.move;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import stubs.OracleStandIn;

class ScopeGroupFactoryTest {

	/**
	 * Summarises groups 3 and 4 as one line per scope, so that the results of two loads can be
	 * compared as lists.
	 */
	private static List<String> groups(ScopeGroupFactory f) {
		return List.of(3L, 4L).stream().flatMap(g -> f.group(g).scopes().stream())
				.map(s -> s.groupId() + ":" + s.id() + ":" + s.name() + ":" + s.num1() + ":" + s.num2() + ":" + s.pointCount()
						+ ":" + s.polygonArea())
				.collect(Collectors.toList());
	}

	@Test
	void scopeGroupsFromTheDatabase() throws Exception {
		ScopeGroupFactory f = ScopeGroupFactory.of();
		IGeoPoint speedAt = IGeoPoint.of(121, 31);
		IGeoPoint depotAt = IGeoPoint.of(121.1, 31);
		try (Connection conn = OracleStandIn.open("sgeo-groups").dataSource().getConnection();
				Statement st = conn.createStatement()) {
			// Group 4 holds two circles round speedAt, of 1000 and 300 m; group 3 holds circles of
			// 800, 200 and 100 m round depotAt, and the 100 m one is then disabled.
			circle(conn, 20, "wide zone", 4, 0, 60, speedAt, 1000);
			circle(conn, 21, "school zone", 4, 0, 30, speedAt, 300);
			circle(conn, 30, "north depot", 3, 7, 0, depotAt, 800);
			circle(conn, 31, "yard", 3, 8, 0, depotAt, 200);
			circle(conn, 32, "closed depot", 3, 9, 0, depotAt, 100);
			st.execute("UPDATE GPS_SCOPE_HEADER SET SCOPE_DISABLE=1 WHERE SCOPE_NO=32");

			// The load with true and the load with false, made after removing the four scopes,
			// yield the same four lines, without the disabled scope 32.
			f.loadAllFromDb(conn, true);
			List<String> fast = groups(f);
			List.of(20L, 21L, 30L, 31L).forEach(f::removeScope);
			f.loadAllFromDb(conn, false);
			assertEquals(fast, groups(f));
			assertEquals(4, fast.size());

			// smallest area first, whatever the ids
			assertEquals(21, f.group(4).firstInside(speedAt).id());
			assertEquals(20, f.group(4).firstInside(move(speedAt, 500, 0)).id());
			// allInside also lists by area, so the yard (31) comes before the depot (30).
			assertEquals(List.of(31L, 30L), f.group(3).allInside(depotAt).stream().map(Scope::id).collect(Collectors.toList()));
			assertTrue(f.inside(speedAt, 21));
			assertFalse(f.inside(speedAt, 987654));
			assertNull(f.scope(32));

			// a scope moved to another group in the database, read again alone or with all
			st.execute("UPDATE GPS_SCOPE_HEADER SET SCOPE_GROUP=3 WHERE SCOPE_NO=21");
			f.reloadScope(conn, 21);
			assertNull(f.group(4).scope(21));
			assertEquals(21, f.group(3).firstInside(speedAt).id());
			st.execute("UPDATE GPS_SCOPE_HEADER SET SCOPE_GROUP=4 WHERE SCOPE_NO=21");
			f.reloadScope(conn, 21);
			st.execute("UPDATE GPS_SCOPE_HEADER SET SCOPE_GROUP=3 WHERE SCOPE_NO=21");
			f.loadAllFromDb(conn, true);
			assertNull(f.group(4).scope(21));
			assertEquals(3, f.scope(21).groupId());
			assertTrue(f.inside(speedAt, 21));

			// a group whose scopes are all disabled is emptied, in either load mode
			st.execute("UPDATE GPS_SCOPE_HEADER SET SCOPE_DISABLE=1 WHERE SCOPE_GROUP=4");
			f.loadAllFromDb(conn, false);
			assertNull(f.scope(20));
			st.execute("UPDATE GPS_SCOPE_HEADER SET SCOPE_DISABLE=1 WHERE SCOPE_GROUP=3");
			f.loadAllFromDb(conn, true);
			assertEquals(List.of(), groups(f));
		}
	}
}
