package cn.lanvalia.util.resend.db;

/**
 * Bound for the ack type that RowIdDbSendPackScanner matches to sent packs and writes back.
 */
public interface IAckPack {

    /**
     * Whether this ack answers the given pack.
     */
    boolean isAckOf(ISendPack pack);

    /**
     * Written to ACK_CODE; -2 is taken by expiry.
     */
    int ackCode();

    /**
     * Routes the ack to the bus whose message it answers.
     */
    long busId();
}
