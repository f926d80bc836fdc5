package events;

/** Posted when the newest messages of a session were preloaded. */
public class SessionMessagesPreloadedEvent {
    public final String sessionId;

    public SessionMessagesPreloadedEvent(String sessionId) {
        this.sessionId = sessionId;
    }
}
