// Stand-in for the IM server's group notices (part of the stubserver stand-in for the app's servers): a member's
// remote destroy of its own group messages, and a member's destroy of its group session (its messages until now),
// leave the group's history and are passed on to the other members, whose apps hide them (PROTOCOL.md section 4a).
package stubserver;

import java.util.ArrayList;
import java.util.List;

final class RoomNotices {
    private RoomNotices() {
    }

    /**
     * `remotedestroy` (with `<item id=…/>`) or `sessiondestroy` from user to serverreceipts.D for a session
     * `group_<name>`: false for anything else.
     */
    static boolean handle(XmppServer server, String user, Xml receipt) {
        String kind = receipt.name;
        String sessionId = receipt.attr("session");
        if (!"remotedestroy".equals(kind) && !"sessiondestroy".equals(kind)) return false;
        if (sessionId == null || !sessionId.startsWith(Store.GROUP + "_")) return false;
        Store store = server.store;
        Store.Group g = store.group(sessionId.substring(Store.GROUP.length() + 1));
        if (g == null || !g.members.contains(user)) return true;
        List<String> ids = new ArrayList<>();
        for (Xml item : receipt.elements("item")) if (item.attr("id") != null) ids.add(item.attr("id"));
        long now = System.currentTimeMillis();
        List<String> done = new ArrayList<>();
        synchronized (store) {
            for (Store.StoredMessage m : store.groupSession(g.name).messages) {
                if (!m.from.equals(user) || ("remotedestroy".equals(kind) ? !ids.contains(m.uniqueId)
                        : m.timestamp >= now || "message.prop.type.sys".equals(m.props.get("message.prop.type")))) continue;
                m.deletedFor.addAll(g.members);
                done.add(m.uniqueId);
            }
        }
        Xml notice = new Xml(kind, XmppServer.NS_RECEIPT).attr("session", sessionId)
                .attr("group", g.name).attr("from", user + "@" + server.domain);
        if ("sessiondestroy".equals(kind)) notice.attr("timestamp", Long.toString(now));
        else for (String id : done) notice.add(new Xml("item", XmppServer.NS_RECEIPT).attr("id", id));
        for (String member : new ArrayList<>(g.members)) {
            if (member.equals(user)) continue;
            Receipts.deliver(server, member, new Xml("message", XmppServer.NS_CLIENT).attr("from", "serverreceipts." + server.domain)
                    .attr("id", server.newId()).add(notice));
        }
        StubServer.log(user + " " + kind + " " + done.size() + " message(s) of " + sessionId);
        return true;
    }
}
