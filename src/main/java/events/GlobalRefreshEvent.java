package events;

/** Asks the conversation list to refresh. */
public class GlobalRefreshEvent {
    public final String with;
    public final String type;

    public GlobalRefreshEvent(String with, String type) {
        this.with = with;
        this.type = type;
    }
}
