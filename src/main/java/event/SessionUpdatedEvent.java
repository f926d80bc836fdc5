package event;

/** Posted when a conversation was refreshed from the server. */
public class SessionUpdatedEvent {
    public final String with;

    public SessionUpdatedEvent(String with) {
        this.with = with;
    }
}
