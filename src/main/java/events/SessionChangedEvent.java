package events;

/** Posted when a conversation changed. */
public class SessionChangedEvent {
    private final String with;

    public SessionChangedEvent(String with) {
        this.with = with;
    }

    public String getWith() {
        return with;
    }
}
