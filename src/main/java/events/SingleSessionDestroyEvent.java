package events;

/** Posted when a single-chat session was destroyed remotely. */
public class SingleSessionDestroyEvent {
    public final String with;

    public SingleSessionDestroyEvent(String with) {
        this.with = with;
    }
}
