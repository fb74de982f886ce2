/*
 * Feeds a SendPackScanner from a database send table whose rows are identified by ROWID. At
 * startup the init task clears LOAD_TIME on unexpired rows that still await a send or an ack. Each
 * scan then selects rows with no LOAD_TIME, marks each one loaded, turns it into a Pack with
 * packFactory and registers it with its ROWID as the parameter. start builds the scanner and wires
 * its send, ack and expiry events to SQL updates pushed through a queue consumer. The SQL fields
 * are read each time a task runs, so sendTable affects every statement run after it.
 */
package cn.lanvalia.util.resend.db;

import cn.lanvalia.util.LanvaliaUtil;
import cn.lanvalia.util.QueueConsumer;
import cn.lanvalia.util.db.ConnectionFactory;
import cn.lanvalia.util.db.DbUtil;
import cn.lanvalia.util.db.IDbTask;
import cn.lanvalia.util.function.ExceptionBiFunction;
import cn.lanvalia.util.function.ExceptionConsumer;
import cn.lanvalia.util.resend.ISender;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.time.LocalDateTime;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

/**
 * 从数据库发送表（按ROWID标识记录）加载{@link ISendPack}待发送对象，交由{@link cn.lanvalia.util.resend.Resender}发送，
 * 并将发送、回执、过期状态异步写回数据库。
 *
 * @param <Pack>    待发送对象序列
 * @param <AckPack> 回执对象
 */
public class RowIdDbSendPackScanner<Pack extends ISendPack, AckPack extends IAckPack> {

    private static final long serialVersionUID = 1;
    /**
     * 要复位加载的状态为NULL的发送状态，供加载待发送的对象时使用，
     * 加载时都是取LOAD_TIME为NULL的数据，所以统一在程序启动的时候复位一次即可
     */
    protected String resetLoadTimeSql = "UPDATE EXT_PACK_SEND_QUEUE SET LOAD_TIME=NULL WHERE LOAD_TIME IS NOT NULL AND ((EXT_WAIT_ACK=1 AND ACK_CODE IS NULL) OR (EXT_WAIT_ACK=0 AND SENT_TIME IS NULL)) AND SYSDATE<SEND_EXPIRED_TIME";

    /**
     * 加载指定表中所有未标记加载时间的记录，按ISSUE_TIME排序
     */
    protected String loadSql = "SELECT t.ROWID, t.* FROM EXT_PACK_SEND_QUEUE t WHERE LOAD_TIME IS NULL ORDER BY ISSUE_TIME";
    /***
     * 已加载记录更新业务时间戳，标记为已加载
     */
    protected String loadedSql = "UPDATE EXT_PACK_SEND_QUEUE SET LOAD_TIME=SYSTIMESTAMP WHERE ROWID=?";
    /***
     * 已发送消息记录发送时间
     */
    protected String sendSql = "UPDATE EXT_PACK_SEND_QUEUE SET SENT_TIME=SYSTIMESTAMP, TRY_COUNT=TRY_COUNT+1 WHERE ROWID=?";
    /***
     * 已回执消息记录回执时间
     */
    protected String ackSql = "UPDATE EXT_PACK_SEND_QUEUE SET ACK_TIME=SYSTIMESTAMP, ACK_CODE=? WHERE ROWID=?";
    /***
     * 已过期的消息记录回执码为“-2”
     */
    protected String expiredSql = "UPDATE EXT_PACK_SEND_QUEUE SET ACK_TIME=SYSTIMESTAMP, ACK_CODE=-2 WHERE ROWID=?";

    final Runnable initTask;

    final ExceptionConsumer<SendPackScanner.ISendPackRegister<Pack, RowId>> checker;
    final ISender<Pack> realSender;

    /**
     * By default an ack belongs to a pack when ack.isAckOf(pack) is true. It can be replaced
     * before start, which hands it to the scanner.
     */
    BiPredicate<Pack, AckPack> ackChecker = (pack, ack) -> ack.isAckOf(pack);

    SendPackScanner<Pack, RowId, AckPack> poolingBusResender;
    private final QueueConsumer queueAutoConsumer;
    Consumer<IDbTask> dbTaskQueueAutoConsumerView;
    ConnectionFactory connectionFactory;

    /**
     * @param connectionFactory 数据库连接工厂
     * @param packFactory       传递对象生成器
     * @param realSender        实际使用的发送器
     */
    public RowIdDbSendPackScanner(
            ConnectionFactory connectionFactory,
            ExceptionBiFunction<String, ResultSet, Pack> packFactory,
            ISender<Pack> realSender) {
        // All three are required, so a null fails here rather than later on the loader thread.
        Objects.requireNonNull(connectionFactory);
        Objects.requireNonNull(packFactory);
        Objects.requireNonNull(realSender);

        this.connectionFactory = connectionFactory;
        queueAutoConsumer = QueueConsumer.of("DbSender.queueAutoConsumer");
        // Database writes from the event listeners go through this view, which hands each IDbTask
        // to connectionFactory.acceptWithCatchAny.
        dbTaskQueueAutoConsumerView = queueAutoConsumer.toView(connectionFactory::acceptWithCatchAny);

        this.realSender = realSender;
        initTask = () -> {
            System.out.println("sendTable reset status//" + resetLoadTimeSql);
            connectionFactory.acceptWithCatchAny(conn -> {
                DbUtil.ExecuteUpdate(conn, resetLoadTimeSql);
                LanvaliaUtil.Commit(conn);
            });
        };
        checker = (lis) -> {
            // The connection and both statements are closed when the scan returns, and the result
            // set closes with its statement.
            try (Connection conn = connectionFactory.getConnection();
                 PreparedStatement statement = conn.prepareStatement(loadSql);
                 PreparedStatement updateLoadTimePstm = conn.prepareStatement(loadedSql);
            ) {
                ResultSet rs = statement.executeQuery();
                while (rs.next()) {
                    // The row is stamped and committed before the pack is built, so later scans
                    // skip it even if packFactory yields null. Only the startup reset makes such a
                    // row loadable again.
                    DbUtil.ExecuteUpdate(conn, updateLoadTimePstm, rs.getRowId("ROWID"));
                    LanvaliaUtil.Commit(conn);


                    // TARGET_NO becomes the bus id under which acks for this pack are routed.
                    long busId = rs.getLong("TARGET_NO");
                    // Any non-zero EXT_WAIT_ACK means the pack waits for an ack.
                    boolean waitAck = rs.getInt("EXT_WAIT_ACK") != 0;
                    LocalDateTime expiredTime = rs.getTimestamp("SEND_EXPIRED_TIME").toLocalDateTime();
                    RowId rowId = rs.getRowId("ROWID");
                    String packBody = rs.getString("PACK_BODY");
                    Pack sendPack = packFactory.applyWithCatchAny(packBody, rs);
                    // A null pack is skipped, and its row stays marked as loaded.
                    if (sendPack != null) {
                        lis.add(busId, sendPack, expiredTime, waitAck, rowId);
                    }
                }
            }
        };
    }

    /**
     * Swaps the current table name for the new one by plain text replacement in all six SQL
     * strings. For example, sendTable("MY_QUEUE") turns loadSql into SELECT t.ROWID, t.* FROM
     * MY_QUEUE t WHERE …, and a second call replaces MY_QUEUE in turn.
     */
    public RowIdDbSendPackScanner<Pack, AckPack> sendTable(String sendTable) {
        Objects.requireNonNull(sendTable);
        String oldSendTable = sendTableName;
        this.sendTableName = sendTable;
        resetLoadTimeSql = resetLoadTimeSql.replace(oldSendTable, sendTable);
        loadSql = loadSql.replace(oldSendTable, sendTable);
        loadedSql = loadedSql.replace(oldSendTable, sendTable);
        sendSql = sendSql.replace(oldSendTable, sendTable);
        ackSql = ackSql.replace(oldSendTable, sendTable);
        expiredSql = expiredSql.replace(oldSendTable, sendTable);
        return this;
    }

    public void start() {
        // Constructing the scanner starts its loader thread, which runs initTask once and then
        // runs checker repeatedly.
        poolingBusResender = new SendPackScanner<>(initTask, checker, ackChecker, realSender);
        poolingBusResender.busResender()
                .addSendEventListener((params, sendTimes) -> {
                    // Each send event stamps SENT_TIME and adds one to TRY_COUNT on the row named
                    // by the ROWID parameter.
                    pushDbTask(conn -> DbUtil.ExecuteUpdate(conn, sendSql, params.param()));
                })
                .addSendAckEventListener((params, ack, sendContext) -> {
                    // Stores the ack's own code together with the ack time.
                    pushDbTask(conn -> DbUtil.ExecuteUpdate(conn, ackSql, ack.ackCode(), params.param()));
                })
                .addSendExpiredEventListener((params, sendTimes, sendContext) -> {
                    // Expired rows get ACK_CODE -2. The startup reset also skips them, because it
                    // only touches rows still before SEND_EXPIRED_TIME.
                    pushDbTask(conn -> DbUtil.ExecuteUpdate(conn, expiredSql, params.param()));
                });
    }

    public void acceptAck(AckPack busPackAck) {
        // Acks are routed by the ack's busId. Calling this before start throws
        // NullPointerException, because poolingBusResender is still unset.
        poolingBusResender.ack(busPackAck.busId(), busPackAck);
    }

    public void notifyRecheck() {
        poolingBusResender.notifyRecheck();
    }

    private void pushDbTask(IDbTask dataHandler) {
        dbTaskQueueAutoConsumerView.accept(dataHandler);
    }

    private static final String DEFAULT_SEND_TABLE = "EXT_PACK_SEND_QUEUE";
    private String sendTableName = DEFAULT_SEND_TABLE;
}
