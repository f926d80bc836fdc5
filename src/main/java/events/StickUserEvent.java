package events;

/** Posted when a conversation was stuck on top; reason tells who did it. */
public class StickUserEvent {
    public final String reason;

    public StickUserEvent(String reason) {
        this.reason = reason;
    }
}
