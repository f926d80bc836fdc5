package event;

/** Posted when a member destroyed a group session: the group's simple name (groupName = simpleName) and the member's jid (src = reason). */
public class SessionDestroyEvent {
    public final String groupName;
    public final String simpleName;
    public final String src;
    public final String reason;

    public SessionDestroyEvent(String group, String jid) {
        this.groupName = group;
        this.simpleName = group;
        this.src = jid;
        this.reason = jid;
    }
}
