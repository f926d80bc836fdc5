// Stand-in for the app's servers (not part of the app): the MUC service conference.D over the groups of
// the Store (PROTOCOL.md section 4a): room presence (join, leave), groupchat routing with per-room seq
// numbers and timestamps into the group_<name> session, the server receipt to the sender, the members'
// read state of group messages, the owner's clear of the group's messages, group version notices, and the IQ group.create.
package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Rooms {
    static final String NS_MUC_USER = "http://jabber.org/protocol/muc#user";

    private final XmppServer server;
    /** The joined occupants of each room (group simple name): full JID -> stream. */
    private final Map<String, Map<String, XmppServer.Conn>> occupants = new ConcurrentHashMap<>();

    Rooms(XmppServer server) {
        this.server = server;
    }

    private String service() {
        return "conference." + server.domain;
    }

    /** The address is the MUC service itself. */
    boolean isService(String to) {
        return service().equals(to);
    }

    /** disco#info of the service: a text conference service speaking MUC. */
    Xml discoInfo() {
        String ns = "http://jabber.org/protocol/disco#info";
        return new Xml("query", ns).add(new Xml("identity", ns).attr("category", "conference").attr("type", "text")
                .attr("name", "groups")).add(new Xml("feature", ns).attr("var", "http://jabber.org/protocol/muc"));
    }

    /** The address is a room of this service (room@conference.D[/nick]). */
    boolean isRoom(String to) {
        String bare = XmppServer.bare(to);
        return bare != null && XmppServer.local(bare) != null && bare.endsWith("@" + service());
    }

    /** The group of the room the stanza goes to, or null after an error answer (no group, not a member). */
    private Store.Group groupOf(XmppServer.Conn c, Xml stanza) {
        Store.Group g = server.store.group(XmppServer.local(stanza.attr("to")));
        if (g == null) c.send(XmppServer.stanzaError(stanza, "cancel", "item-not-found"));
        else if (!g.members.contains(c.user)) c.send(XmppServer.stanzaError(stanza, "auth", "registration-required"));
        return g == null || !g.members.contains(c.user) ? null : g;
    }

    /** The occupants of the room whose streams are still bound. */
    private List<XmppServer.Conn> inRoom(String room) {
        Map<String, XmppServer.Conn> in = occupants.computeIfAbsent(room, k -> new ConcurrentHashMap<>());
        in.values().removeIf(o -> !server.connections(o.user).contains(o));
        return new ArrayList<>(in.values());
    }

    /** An occupant's presence from room/user, to one stream; status 110 marks the receiver's own. */
    private Xml occupantPresence(String room, XmppServer.Conn o, XmppServer.Conn to, boolean leave) {
        Store.Group g = server.store.group(room);
        String affiliation = o.user.equals(g.owner()) ? "owner" : g.admins.contains(o.user) ? "admin" : "member";
        Xml x = new Xml("x", NS_MUC_USER).add(new Xml("item", NS_MUC_USER).attr("affiliation", affiliation)
                .attr("role", leave ? "none" : "participant").attr("jid", o.fullJid));
        if (o == to) x.add(new Xml("status", NS_MUC_USER).attr("code", "110"));
        return new Xml("presence", XmppServer.NS_CLIENT).attr("from", room + "@" + service() + "/" + o.user)
                .attr("to", to.fullJid).attr("type", leave ? "unavailable" : null).add(x);
    }

    /** A presence to room/nick: joins the room (the nick is the user name) or, unavailable, leaves it. */
    void presence(XmppServer.Conn c, Xml p) {
        Store.Group g = groupOf(c, p);
        if (g == null) return;
        boolean leave = "unavailable".equals(p.attr("type"));
        List<XmppServer.Conn> others = inRoom(g.name);
        others.remove(c);
        if (leave) occupants.get(g.name).remove(c.fullJid);
        else occupants.get(g.name).put(c.fullJid, c);
        for (XmppServer.Conn o : others) {
            o.send(occupantPresence(g.name, c, o, leave));
            if (!leave) c.send(occupantPresence(g.name, o, c, false));
        }
        c.send(occupantPresence(g.name, c, c, leave));
        StubServer.log(c.fullJid + (leave ? " left " : " joined ") + g.name);
    }

    /**
     * Tells the members' available resources that the group changed: `<presence from=D><akeychat
     * xmlns="akeychat:presence:group.version">BASE64(GroupVersionPresence)</akeychat></presence>`.
     */
    void versionNotice(String group) {
        Store.Group g = server.store.group(group);
        if (g == null) return;
        for (String m : new ArrayList<>(g.members)) {
            Akeychat.GroupVersionPresence p = Akeychat.GroupVersionPresence.newBuilder().setSimpleName(g.name)
                    .setVersionCode(g.versionCode).setListVersion(server.store.version(m, "group_list")).build();
            for (XmppServer.Conn c : server.available(m)) server.sendServerPresence(c, "akeychat:presence:group.version", p);
        }
    }

    /** A groupchat message to the room: stored with the room's next seq, sent to the other occupants, receipted. */
    void message(XmppServer.Conn c, Xml m) {
        if ("error".equals(m.attr("type"))) return;
        if (!"groupchat".equals(m.attr("type"))) {
            c.send(XmppServer.stanzaError(m, "modify", "not-acceptable"));
            return;
        }
        Store.Group g = groupOf(c, m);
        if (g == null) return;
        String roomJid = g.name + "@" + service();
        Store.StoredMessage sm = route(g, c.user, m);
        for (XmppServer.Conn o : inRoom(g.name)) if (o != c) o.send(sm.xml);
        c.send(new Xml("message", XmppServer.NS_CLIENT).attr("from", "serverreceipts." + server.domain).attr("to", c.fullJid)
                .attr("id", server.newId()).add(new Xml("received", XmppServer.NS_RECEIPT).attr("id", sm.uniqueId)
                        .attr("seqno", Long.toString(sm.seq)).attr("timestamp", Long.toString(sm.timestamp))
                        .attr("session", Store.GROUP + "_" + g.name).attr("with", roomJid)));
    }

    /** Numbers, stamps and stores the message in the group's session, from room/user. */
    private Store.StoredMessage route(Store.Group g, String user, Xml m) {
        String roomJid = g.name + "@" + service();
        Store.ChatSession s = server.store.groupSession(g.name);
        synchronized (server.store) {
            long seq = server.store.nextSeq(s);
            long now = System.currentTimeMillis();
            XmppServer.setProperty(m, "message.prop.seqNo", Long.toString(seq));
            XmppServer.setProperty(m, "message.prop.timestamp", Long.toString(now));
            if (m.attr("id") == null) m.attr("id", server.newId());
            m.attr("from", roomJid + "/" + user).attr("to", roomJid);
            Xml body = m.child("body", null);
            Store.StoredMessage sm = new Store.StoredMessage(seq, m.attr("id"), user, g.name, m.toXml(), now,
                    XmppServer.properties(m), body == null ? "" : body.text());
            server.store.append(s, sm);
            // a blackboard post is pinned as it arrives
            if ("attention".equals(sm.props.get("message.prop.attention"))) s.attention.add(seq);
            // the owner's clear of the group's messages: those before it leave every member's history
            if ("muc_room_remote_destroy".equals(sm.props.get("message.prop.sys.msgtype")) && user.equals(g.owner())) {
                for (Store.StoredMessage old : s.messages) if (old.seq < seq) old.deletedFor.addAll(g.members);
            }
            return sm;
        }
    }

    /**
     * The status of a message of the session as the user sees it: in a group, the sender sees it read by every
     * other member or by some of them, a member sees whether he read it himself.
     */
    static Akeychat.MessageStatus status(Store store, Store.ChatSession s, Store.StoredMessage m, String user) {
        Store.Group g = Store.GROUP.equals(s.kind) ? store.group(s.a) : null;
        if (g == null) return m.status();
        if (!m.from.equals(user)) return m.readBy.contains(user) ? Akeychat.MessageStatus.Readed : Akeychat.MessageStatus.Sended;
        if (m.readBy.isEmpty()) return m.status();
        List<String> others = new ArrayList<>(g.members);
        others.remove(m.from);
        return m.readBy.containsAll(others) ? Akeychat.MessageStatus.AllReaded : Akeychat.MessageStatus.SomeReaded;
    }

    /**
     * A plain text message of a member as the app sends one, a blackboard post or naming the at users, routed as
     * if sent now (StubServer.sendGroupText, postGroupBlackboard), or only stored (StubServer.loseGroupText).
     */
    void sendText(String group, String user, String text, boolean blackboard, boolean delivered, String... at) {
        Store.Group g = server.store.group(group);
        if (g == null || !g.members.contains(user)) throw new IllegalArgumentException(user + " is not in group " + group);
        String id = "t" + server.newId();
        Xml m = new Xml("message", XmppServer.NS_CLIENT).attr("type", "groupchat").attr("id", id)
                .add(new Xml("body", XmppServer.NS_CLIENT).add(text));
        String[][] props = {{"message.prop.id", id}, {"message.prop.type", "message.prop.type.chat"},
                {"message.prop.im.msgtype", "text"}, {"message.prop.chattype", "group"}, {"message.prop.security", "plain"},
                {"message.prop.with", g.name + "@" + service()}, {"message.prop.destroy", "never_burn"}};
        for (String[] p : props) XmppServer.setProperty(m, p[0], p[1]);
        if (blackboard) XmppServer.setProperty(m, "message.prop.attention", "attention");
        if (at.length > 0) XmppServer.setProperty(m, "message.prop.at", "[\"" + String.join("\",\"", at) + "\"]");
        Store.StoredMessage sm = route(g, user, m);
        if (delivered) for (XmppServer.Conn o : inRoom(g.name)) if (!o.user.equals(user)) o.send(sm.xml);
    }

    /** A member's control message of the given type (message.prop.ctrl.msgtype, e.g. muc_vote) to the group, routed as if sent now. */
    void send(String group, String user, String ctrlType, String body) {
        Store.Group g = server.store.group(group);
        if (g == null || !g.members.contains(user)) throw new IllegalArgumentException(user + " is not in group " + group);
        String id = "c" + server.newId();
        Xml m = new Xml("message", XmppServer.NS_CLIENT).attr("type", "groupchat").attr("id", id)
                .add(new Xml("body", XmppServer.NS_CLIENT).add(body));
        String[][] props = {{"message.prop.id", id}, {"message.prop.type", "message.prop.type.ctrl"},
                {"message.prop.ctrl.msgtype", ctrlType}, {"message.prop.chattype", "group"},
                {"message.prop.with", g.name + "@" + service()}};
        for (String[] p : props) XmppServer.setProperty(m, p[0], p[1]);
        Store.StoredMessage sm = route(g, user, m);
        for (XmppServer.Conn o : inRoom(g.name)) if (!o.user.equals(user)) o.send(sm.xml);
    }

    /** The owner's clear of the group's messages for all, as the app sends it (AkeyChatUtils.destroyGroupAllMsgs), routed as if sent now. */
    void clear(String group, String user) {
        Store.Group g = server.store.group(group);
        Xml m = new Xml("message", XmppServer.NS_CLIENT).attr("type", "groupchat")
                .add(new Xml("body", XmppServer.NS_CLIENT).add(g.name + "@" + service()));
        XmppServer.setProperty(m, "message.prop.type", "message.prop.type.sys");
        XmppServer.setProperty(m, "message.prop.sys.msgtype", "muc_room_remote_destroy");
        XmppServer.setProperty(m, "message.prop.time", Long.toString(System.currentTimeMillis()));
        Store.StoredMessage sm = route(g, user, m);
        for (XmppServer.Conn o : inRoom(g.name)) if (!o.user.equals(user)) o.send(sm.xml);
    }

    /** group.create: a new group of the caller (owner) and the named members; null for other ops. */
    MessageLite answer(XmppServer.Conn c, String op, byte[] body) throws InvalidProtocolBufferException {
        if (!"group.create".equals(op)) return null;
        Akeychat.GroupCreateRequest r = Akeychat.GroupCreateRequest.parseFrom(body);
        List<String> members = new ArrayList<>();
        members.add(c.user);
        for (String m : r.getMembersList()) {
            String name = XmppServer.local(m) == null ? m : XmppServer.local(m);
            if (!members.contains(name)) members.add(name);
        }
        Store.Group g;
        try {
            g = server.store.addGroup("g" + Long.toHexString(System.nanoTime()), members);
        } catch (IllegalArgumentException e) {
            return Akeychat.GroupInfoResponse.newBuilder().setResult(IqHandlers.result(1, e.getMessage())).build();
        }
        if (!r.getNickname().isEmpty()) g.nickname = r.getNickname();
        StubServer.log("group " + g.name + " created by " + c.user + " with " + members);
        return server.iqs.accounts.group(c.user, g.name);
    }
}
