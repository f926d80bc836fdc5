/*
 * Immutable record of one server receipt: every field is final and set once in the constructor,
 * with getters and a toString for logging.
 */
package ak.im.module;

/**
 * 服务器回执（serverreceipts.&lt;domain&gt; 发来的 received）：消息 id、服务器给的序号和时间、会话
 */
public class ReceiveReceiptMessage {
    private final String id;
    private final long seqNo;
    private final long timestamp;
    private final String sessionId;
    private final String with;

    /**
     * seqNo and timestamp are adjacent longs, and sessionId and with are adjacent strings, so
     * swapped arguments still compile; callers must keep this order.
     */
    public ReceiveReceiptMessage(String id, long seqNo, long timestamp, String sessionId, String with) {
        this.id = id;
        this.seqNo = seqNo;
        this.timestamp = timestamp;
        this.sessionId = sessionId;
        this.with = with;
    }

    public String getId() {
        return id;
    }

    public long getSeqNo() {
        return seqNo;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getWith() {
        return with;
    }

    @Override
    public String toString() {
        return "ReceiveReceiptMessage{id='" + id + "', seqNo=" + seqNo + ", timestamp=" + timestamp
                + ", sessionId='" + sessionId + "', with='" + with + "'}";
    }
}
