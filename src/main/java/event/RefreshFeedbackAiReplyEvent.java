package event;

/** Posted when the AI-reply state of a feedback session changed; id is the session id or "all". */
public class RefreshFeedbackAiReplyEvent {
    private final String id;

    public RefreshFeedbackAiReplyEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
