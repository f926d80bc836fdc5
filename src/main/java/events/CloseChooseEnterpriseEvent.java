package events;

/** Posted when an enterprise server was chosen; s is the server data (Server.dumps()). */
public class CloseChooseEnterpriseEvent {
    public final String s;

    public CloseChooseEnterpriseEvent(String s) {
        this.s = s;
    }
}
