package app.chat.handler;

/**
 * Tells the server that the user destroyed a group session: the other members' apps hide the user's
 * messages of the group until now ({@code <sessiondestroy xmlns="akeychat:receipt" session="group_…" chattype="group"/>}).
 */
public class SessionDestroyReceiptAction extends ReadReceiptAction {
    public SessionDestroyReceiptAction(String groupJid) {
        super("sessiondestroy", groupJid, null, "group");
    }
}
