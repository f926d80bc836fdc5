package event;

/** Posted when a top (mention) message of a group session was confirmed. */
public class TopMessageConfirmEvent {
    public final String sessionId;
    public final Long seqNo;

    public TopMessageConfirmEvent(String sessionId, Long seqNo) {
        this.sessionId = sessionId;
        this.seqNo = seqNo;
    }
}
