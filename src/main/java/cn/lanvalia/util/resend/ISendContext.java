package cn.lanvalia.util.resend;

import java.time.Duration;
import java.time.LocalDateTime;

/**
 * State of one message's sending, as handed to listeners and result handlers. Times not reached
 * yet are null.
 */
public interface ISendContext {

    /**
     * WAITING until the first send, SENDING until finished, then SENT_SUCESS or SENT_FAILTURE.
     */
    enum SendState {
        WAITING,
        SENDING,
        SENT_SUCESS,
        SENT_FAILTURE
    }

    int sendTimes();

    LocalDateTime createTime();

    LocalDateTime firstSendTime();

    LocalDateTime lastSendTime();

    LocalDateTime finishTime();

    SendState sendState();

    /**
     * From the first send (creation while not sent) to the finish (now while not finished).
     */
    default Duration duration() {
        LocalDateTime from = firstSendTime();
        if (from == null) {
            from = createTime();
        }
        LocalDateTime to = finishTime();
        if (to == null) {
            to = LocalDateTime.now();
        }
        return Duration.between(from, to);
    }
}
