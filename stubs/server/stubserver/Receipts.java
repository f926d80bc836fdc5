// Stand-in for the IM server's receipt relay (part of the stubserver stand-in for the app's servers):
// a reader's read and burn receipts go on to the senders of those messages, and a sender's remote
// destroy of its messages goes on to the peer; what cannot be delivered now waits for the user's next
// available presence, as offline messages do.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Receipts {
    private Receipts() {
    }

    /**
     * A receipt from user to serverreceipts.D: `read` (messages read), `destroyed` (burn-after-read
     * messages burnt) or `remotedestroy` (the user's own messages destroyed for the peer too), with
     * `session` and `<item id=…/>` children, in a single chat. Returns false for anything else.
     */
    static boolean handle(XmppServer server, String user, Xml receipt) {
        String kind = receipt.name;
        if (!"read".equals(kind) && !"destroyed".equals(kind) && !"remotedestroy".equals(kind)) return false;
        String sessionId = receipt.attr("session");
        List<String> ids = new ArrayList<>();
        for (Xml item : receipt.elements("item")) if (item.attr("id") != null) ids.add(item.attr("id"));
        Map<String, List<String>> byUser = new LinkedHashMap<>();
        Store store = server.store;
        synchronized (store) {
            Store.ChatSession s = store.sessionById(sessionId);
            if (s == null || !s.id.startsWith("single_")) return false;
            if (!store.isMember(s, user)) return true;
            for (Store.StoredMessage m : s.messages) {
                if (!ids.contains(m.uniqueId)) continue;
                boolean own = m.from.equals(user);
                if ("remotedestroy".equals(kind) ? !own : own) continue;
                if ("read".equals(kind)) {
                    m.read = m.received = true;
                } else if ("destroyed".equals(kind)) {
                    m.destroyed = m.read = m.received = true;
                } else {
                    m.deletedFor.add(m.from);
                    m.deletedFor.add(m.to);
                }
                byUser.computeIfAbsent("remotedestroy".equals(kind) ? m.to : m.from, k -> new ArrayList<>()).add(m.uniqueId);
            }
        }
        for (Map.Entry<String, List<String>> e : byUser.entrySet()) {
            Xml notice = new Xml(kind, XmppServer.NS_RECEIPT).attr("session", sessionId);
            for (String id : e.getValue()) notice.add(new Xml("item", XmppServer.NS_RECEIPT).attr("id", id));
            deliver(server, e.getKey(), new Xml("message", XmppServer.NS_CLIENT).attr("from", "serverreceipts." + server.domain)
                    .attr("id", server.newId()).add(notice));
        }
        StubServer.log(user + " " + kind + " " + ids.size() + " message(s) of " + sessionId);
        return true;
    }

    /** To every available resource of user, else kept until the user's next available presence. */
    static void deliver(XmppServer server, String user, Xml stanza) {
        List<XmppServer.Conn> targets = server.available(user);
        if (targets.isEmpty()) {
            server.store.queueOffline(user, new Store.StoredMessage(0, stanza.attr("id"), "", user,
                    stanza.attr("to", user + "@" + server.domain).toXml(), System.currentTimeMillis(), new LinkedHashMap<>(), ""));
            return;
        }
        for (XmppServer.Conn c : targets) c.send(stanza.attr("to", c.fullJid).toXml());
    }
}
