/*
 * Checks DbUtil's static JDBC helpers on an in-memory H2 database. ExecuteUpdate binds positional
 * arguments and returns the update count. ExecuteQuery calls a row handler with a zero-based row
 * index. Stream maps rows into a stream, or reduces them to one value when given a reducer.
 * Failures come back as unchecked exceptions and roll back the open transaction.
 */
package cn.lanvalia.util.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;

class DbUtilTest {

    /**
     * Each test passes its own name, so their in-memory tables stay apart; H2 keeps such a
     * database while a connection to it is open.
     */
    static Connection open(String name) throws SQLException {
        Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + name);
        DbUtil.Execute(conn, "CREATE TABLE T (I INT, L BIGINT, S VARCHAR(20), TS TIMESTAMP, N VARCHAR(20))");
        return conn;
    }

    @Test
    void bindsArgumentsQueriesAndStreamsRows() throws Exception {
        try (Connection conn = open("dbUtilRows")) {
            Timestamp ts = Timestamp.valueOf("2024-05-06 07:08:09");
            String insert = "INSERT INTO T VALUES (?, ?, ?, ?, ?)";
            // The long is beyond int range and the trailing null binds as SQL NULL; the insert
            // reports one row.
            assertEquals(1, DbUtil.ExecuteUpdate(conn, insert, 1, 10_000_000_000L, "one", ts, null));
            assertEquals(1, DbUtil.ExecuteUpdate(conn, insert, 2, 20L, "two", null, "n"));
            List<String> rows = new ArrayList<>();
            DbUtil.ExecuteQuery(conn, "SELECT * FROM T WHERE I >= ? ORDER BY I",
                    (rs, index) -> rows.add(index + ":" + rs.getInt("I") + "," + rs.getLong("L") + "," + rs.getString("S")
                            + "," + rs.getTimestamp("TS") + "," + rs.getString("N")), 1);
            // Row indexes start at 0, and a null timestamp or string reads back as null.
            assertEquals(List.of("0:1,10000000000,one,2024-05-06 07:08:09.0,null", "1:2,20,two,null,n"), rows);
            // rows mapped to null are dropped; the eager stream outlives its statement
            assertEquals(List.of("two"), DbUtil.Stream(conn, rs -> rs.getString("N") == null ? null : rs.getString("S"),
                    "SELECT * FROM T ORDER BY I").collect(Collectors.toList()));
            // I = 2 matches the second row and S = 'one' the first, so the sum is 10000000000 +
            // 20.
            assertEquals(10_000_000_020L, (long) DbUtil.Stream(conn, rs -> rs.getLong(1), s -> s.mapToLong(l -> l).sum(),
                    "SELECT L FROM T WHERE I = ? OR S = ?", 2, "one"));
        }
    }

    @Test
    void failuresRollBackAndThrowUnchecked() throws Exception {
        try (Connection conn = open("dbUtilFailures")) {
            conn.setAutoCommit(false);
            // With autocommit off, this insert stays uncommitted so the later failure can roll it
            // back.
            DbUtil.ExecuteUpdate(conn, "INSERT INTO T (I) VALUES (?)", 1);
            IllegalArgumentException bad = assertThrows(IllegalArgumentException.class,
                    () -> DbUtil.ExecuteUpdate(conn, "INSERT INTO T (I, S) VALUES (?, ?)", 2, Boolean.TRUE));
            assertEquals("index=2, arg=true", bad.getMessage());
            // the failed update rolled back the whole transaction
            assertEquals(0L, DbUtil.Stream(conn, rs -> rs.getLong(1), "SELECT COUNT(*) FROM T").findFirst().get());
            RuntimeException query = assertThrows(RuntimeException.class,
                    () -> DbUtil.ExecuteQuery(conn, "SELECT NOPE FROM T", (rs, i) -> { }));
            // The cause's message ends with " when " and the failing SQL.
            assertTrue(query.getCause().getMessage().endsWith(" when SELECT NOPE FROM T"), query.getCause().getMessage());
        }
    }
}
