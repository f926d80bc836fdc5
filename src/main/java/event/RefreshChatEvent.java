package event;

/** Asks the views of one chat to refresh; chatType e.g. "group". */
public class RefreshChatEvent {
    public final String with;
    public final String chatType;

    public RefreshChatEvent(String with, String chatType) {
        this.with = with;
        this.chatType = chatType;
    }
}
