package events;

/** Asks the unstable chat with this peer to refresh. */
public class UnstableChatRefreshEvent {
    public final String from;

    public UnstableChatRefreshEvent(String from) {
        this.from = from;
    }
}
