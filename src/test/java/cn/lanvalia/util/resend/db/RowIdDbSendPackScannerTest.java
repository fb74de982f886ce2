/*
 * Runs RowIdDbSendPackScanner on an OracleStandIn database whose EXT_PACK_SEND_QUEUE rows are
 * added by insert. The row mapper turns each row into a Pack on the bus given by TARGET_NO, and
 * sends are recorded in sent. rows() reads back, for each body, whether the row was sent, its try
 * count, whether it was acked and its ack code. The test checks send order, the write-back of acks
 * and expiry, resends, and that a second scanner started after the first is closed sends only the
 * row still waiting for its ack.
 */
package cn.lanvalia.util.resend.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cn.lanvalia.util.db.DbUtil;
import cn.lanvalia.util.resend.ResenderTest;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import stubs.OracleStandIn;

class RowIdDbSendPackScannerTest {

    /**
     * Packs are told apart by body: packSerial hashes it, and isAckOf compares bodies after
     * casting to Pack.
     */
    record Pack(long busId, String body) implements ISendPack {
        public int packCmd() {
            return 1;
        }

        public int packSerial() {
            return body.hashCode();
        }
    }

    record Ack(long busId, String body, int ackCode) implements IAckPack {
        public boolean isAckOf(ISendPack pack) {
            return ((Pack) pack).body.equals(body);
        }
    }

    final List<String> sent = new CopyOnWriteArrayList<>();

    /**
     * The resend period is shortened to one second so resends happen within the five seconds that
     * ResenderTest.await allows.
     */
    RowIdDbSendPackScanner<Pack, Ack> start(OracleStandIn db) {
        RowIdDbSendPackScanner<Pack, Ack> scanner = new RowIdDbSendPackScanner<Pack, Ack>(db.connectionFactory(),
                (body, rs) -> new Pack(rs.getLong("TARGET_NO"), body), (busId, pack) -> sent.add(pack.body));
        scanner.start();
        scanner.poolingBusResender.busResender().resendSeconds(1);
        return scanner;
    }

    /**
     * ISSUE_TIME lies issuedSecondsAgo seconds in the past, so a larger value means an earlier
     * issue; SEND_EXPIRED_TIME is now plus expireMillis, and waitAck is 1 or 0.
     */
    static void insert(OracleStandIn db, long target, String body, int issuedSecondsAgo, long expireMillis, int waitAck)
            throws Exception {
        long now = System.currentTimeMillis();
        try (Connection conn = db.dataSource().getConnection()) {
            DbUtil.ExecuteUpdate(conn, "INSERT INTO EXT_PACK_SEND_QUEUE (TARGET_NO, PACK_BODY, ISSUE_TIME,"
                    + " SEND_EXPIRED_TIME, EXT_WAIT_ACK) VALUES (?, ?, ?, ?, ?)", target, body,
                    new Timestamp(now - issuedSecondsAgo * 1000L), new Timestamp(now + expireMillis), waitAck);
        }
    }

    /** SENT_TIME and ACK_TIME as set or not, TRY_COUNT and ACK_CODE, by PACK_BODY. */
    static Map<String, String> rows(OracleStandIn db) throws Exception {
        try (Connection conn = db.dataSource().getConnection()) {
            // Each row maps to text such as "sent 1 acked 7" for a row sent once and acked with
            // code 7, or "sent 1 - null" for one not acked; bodies must be unique, as toMap
            // rejects duplicate keys.
            return DbUtil.Stream(conn, rs -> Map.entry(rs.getString("PACK_BODY"),
                    (rs.getTimestamp("SENT_TIME") == null ? "-" : "sent") + " " + rs.getInt("TRY_COUNT") + " "
                            + (rs.getTimestamp("ACK_TIME") == null ? "-" : "acked") + " " + rs.getObject("ACK_CODE")),
                    "SELECT * FROM EXT_PACK_SEND_QUEUE").collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        }
    }

    @Test
    void sendsRowsWritesBackAndResendsAfterRestart() throws Exception {
        OracleStandIn db = OracleStandIn.open("rowIdScanner");
        RowIdDbSendPackScanner<Pack, Ack> first = start(db);
        insert(db, 1, "a", 4, 60_000, 1);
        insert(db, 2, "b", 3, 500, 1);
        insert(db, 3, "c", 2, 60_000, 0);
        insert(db, 4, "d", 1, 60_000, 1);
        first.notifyRecheck();
        ResenderTest.await(() -> sent.size() == 4);
        // The rows were issued 4, 3, 2 and 1 seconds ago, each on its own bus, and go out in that
        // order.
        assertEquals(List.of("a", "b", "c", "d"), sent);
        ResenderTest.await(() -> rows(db).get("a").equals("sent 1 - null"));
        // The ack's code 7 is what the scanner writes into ACK_CODE.
        first.acceptAck(new Ack(1, "a", 7));
        // b expires and d is resent on the same round, after c would have been
        ResenderTest.await(() -> rows(db).get("d").equals("sent 2 - null"));
        Map<String, String> rows = rows(db);
        assertEquals("sent 1 acked 7", rows.get("a"));
        // The expired row b gets ACK_CODE -2; substring(7) skips the "sent N " prefix, which
        // assumes a one-digit try count.
        assertEquals("acked -2", rows.get("b").substring(7));
        // c needs no ack, so it stays at one try with no ack.
        assertEquals("sent 1 - null", rows.get("c"));
        first.poolingBusResender.close();

        // a restart sends again only the unacked, unexpired row
        sent.clear();
        // The new scanner sends d from the table without a notifyRecheck: d is unacked and
        // unexpired, while a is acked, b expired and c needs no ack, and the resend raises d's
        // TRY_COUNT to 3.
        RowIdDbSendPackScanner<Pack, Ack> second = start(db);
        ResenderTest.await(() -> sent.size() == 1);
        assertEquals(List.of("d"), sent);
        ResenderTest.await(() -> rows(db).get("d").equals("sent 3 - null"));
        second.poolingBusResender.close();
    }
}
