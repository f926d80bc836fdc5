package events;

/** Asks the conversation list to refresh; reason tells why. */
public class RefreshSessionEvent {
    public final String reason;

    public RefreshSessionEvent(String reason) {
        this.reason = reason;
    }
}
