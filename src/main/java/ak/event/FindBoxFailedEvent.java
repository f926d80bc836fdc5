package ak.event;

/** Posted when the enterprise server could not be found: type 1 = by the server id, error the reason ("unUse" = the server is not in use). */
public class FindBoxFailedEvent {
    public final int type;
    public final String error;

    public FindBoxFailedEvent(int type, String error) {
        this.type = type;
        this.error = error;
    }
}
