package jwmx;

/** Intent actions exchanged with the companion "hiBoard" home app (values chosen for this build). */
public final class JwmxConstants {
    /** The companion asks for the unread count. */
    public static final String ACTION_QUERY_UNREAD = "jwmx.intent.action.QUERY_UNREAD";
    /** The companion tells that its timeline changed (extras carry its unread count). */
    public static final String ACTION_UPDATE_TIMELINE = "jwmx.intent.action.UPDATE_TIMELINE";
    /** Opens the companion (extras "jumpType", "unreadmsg"). */
    public static final String ACTION_OPEN_JWMX = "jwmx.intent.action.OPEN";
    /** Broadcast to the companion with the app's unread count ("unreadmsg"). */
    public static final String ACTION_UNREAD_CHANGED = "jwmx.intent.action.UNREAD_CHANGED";

    private JwmxConstants() {
    }
}
