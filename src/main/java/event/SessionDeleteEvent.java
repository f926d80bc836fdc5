package event;

/** Posted when a conversation was deleted (clearFlag: its history was cleared). */
public class SessionDeleteEvent {
    public String with;
    public boolean clearFlag;
}
