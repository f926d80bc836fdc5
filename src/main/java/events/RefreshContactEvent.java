package events;

/** Asks the contacts tab to refresh. */
public class RefreshContactEvent {
    public final int type;

    public RefreshContactEvent(int type) {
        this.type = type;
    }
}
