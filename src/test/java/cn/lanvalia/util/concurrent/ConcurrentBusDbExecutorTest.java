/*
 * Checks ConcurrentBusDbExecutor, which runs database tasks per key on two workers using
 * connections from the given factory with autocommit off. A task that returns normally has its row
 * committed. A task throwing SQLException is rolled back and its exception goes to the handler,
 * whose own failure does not stop the worker. A task throwing another exception is rolled back too
 * but never reaches the handler. The test polls a fresh connection until only the committed rows
 * are visible.
 */
package cn.lanvalia.util.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.lanvalia.util.db.DbUtil;
import cn.lanvalia.util.db.IDbTask;
import cn.lanvalia.util.resend.ResenderTest;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import stubs.OracleStandIn;

class ConcurrentBusDbExecutorTest {

    /**
     * Inserts one row and only then throws the given failure, so the row is gone only if the task
     * is rolled back.
     */
    static IDbTask insert(String body, Exception failure) {
        return conn -> {
            DbUtil.ExecuteUpdate(conn, "INSERT INTO EXT_PACK_SEND_QUEUE (TARGET_NO, PACK_BODY, SEND_EXPIRED_TIME)"
                    + " VALUES (?, ?, ?)", 1, body, new Timestamp(System.currentTimeMillis()));
            if (failure != null) {
                throw failure;
            }
        };
    }

    @Test
    void commitsEachTaskAndRollsBackAFailedOne() throws Exception {
        OracleStandIn db = OracleStandIn.open("busDbExecutor");
        List<String> handled = new CopyOnWriteArrayList<>();
        ConcurrentBusDbExecutor executor = new ConcurrentBusDbExecutor(2, () -> {
            Connection conn = db.dataSource().getConnection();
            // With autocommit off, the insert is not visible to other connections until the task's
            // transaction is committed.
            conn.setAutoCommit(false);
            return conn;
        }).sqlExceptionHandler(e -> {
            handled.add(e.getMessage());
            throw new IllegalStateException("a failing handler does not stop the worker");
        });
        executor.accept(1L, insert("ok", null));
        executor.accept(1L, insert("sql", new SQLException("boom")));
        executor.accept(1L, insert("runtime", new IllegalStateException("not an SQLException")));
        executor.accept(2L, insert("other key", null));
        executor.accept(1L, insert("after", null));
        try (Connection conn = db.dataSource().getConnection()) {
            // Rows are ordered by body, so the expected list is alphabetical, not the submission
            // order.
            ResenderTest.await(() -> DbUtil.Stream(conn, rs -> rs.getString(1),
                    "SELECT PACK_BODY FROM EXT_PACK_SEND_QUEUE ORDER BY PACK_BODY").collect(Collectors.toList())
                    .equals(List.of("after", "ok", "other key")));
        }
        // Only the SQLException reached the handler.
        assertEquals(List.of("boom"), handled);
    }
}
