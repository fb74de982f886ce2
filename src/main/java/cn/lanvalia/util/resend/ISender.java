package cn.lanvalia.util.resend;

/**
 * Called once per attempt with the bus id. A resend passes the same pack again.
 */
public interface ISender<Pack> {

    /**
     * @param busId
     * @param pack
     */
    public void send(long busId, Pack pack);
}
