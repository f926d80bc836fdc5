// Stand-in for the IM server's receipt relay (part of the stubserver stand-in for the app's servers):
// a reader's read and burn receipts go on to the senders of those messages, a sender's remote destroy
// of its messages goes on to the peer, unstable-chat (secure call) controls go to the peer without
// entering history, and what is sent to the assistant (customerservice.D) is kept in the user's session
// with it, reports of messages apart from it; feedback goes between a user and the feedback masters. What cannot be delivered now waits for the user's next available
// presence, as offline messages do.
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Receipts {
    static final String ASSISTANT = "customerservice";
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

    /**
     * A message the relay takes instead of the single-chat routing: true when it was handled
     * (a sys control to an account, or anything to the assistant, which gets its server receipt).
     */
    static boolean relay(XmppServer server, XmppServer.Conn from, Xml m) {
        String to = XmppServer.bare(m.attr("to"));
        if (to == null || "groupchat".equals(m.attr("type"))) return false;
        String peer = to.endsWith("@" + server.domain) ? to.substring(0, to.indexOf('@')) : null;
        Map<String, String> props = XmppServer.properties(m);
        if ("message.prop.type.sys".equals(props.get("message.prop.type")) && peer != null && server.store.find(peer) != null) {
            deliver(server, peer, m);
            StubServer.log(from.user + " -> " + peer + " control " + props.get("message.prop.sys.msgtype"));
            return true;
        }
        String service = ASSISTANT + "." + server.domain;
        if (to.endsWith("@" + service)) return feedback(server, from, m, to.substring(0, to.indexOf('@')));
        if (!to.equals(service)) return false;
        Store.StoredMessage sm;
        Store.ChatSession s;
        synchronized (server.store) {
            s = server.store.session(from.user, ASSISTANT);
            long seq = server.store.nextSeq(s);
            long now = System.currentTimeMillis();
            XmppServer.setProperty(m, "message.prop.seqNo", Long.toString(seq));
            XmppServer.setProperty(m, "message.prop.timestamp", Long.toString(now));
            if (m.attr("id") == null) m.attr("id", server.newId());
            Xml body = m.child("body", null);
            sm = new Store.StoredMessage(seq, m.attr("id"), from.user, ASSISTANT, m.toXml(), now, XmppServer.properties(m),
                    body == null ? "" : body.text());
            // a report is for the service, not the user's history (its with names the reported chat)
            if ("report".equals(props.get("message.prop.ctrl.msgtype"))) server.store.reports.add(sm.xml);
            else server.store.append(s, sm);
        }
        receipt(server, from, sm, s.id, to);
        StubServer.log(from.user + " -> assistant: " + props.get("message.prop.ctrl.msgtype") + " " + sm.body);
        return true;
    }

    /**
     * A feedback message: from a user to operator@customerservice.D (kept in feedback_<user>, passed to
     * the feedback masters as from <user>@customerservice.D), or a master's answer to
     * <user>@customerservice.D (passed to the user as from operator@customerservice.D).
     */
    private static boolean feedback(XmppServer server, XmppServer.Conn from, Xml m, String to) {
        Store store = server.store;
        String service = ASSISTANT + "." + server.domain;
        Store.Account sender = store.find(from.user);
        boolean answer = sender != null && sender.feedbackMaster && !Store.OPERATOR.equals(to);
        String user = answer ? to : from.user;
        Store.StoredMessage sm;
        Store.ChatSession s;
        synchronized (store) {
            s = store.feedbackSession(user);
            long seq = store.nextSeq(s);
            long now = System.currentTimeMillis();
            XmppServer.setProperty(m, "message.prop.seqNo", Long.toString(seq));
            XmppServer.setProperty(m, "message.prop.timestamp", Long.toString(now));
            if (m.attr("id") == null) m.attr("id", server.newId());
            m.attr("from", (answer ? Store.OPERATOR : user) + "@" + service);
            Xml body = m.child("body", null);
            sm = new Store.StoredMessage(seq, m.attr("id"), answer ? Store.OPERATOR : user, answer ? user : Store.OPERATOR,
                    m.toXml(), now, XmppServer.properties(m), body == null ? "" : body.text());
            store.append(s, sm);
        }
        if (answer) {
            deliver(server, user, m);
        } else {
            for (Store.Account a : store.accounts()) if (a.feedbackMaster) deliver(server, a.username, m);
        }
        receipt(server, from, sm, s.id, to + "@" + service);
        return true;
    }

    private static void receipt(XmppServer server, XmppServer.Conn to, Store.StoredMessage sm, String session, String with) {
        to.send(new Xml("message", XmppServer.NS_CLIENT).attr("from", "serverreceipts." + server.domain).attr("to", to.fullJid)
                .attr("id", server.newId()).add(new Xml("received", XmppServer.NS_RECEIPT).attr("id", sm.uniqueId)
                        .attr("seqno", Long.toString(sm.seq)).attr("timestamp", Long.toString(sm.timestamp))
                        .attr("session", session).attr("with", with)));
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
