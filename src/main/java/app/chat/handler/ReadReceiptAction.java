/*
 * Builds and sends one receipt stanza per task. The constructor normalises the session id and the
 * id list. execute() checks that there is something to send and a live connection, then wraps a
 * ReadElement in a Message addressed to the receipt service of the server's XMPP domain.
 * ReadElement reads the outer fields directly, so its XML carries the values fixed at
 * construction. Subclasses only choose the element name and chat type. A missing connection or a
 * failed send is logged and the receipt is dropped, with no retry.
 */
package app.chat.handler;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.XmlStringBuilder;

import java.util.ArrayList;
import java.util.List;

import ak.im.module.Server;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;

/**
 * Tells the server that messages of a session have been read:
 * {@code <message to="serverreceipts.<domain>"><read xmlns="akeychat:receipt" session="…" chattype="…">
 * <item id="…"/>…</read></message>}.
 */
abstract class ReadReceiptAction implements DbTask {
    private final String element;
    private final String sessionId;
    private final List<String> ids;
    private final String chatType;

    /** sessionId: the server's session id, or the peer's JID it is derived from. */
    ReadReceiptAction(String sessionId, List<String> ids, String chatType) {
        this("read", sessionId, ids, chatType);
    }

    /** element: read, destroyed (burnt after reading), remotedestroy (the sender's own, for everyone) or sessiondestroy (a group session). */
    ReadReceiptAction(String element, String sessionId, List<String> ids, String chatType) {
        this.element = element;
        // A sessionId containing "@" is taken as a JID and converted with the username current at
        // construction time, not at send time. A null sessionId stays null. A null id list becomes
        // an empty one, so execute and toXML can iterate without null checks.
        this.sessionId = sessionId != null && sessionId.contains("@")
                ? StringUtils.getSessionIdByName(sessionId, AccountManager.getInstance().getUsername()) : sessionId;
        this.ids = ids == null ? new ArrayList<>() : ids;
        this.chatType = chatType;
    }

    @Override
    public void execute() {
        // Empty lists are skipped, except for sessiondestroy, which carries no items:
        // SessionDestroyReceiptAction passes null ids.
        if (ids.isEmpty() && !"sessiondestroy".equals(element)) {
            return;
        }
        Server server = AccountManager.getInstance().getServer();
        // Both checks come before the stanza is built, because without a server there is no domain
        // for the "to" address.
        if (server == null || !XMPPConnectionManager.Companion.getInstance().isEffective()) {
            Log.w("ReadReceiptAction", "not connected, read receipt of " + sessionId + " dropped");
            return;
        }
        Message message = new Message();
        // For example, an XMPP domain "example.org" gives the address
        // "serverreceipts.example.org".
        message.setTo("serverreceipts." + server.getXmppDomain());
        message.addExtension(new ReadElement());
        // Any send exception is caught and logged, so the task ends normally on its worker.
        try {
            XMPPConnectionManager.Companion.getInstance().getConnection().sendStanza(message);
        } catch (Exception e) {
            Log.w("ReadReceiptAction", "read receipt not sent: " + e.getMessage());
        }
    }

    private final class ReadElement implements ExtensionElement {
        @Override
        public String getNamespace() {
            return "akeychat:receipt";
        }

        @Override
        public String getElementName() {
            return element;
        }

        @Override
        public CharSequence toXML(String enclosingNamespace) {
            // The builder opens the element with this extension's name and namespace. Both
            // attributes are added before rightAngleBracket closes the start tag, so the item
            // children land inside it. With no ids, the loop adds nothing and the element stays
            // empty.
            XmlStringBuilder xml = new XmlStringBuilder(this);
            xml.attribute("session", sessionId);
            xml.attribute("chattype", chatType);
            xml.rightAngleBracket();
            for (String id : ids) {
                xml.halfOpenElement("item").attribute("id", id).closeEmptyElement();
            }
            xml.closeElement(this);
            return xml;
        }
    }
}
