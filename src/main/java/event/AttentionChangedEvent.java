package event;

/** Posted when a group message was marked for attention (cancel = false) or the mark was taken off. */
public class AttentionChangedEvent {
    public final String with;
    public final long seqNo;
    public final boolean cancel;

    public AttentionChangedEvent(String with, long seqNo, boolean cancel) {
        this.with = with;
        this.seqNo = seqNo;
        this.cancel = cancel;
    }
}
