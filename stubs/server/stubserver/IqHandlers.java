// Stand-in for the app's servers (not part of the app): the IQs the stand-in IM server answers. The
// standard ones Smack sends (bind, session, ping, roster, disco) and the app's protobuf IQs
// <akeychat xmlns="akeychat:iq:<op>">BASE64</akeychat> (stubs/server/PROTOCOL.md section 4).
package stubserver;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

final class IqHandlers {
    /** The lists whose versions sync.versions reports. */
    static final String[] LISTS = {"group_list", "channel_list", "bot_list", "emoticon_list"};
    /** mucsignin.signin: the user has already signed in to the group today. */
    static final int ALREADY_SIGNED = 20001;
    /** Marks a result IQ without a child element. */

    static final Xml EMPTY = new Xml("empty", "");

    private final XmppServer server;
    /** Push registrations by full JID (model.PushIQ), and the last token each resource registered. */
    final Map<String, Akeychat.PushRequest> pushes = new ConcurrentHashMap<>();
    final Map<String, String> pushTokens = new ConcurrentHashMap<>();
    final AccountIqs accounts;
    final HistoryIqs histories;
    final VoteIqs votes;

    IqHandlers(XmppServer server) {
        this.server = server;
        this.accounts = new AccountIqs(server);
        this.histories = new HistoryIqs(server, this);
        this.votes = new VoteIqs(server.store);
    }

    /** The child of the result IQ, EMPTY for an empty result, null when the IQ is not served here. */
    Xml answer(XmppServer.Conn c, Xml iq, Xml q) throws InvalidProtocolBufferException {
        boolean get = "get".equals(iq.attr("type"));
        switch (q.ns) {
            case XmppServer.NS_BIND: {
                Xml res = q.child("resource", null);
                return get ? null : c.bind(res == null ? null : res.text().trim());
            }
            case XmppServer.NS_SESSION:
            case "urn:xmpp:ping":
                return EMPTY;
            case "jabber:iq:roster":
                return get ? roster(c) : EMPTY; // a set (add) is answered: every account is on every roster
            case "http://jabber.org/protocol/disco#info":
                if (get && server.rooms.isService(iq.attr("to"))) return server.rooms.discoInfo();
                return get && isServer(iq) ? discoInfo() : null;
            case "http://jabber.org/protocol/disco#items":
                return get && isServer(iq) ? discoItems() : null;
            default:
                break;
        }
        if (!q.ns.startsWith(XmppServer.IQ_PREFIX)) return null;
        byte[] body = Base64.getMimeDecoder().decode(q.text().trim());
        MessageLite reply = protobuf(c, q.ns.substring(XmppServer.IQ_PREFIX.length()), body);
        if (reply == null) return null;
        return new Xml(q.name, q.ns).add(Base64.getEncoder().encodeToString(reply.toByteArray()));
    }

    private boolean isServer(Xml iq) {
        String to = iq.attr("to");
        return to == null || to.equals(server.domain);
    }

    private MessageLite protobuf(XmppServer.Conn c, String op, byte[] body) throws InvalidProtocolBufferException {
        switch (op) {
            case "chatsession.message.get":
                return history(c.user, Akeychat.ChatSessionMessageGetRequest.parseFrom(body));
            case "chatsession.sync":
                return sync(c.user, Akeychat.ChangedMessageSyncRequest.parseFrom(body));
            case "push": {
                Akeychat.PushRequest r = Akeychat.PushRequest.parseFrom(body);
                if ("add".equals(r.getAction())) {
                    // an empty token (model.PushIQ) switches push on with the token registered before
                    if (r.getToken().isEmpty()) r = r.toBuilder().setToken(pushTokens.getOrDefault(c.fullJid, "")).build();
                    else pushTokens.put(c.fullJid, r.getToken());
                    pushes.put(c.fullJid, r);
                } else if ("remove".equals(r.getAction())) {
                    pushes.remove(c.fullJid);
                } else {
                    return result(1, "unknown push action: " + r.getAction());
                }
                StubServer.log("push " + r.getAction() + " for " + c.fullJid);
                return result(0, "push " + r.getAction() + " for " + c.resource);
            }
            case "license.get":
                // The stand-in holds no licence, so nothing is authorized and no feature is granted.
                return Akeychat.LicenseInfoResponse.newBuilder()
                        .setResult(result(0, "server " + server.domain + " holds no licence"))
                        .setAuthorized(false).build();
            case "sync.versions": {
                Akeychat.SyncVersionsResponse.Builder b = Akeychat.SyncVersionsResponse.newBuilder().setResult(result(0, ""));
                for (String list : LISTS) {
                    b.addVersions(Akeychat.SyncVersion.newBuilder().setKey(list).setVersion(server.store.version(c.user, list)));
                }
                b.addVersions(Akeychat.SyncVersion.newBuilder().setKey("my_public_info").setVersion(server.store.find(c.user).versionCode));
                return b.build();
            }
            case "channel.list": {
                Akeychat.ChannelListResponse.Builder b = Akeychat.ChannelListResponse.newBuilder().setResult(result(0, ""));
                for (Store.Followable f : server.store.followed(c.user, "channel")) {
                    b.addChannels(Akeychat.ChannelInfo.newBuilder().setName(f.name).setNick(f.nick).setChannelId(f.id)
                            .setDescription(f.description).setOrg(server.domain).setVersionCode(1).setCreateTime(f.created)
                            .setUpdateTime(f.created).setIsPublic(true).setIsDefault(f.isDefault));
                }
                return b.build();
            }
            case "bot.list": {
                Akeychat.BotListResponse.Builder b = Akeychat.BotListResponse.newBuilder().setResult(result(0, ""));
                for (Store.Followable f : server.store.followed(c.user, "bot")) {
                    b.addBots(Akeychat.BotInfo.newBuilder().setName(f.name).setNick(f.nick).setBotId(f.id)
                            .setDescription(f.description).setVersionCode(1).setCreateTime(f.created).setUpdateTime(f.created)
                            .setMenu(f.menu).setIsPublic(true).setIsDefault(f.isDefault).setEnable(true));
                }
                return b.build();
            }
            case "upload.token":
                return uploadToken(c.user, Akeychat.UploadTokenRequest.parseFrom(body));
            case "emoticon.list": {
                Akeychat.EmoticonListResponse.Builder b = Akeychat.EmoticonListResponse.newBuilder().setResult(result(0, ""));
                for (Store.Emoticon e : server.store.emoticons(c.user)) b.addEmoticons(emoticonInfo(e));
                return b.build();
            }
            case "emoticon.add": {
                Akeychat.EmoticonAddRequest r = Akeychat.EmoticonAddRequest.parseFrom(body);
                Akeychat.EmoticonAddResponse.Builder b = Akeychat.EmoticonAddResponse.newBuilder();
                if (r.getData().isEmpty()) return b.setResult(result(1, "empty emoticon image")).build();
                Store.Emoticon e = server.store.addEmoticon(c.user, r.getName().isEmpty() ? "emoticon" : r.getName(),
                        r.getData().toByteArray());
                StubServer.log("emoticon " + e.id + " (" + e.data.length + " bytes) added by " + c.user);
                return b.setResult(result(0, "")).setEmoticon(emoticonInfo(e)).build();
            }
            case "emoticon.get": {
                String id = Akeychat.EmoticonGetRequest.parseFrom(body).getId();
                Store.Emoticon e = server.store.emoticon(c.user, id);
                Akeychat.EmoticonGetResponse.Builder b = Akeychat.EmoticonGetResponse.newBuilder();
                if (e == null) return b.setResult(result(404, "no emoticon " + id + " of " + c.user)).build();
                return b.setResult(result(0, "")).setData(ByteString.copyFrom(e.data)).build();
            }
            case "emoticon.delete": {
                int n = server.store.deleteEmoticons(c.user, Akeychat.EmoticonDeleteRequest.parseFrom(body).getIdsList());
                return Akeychat.EmoticonDeleteResponse.newBuilder().setResult(result(0, n + " deleted")).setDeletedCount(n).build();
            }
            case "workflow.list": {
                Akeychat.WorkflowListResponse.Builder b = Akeychat.WorkflowListResponse.newBuilder().setResult(result(0, ""));
                synchronized (server.store) {
                    for (Store.Workflow w : server.store.workflows.values()) {
                        Akeychat.WorkflowInfo.Builder wb = Akeychat.WorkflowInfo.newBuilder().setId(w.id).setName(w.name);
                        for (String[] f : w.fields) {
                            wb.addFields(Akeychat.WorkflowField.newBuilder().setId(f[0]).setName(f[1]).setType(f[2]));
                        }
                        b.addWorkflows(wb);
                    }
                }
                return b.build();
            }
            case "mucsignin.signin":
                return signIn(c.user, Akeychat.MucSignInRequest.parseFrom(body));
            case "mucsignin.records":
                return signInRecords(c.user, Akeychat.MucSignInRecordRequest.parseFrom(body));
            case "desktop.session.delete":
                return deleteDesktopSession(c, Akeychat.DesktopSessionDeleteRequest.parseFrom(body).getSessionId());
            case "systemtip.fraud":
                synchronized (server.store) {
                    Store st = server.store;
                    return Akeychat.SystemFraudTipResponse.newBuilder()
                            .setResult(result(0, st.fraudTipTime == 0 ? "no fraud tip" : ""))
                            .setTime(st.fraudTipTime).setUrl(st.fraudTipUrl).setTitle(st.fraudTipTitle).build();
                }
            default: {
                MessageLite m = accounts.answer(c, op, body);
                if (m == null) m = server.rooms.answer(c, op, body);
                if (m == null) m = votes.answer(c.user, op, body);
                return m != null ? m : histories.answer(c, op, body);
            }
        }
    }

    private static Akeychat.EmoticonInfo emoticonInfo(Store.Emoticon e) {
        return Akeychat.EmoticonInfo.newBuilder().setId(e.id).setName(e.name).setTime(e.time).build();
    }

    /** A grant for the server's file store; seaweedfs grants also name the upload URL and the file id. */
    private Akeychat.UploadTokenResponse uploadToken(String user, Akeychat.UploadTokenRequest r) {
        Akeychat.UploadTokenResponse.Builder b = Akeychat.UploadTokenResponse.newBuilder();
        String fs = r.getCloudFs();
        if (!fs.isEmpty() && !fs.equals(HttpServices.CLOUD_FS)) {
            return b.setResult(result(1, "file store " + fs + " is not served here (" + HttpServices.CLOUD_FS + ")")).build();
        }
        Store.UploadGrant g = server.store.grantUpload(user, !fs.isEmpty());
        StubServer.log("upload grant for " + user + " (name " + r.getName() + ", " + r.getChatType() + ", total " + r.getTotal()
                + ", att_type " + r.getAttType() + ", fs " + fs + ")" + (g.fid == null ? "" : " fid " + g.fid));
        b.setResult(result(0, "")).setToken(g.token);
        if (g.fid != null) b.setUploadUrl(server.uploadUrl).setFid(g.fid);
        return b.build();
    }

    private static LocalDate day(long ms) {
        return Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private Akeychat.MucSignInResponse signIn(String user, Akeychat.MucSignInRequest r) {
        Akeychat.MucSignInResponse.Builder b = Akeychat.MucSignInResponse.newBuilder();
        synchronized (server.store) {
            Store.Group g = server.store.group(r.getMucRoomName());
            if (g == null) return b.setResult(result(404, "no group " + r.getMucRoomName())).build();
            if (!g.members.contains(user)) return b.setResult(result(403, user + " is not a member of " + g.name)).build();
            List<Long> times = g.signIns.computeIfAbsent(user, k -> new ArrayList<>());
            long now = System.currentTimeMillis();
            if (!times.isEmpty() && day(times.get(times.size() - 1)).equals(day(now))) {
                return b.setResult(result(ALREADY_SIGNED, user + " already signed in to " + g.name + " today"))
                        .setSigninTime(times.get(times.size() - 1)).build();
            }
            times.add(now);
            StubServer.log(user + " signed in to " + g.name + (r.getAutoSign() ? " (auto)" : ""));
            return b.setResult(result(0, "")).setSigninTime(now).build();
        }
    }

    private Akeychat.MucSignInRecordResponse signInRecords(String user, Akeychat.MucSignInRecordRequest r) {
        Akeychat.MucSignInRecordResponse.Builder b = Akeychat.MucSignInRecordResponse.newBuilder();
        synchronized (server.store) {
            Store.Group g = server.store.group(r.getMucRoomName());
            if (g == null) return b.setResult(result(404, "no group " + r.getMucRoomName())).build();
            if (!g.members.contains(user)) return b.setResult(result(403, user + " is not a member of " + g.name)).build();
            String who = r.getUsername().isEmpty() ? user : r.getUsername();
            List<Long> times = g.signIns.getOrDefault(who, Collections.emptyList());
            Set<LocalDate> days = new HashSet<>();
            for (long t : times) {
                b.addRecord(Akeychat.MucSignInUserRecord.newBuilder().setSigninTime(t));
                days.add(day(t));
            }
            // The run of days ending today, or yesterday while today's sign-in is still open.
            LocalDate d = LocalDate.now(ZoneId.systemDefault());
            if (!days.contains(d)) d = d.minusDays(1);
            int run = 0;
            while (days.contains(d)) {
                run++;
                d = d.minusDays(1);
            }
            return b.setResult(result(0, "")).setContinuousSigninCount(run).setAllSigninCount(times.size()).build();
        }
    }

    /** Ends one of the caller's desktop-client streams (by resource or full JID) and revokes its login token. */
    private Akeychat.OpBaseResult deleteDesktopSession(XmppServer.Conn c, String id) {
        for (XmppServer.Conn d : server.connections(c.user)) {
            if (d == c || !d.desktop() || !(id.equals(d.resource) || id.equals(d.fullJid))) continue;
            server.store.revokeToken(c.user, d.token);
            StubServer.log("desktop session " + d.fullJid + " deleted by " + c.fullJid);
            d.kick("session deleted by " + c.fullJid);
            return result(0, "");
        }
        return result(404, "no desktop session " + id + " of " + c.user);
    }

    static Akeychat.OpBaseResult result(int code, String description) {
        return Akeychat.OpBaseResult.newBuilder().setReturnCode(code).setDescription(description).build();
    }

    Akeychat.ChatSessionMessageGetResponse history(String user, Akeychat.ChatSessionMessageGetRequest r) {
        Akeychat.ChatSessionMessageGetResponse.Builder b = Akeychat.ChatSessionMessageGetResponse.newBuilder();
        Store.ChatSession s = server.store.sessionById(r.getSessionId());
        if (!server.store.isMember(s, user)) {
            return b.setResult(result(403, "no session " + r.getSessionId() + " for " + user)).build();
        }
        long start = r.getStartSeqNo();
        int count = r.getSignedCount();
        synchronized (server.store) {
            List<Store.StoredMessage> all = server.store.visibleMessages(s, user);
            int from;
            int to;
            if (count >= 0) {
                from = 0;
                while (from < all.size() && all.get(from).seq < start) from++;
                to = Math.min(all.size(), from + count);
            } else {
                to = all.size();
                if (start > 0) while (to > 0 && all.get(to - 1).seq > start) to--;
                from = Math.max(0, to + count);
            }
            for (Store.StoredMessage m : all.subList(from, to)) {
                b.addMsgs(Akeychat.IMMessage.newBuilder().setContent(m.xml).setSeqNo(m.seq).setStatus(Rooms.status(server.store, s, m, user)));
            }
        }
        return b.setResult(result(0, "")).build();
    }

    private Akeychat.ChangedMessageSyncResponse sync(String user, Akeychat.ChangedMessageSyncRequest r) {
        Map<String, Long> known = new HashMap<>();
        for (Akeychat.ChatSessionSeq k : r.getKnownList()) known.put(k.getSessionId(), k.getLastMessageSeqNo());
        Akeychat.ChangedMessageSyncResponse.Builder b = Akeychat.ChangedMessageSyncResponse.newBuilder();
        synchronized (server.store) {
            for (Store.ChatSession s : server.store.sessionsOf(user)) {
                Long k = known.get(s.id);
                if (k != null && k >= s.lastSeq()) continue;
                List<Store.StoredMessage> visible = server.store.visibleMessages(s, user);
                // a session the user deleted comes back only with a newer message
                if (visible.isEmpty()) continue;
                long since = k == null ? 0 : k;
                int unread = 0;
                for (Store.StoredMessage m : visible) if (m.seq > since && !m.from.equals(user)) unread++;
                Akeychat.ChatSessionInfo info = Akeychat.ChatSessionInfo.newBuilder().setSessionId(s.id)
                        .setPeername(s.peerOf(user)).setLastMessageSeqNo(s.lastSeq())
                        .setType(Store.GROUP.equals(s.kind) ? Akeychat.ChatType.GroupChat
                                : StubServer.APPROVALS.equals(s.peerOf(user)) ? Akeychat.ChatType.NotificationChat : Akeychat.ChatType.SingleChat)
                        .setUnReadCount(unread).build();
                if (k == null) b.addAddedSessionList(info);
                else b.addUpdatedSessionList(info);
            }
        }
        return b.setResult(result(0, "")).build();
    }

    private Xml roster(XmppServer.Conn c) {
        Xml q = new Xml("query", "jabber:iq:roster");
        for (Store.Account a : server.store.accounts()) {
            if (a.username.equals(c.user)) continue;
            q.add(new Xml("item", "jabber:iq:roster").attr("jid", a.username + "@" + server.domain)
                    .attr("name", a.nickname).attr("subscription", "both"));
        }
        return q;
    }

    private Xml discoInfo() {
        String ns = "http://jabber.org/protocol/disco#info";
        Xml q = new Xml("query", ns).add(new Xml("identity", ns).attr("category", "server").attr("type", "im").attr("name", server.domain));
        for (String f : new String[]{ns, "http://jabber.org/protocol/disco#items", "urn:xmpp:ping", "jabber:iq:roster",
                XmppServer.NS_RECEIPT}) {
            q.add(new Xml("feature", ns).attr("var", f));
        }
        return q;
    }

    private Xml discoItems() {
        String ns = "http://jabber.org/protocol/disco#items";
        Xml q = new Xml("query", ns);
        for (String sub : new String[]{"serverreceipts", "conference"}) {
            q.add(new Xml("item", ns).attr("jid", sub + "." + server.domain));
        }
        return q;
    }
}
