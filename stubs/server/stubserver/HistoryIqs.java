// Stand-in for the app's servers (not part of the app): the protobuf IQs on the stored messages - their
// states, bulk pulls, each user's deletions, top (mention) and attention messages of groups, the cloud
// folders of the own session, message and capacity management, and the VoIP session query
// (stubs/server/PROTOCOL.md section 4).
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import static stubserver.IqHandlers.result;

final class HistoryIqs {
    static final String NS_TOP_CONFIRM = "akeychat:presence:topmessage.confirm";
    static final String NS_ATTENTION = "akeychat:presence:attention";
    /** The content types that carry an attachment (capacity management). */
    static final List<String> ATTACHMENT_TYPES = Arrays.asList("image", "audio", "video", "file");

    private final XmppServer server;
    private final IqHandlers iqs;
    private final Store store;

    HistoryIqs(XmppServer server, IqHandlers iqs) {
        this.server = server;
        this.iqs = iqs;
        this.store = server.store;
    }

    /** The reply to op, or null when op is not one of these. */
    MessageLite answer(XmppServer.Conn c, String op, byte[] body) throws InvalidProtocolBufferException {
        String user = c.user;
        switch (op) {
            case "chatsession.message.status.get":
            case "feedbacksession.message.status.get":
                return statuses(user, Akeychat.ChatSessionMessageStatusGetRequest.parseFrom(body), op.startsWith("feedback"));
            case "chatsession.message.bulk.get": {
                Akeychat.ChatSessionMessageGetBulkResponse.Builder b = Akeychat.ChatSessionMessageGetBulkResponse.newBuilder();
                for (Akeychat.ChatSessionMessageGetRequest r : Akeychat.ChatSessionMessageGetBulkRequest.parseFrom(body).getSessionsList()) {
                    Akeychat.ChatSessionMessageGetResponse one = iqs.history(user, r);
                    if (one.getResult().getReturnCode() != 0) continue;
                    b.addResponseMsg(Akeychat.ResponseSessionMessage.newBuilder().setSessionId(r.getSessionId()).addAllMsgs(one.getMsgsList()));
                }
                return b.setResult(result(0, "")).build();
            }
            case "chatsession.clear": {
                String name = Akeychat.ChatSessionClearRequest.parseFrom(body).getUsername();
                if (!name.isEmpty() && !name.equals(user)) return result(403, user + " cannot clear the history of " + name);
                synchronized (store) {
                    List<Store.ChatSession> all = store.sessionsOf(user);
                    for (Store.ChatSession s : all) s.clearedTo.put(user, s.lastSeq());
                    StubServer.log("history of " + user + " cleared (" + all.size() + " session(s))");
                }
                return result(0, "");
            }
            case "chatsession.delete": {
                String id = Akeychat.ChatSessionDeleteRequest.parseFrom(body).getSessionId();
                synchronized (store) {
                    Store.ChatSession s = store.sessionById(id);
                    if (!store.isMember(s, user)) return result(403, "no session " + id + " of " + user);
                    s.clearedTo.put(user, s.lastSeq());
                }
                StubServer.log("session " + id + " deleted by " + user);
                return result(0, "");
            }
            case "chatmessage.delete": {
                Akeychat.ChatMessageDeleteRequest r = Akeychat.ChatMessageDeleteRequest.parseFrom(body);
                Akeychat.ChatMessageDeleteResponse.Builder b = Akeychat.ChatMessageDeleteResponse.newBuilder();
                int n = 0;
                synchronized (store) {
                    Store.ChatSession s = store.sessionById(r.getSessionId());
                    if (!store.isMember(s, user)) return b.setResult(result(403, "no session " + r.getSessionId() + " of " + user)).build();
                    for (Store.StoredMessage m : s.messages) if (r.getSeqNosList().contains(m.seq) && m.deletedFor.add(user)) n++;
                }
                return b.setResult(result(0, n + " deleted")).build();
            }
            case "topmessage.confirm":
                return confirmTop(c, Akeychat.TopMessageConfirmRequest.parseFrom(body));
            case "group.topmessage.get":
                return topMessages(user, Akeychat.GroupUnconfirmedTopMessageGetRequest.parseFrom(body));
            case "groupattention.message.get":
                return attentionMessages(user, Akeychat.GroupAttentionMessageGetRequest.parseFrom(body));
            case "voip.session.query":
                // the stand-in has no VoIP service: nobody is ever in a call
                return Akeychat.VoipUserSessionQueryResponse.newBuilder().setResult(result(0, "no call of " + user)).build();
            case "miyun.directory.create":
            case "miyun.directory.delete":
            case "miyun.directory.modify":
            case "miyun.directory.query":
            case "miyun.message.reset":
            case "miyun.message.query":
                return cloud(user, op, body);
            case "messagemanagement.get":
                return messageManagement(user, Akeychat.MessageManagementGetRequest.parseFrom(body));
            case "capacitymanagement.get":
                return capacityManagement(user, Akeychat.CapacityManagementGetRequest.parseFrom(body));
            case "messagestatus.get":
                return messageStatus(user, Akeychat.MessageStatusQueryRequest.parseFrom(body));
            default:
                return null;
        }
    }

    private static Akeychat.IMMessage im(Store.StoredMessage m) {
        return Akeychat.IMMessage.newBuilder().setContent(m.xml).setSeqNo(m.seq).setStatus(m.status()).build();
    }

    private Akeychat.ChatSessionMessageStatusGetResponse statuses(String user, Akeychat.ChatSessionMessageStatusGetRequest r, boolean feedback) {
        Akeychat.ChatSessionMessageStatusGetResponse.Builder b = Akeychat.ChatSessionMessageStatusGetResponse.newBuilder();
        synchronized (store) {
            Store.ChatSession s = store.sessionById(r.getSessionId());
            if (!store.isMember(s, user) || feedback != Store.FEEDBACK.equals(s.kind)) {
                return b.setResult(result(403, "no " + (feedback ? "feedback " : "") + "session " + r.getSessionId() + " of " + user)).build();
            }
            for (Store.StoredMessage m : store.visibleMessages(s, user)) {
                if (m.seq < r.getStartSeqNo() || r.getEndSeqNo() > 0 && m.seq > r.getEndSeqNo()) continue;
                b.addMsgs(Akeychat.IMMessageStatus.newBuilder().setId(m.uniqueId).setSeqNo(m.seq).setStatus(Rooms.status(store, s, m, user)));
            }
        }
        return b.setResult(result(0, "")).build();
    }

    // ---------------------------------------------------------------- groups: top and attention messages

    /** A group session of the user, or null. */
    private Store.ChatSession groupSession(String user, String id) {
        Store.ChatSession s = store.sessionById(id);
        return s != null && Store.GROUP.equals(s.kind) && store.isMember(s, user) ? s : null;
    }

    private Akeychat.TopMessageConfirmResponse confirmTop(XmppServer.Conn c, Akeychat.TopMessageConfirmRequest r) {
        Akeychat.TopMessageConfirmResponse.Builder b = Akeychat.TopMessageConfirmResponse.newBuilder();
        synchronized (store) {
            Store.ChatSession s = groupSession(c.user, r.getSessionId());
            if (s == null) return b.setResult(result(403, "no group session " + r.getSessionId() + " of " + c.user)).build();
            for (Store.StoredMessage m : s.messages) if (r.getSeqNosList().contains(m.seq)) m.confirmedBy.add(c.user);
        }
        Akeychat.GroupTopMessageConfirmPresence p = Akeychat.GroupTopMessageConfirmPresence.newBuilder()
                .setSessionId(r.getSessionId()).addAllSeqNos(r.getSeqNosList()).build();
        for (XmppServer.Conn other : server.available(c.user)) if (other != c) server.sendServerPresence(other, NS_TOP_CONFIRM, p);
        return b.setResult(result(0, "")).build();
    }

    /** A top message for the user: it names the user in message.prop.at, or replies to one of the user's messages. */
    private boolean isTopFor(Store.ChatSession s, Store.StoredMessage m, String user) {
        if (m.from.equals(user)) return false;
        String at = m.props.getOrDefault("message.prop.at", "");
        for (String t : at.split("[\\[\\]\",;\\s]+")) {
            if (t.equals(user) || t.startsWith(user + "@")) return true;
        }
        String ref = m.props.get("message.prop.ref_uid");
        if (ref != null && !ref.isEmpty()) {
            for (Store.StoredMessage o : s.messages) if (o.uniqueId.equals(ref)) return o.from.equals(user);
        }
        return false;
    }

    private Akeychat.GroupUnconfirmedTopMessageGetResponse topMessages(String user, Akeychat.GroupUnconfirmedTopMessageGetRequest r) {
        Akeychat.GroupUnconfirmedTopMessageGetResponse.Builder b = Akeychat.GroupUnconfirmedTopMessageGetResponse.newBuilder();
        synchronized (store) {
            Store.ChatSession s = groupSession(user, r.getSessionId());
            if (s == null) return b.setResult(result(403, "no group session " + r.getSessionId() + " of " + user)).build();
            for (Store.StoredMessage m : store.visibleMessages(s, user)) {
                if (r.getToSeqNo() >= 0 && m.seq < r.getToSeqNo() || r.getFromSeqNo() > 0 && m.seq > r.getFromSeqNo()) continue;
                if (!m.confirmedBy.contains(user) && isTopFor(s, m, user)) b.addMsgs(im(m));
            }
        }
        return b.setResult(result(0, "")).build();
    }

    private Akeychat.GroupAttentionMessageGetResponse attentionMessages(String user, Akeychat.GroupAttentionMessageGetRequest r) {
        Akeychat.GroupAttentionMessageGetResponse.Builder b = Akeychat.GroupAttentionMessageGetResponse.newBuilder();
        synchronized (store) {
            Store.ChatSession s = groupSession(user, r.getSessionId());
            if (s == null) return b.setResult(result(403, "no group session " + r.getSessionId() + " of " + user)).build();
            for (Store.StoredMessage m : store.visibleMessages(s, user)) {
                if (s.attention.contains(m.seq) && m.timestamp >= r.getBeginTime() && (r.getEndTime() <= 0 || m.timestamp <= r.getEndTime())) {
                    b.addMsgs(im(m));
                }
            }
        }
        return b.setResult(result(0, "")).build();
    }

    /** Marks (or unmarks) group messages for attention and tells the members' available resources. */
    void markAttention(String group, boolean cancel, List<Long> seqNos) {
        Store.ChatSession s;
        List<String> members;
        synchronized (store) {
            Store.Group g = store.group(group);
            if (g == null) throw new IllegalArgumentException("no group " + group);
            s = store.groupSession(group);
            if (cancel) s.attention.removeAll(seqNos);
            else s.attention.addAll(seqNos);
            members = new ArrayList<>(g.members);
        }
        Akeychat.AttentionMessageManagementPresence p = Akeychat.AttentionMessageManagementPresence.newBuilder()
                .setSessionId(s.id).addAllSeqNos(seqNos).setCancel(cancel).build();
        for (String m : members) for (XmppServer.Conn c : server.available(m)) server.sendServerPresence(c, NS_ATTENTION, p);
    }

    // ---------------------------------------------------------------- cloud folders

    private MessageLite cloud(String user, String op, byte[] body) throws InvalidProtocolBufferException {
        synchronized (store) {
            Map<Long, Store.Folder> folders = store.folders(user);
            Store.ChatSession own = store.session(user, user);
            switch (op) {
                case "miyun.directory.create": {
                    Akeychat.MiyunDirectoryCreateRequest r = Akeychat.MiyunDirectoryCreateRequest.parseFrom(body);
                    Akeychat.MiyunDirectoryCreateResponse.Builder b = Akeychat.MiyunDirectoryCreateResponse.newBuilder();
                    if (r.getName().trim().isEmpty()) return b.setResult(result(1, "a folder needs a name")).build();
                    if (!folders.containsKey(r.getParentId())) return b.setResult(result(404, "no folder " + r.getParentId())).build();
                    Store.Folder f = store.addFolder(user, r.getName().trim());
                    return b.setResult(result(0, "")).setDirectoryId(f.id).build();
                }
                case "miyun.directory.delete": {
                    long id = Akeychat.MiyunDirectoryDeleteRequest.parseFrom(body).getDirectoryId();
                    Akeychat.MiyunDirectoryDeleteResponse.Builder b = Akeychat.MiyunDirectoryDeleteResponse.newBuilder();
                    if (id < 2 || folders.remove(id) == null) return b.setResult(result(404, "no folder " + id + " to delete")).build();
                    for (Store.StoredMessage m : own.messages) if (m.directory == id) m.directory = 0;
                    return b.setResult(result(0, "")).build();
                }
                case "miyun.directory.modify": {
                    Akeychat.MiyunDirectoryModifyRequest r = Akeychat.MiyunDirectoryModifyRequest.parseFrom(body);
                    Akeychat.MiyunDirectoryModifyResponse.Builder b = Akeychat.MiyunDirectoryModifyResponse.newBuilder();
                    Store.Folder f;
                    try {
                        f = folders.get(Long.parseLong(r.getDirectoryId().trim()));
                    } catch (NumberFormatException e) {
                        f = null;
                    }
                    if (f == null) return b.setResult(result(404, "no folder " + r.getDirectoryId())).build();
                    f.level = r.getLevel();
                    return b.setResult(result(0, "")).build();
                }
                case "miyun.directory.query": {
                    String k = Akeychat.MiyunDirectoryQueryRequest.parseFrom(body).getKeyword();
                    List<Store.Folder> list = new ArrayList<>(folders.values());
                    list.sort(Comparator.comparingLong((Store.Folder f) -> f.level).thenComparingLong(f -> f.id));
                    Akeychat.MiyunDirectoryQueryResponse.Builder b = Akeychat.MiyunDirectoryQueryResponse.newBuilder().setResult(result(0, ""));
                    for (Store.Folder f : list) {
                        if (f.name.contains(k)) b.addMiyunDirectory(Akeychat.MiyunDirectory.newBuilder().setDirectoryId(f.id).setName(f.name));
                    }
                    return b.build();
                }
                case "miyun.message.reset": {
                    Akeychat.MiyunMessageDirectoryResetRequest r = Akeychat.MiyunMessageDirectoryResetRequest.parseFrom(body);
                    Akeychat.MiyunMessageDirectoryResetResponse.Builder b = Akeychat.MiyunMessageDirectoryResetResponse.newBuilder();
                    if (!folders.containsKey(r.getDirectoryId())) return b.setResult(result(404, "no folder " + r.getDirectoryId())).build();
                    int n = 0;
                    for (Store.StoredMessage m : store.visibleMessages(own, user)) {
                        if (r.getSeqNosList().contains(m.seq)) {
                            m.directory = r.getDirectoryId();
                            n++;
                        }
                    }
                    return b.setResult(result(0, n + " moved")).build();
                }
                default: {
                    Akeychat.MiyunMessageDirectoryQueryRequest r = Akeychat.MiyunMessageDirectoryQueryRequest.parseFrom(body);
                    List<Store.StoredMessage> found = filter(store.visibleMessages(own, user), m ->
                            (r.getStartTime() <= 0 || m.timestamp >= r.getStartTime()) && (r.getEndTime() <= 0 || m.timestamp <= r.getEndTime())
                                    && m.body.contains(r.getKeyword()), r.getSortType());
                    Akeychat.MiyunMessageDirectoryQueryResponse.Builder b = Akeychat.MiyunMessageDirectoryQueryResponse.newBuilder()
                            .setResult(result(0, "")).setTotalCount(found.size());
                    for (Store.StoredMessage m : slice(found, 0, r.getPageSize())) b.addMsgContent(m.xml);
                    return b.build();
                }
            }
        }
    }

    // ---------------------------------------------------------------- message and capacity management

    /** The matching messages, sorted by time as asked. */
    private static List<Store.StoredMessage> filter(List<Store.StoredMessage> all, Predicate<Store.StoredMessage> keep,
                                                    Akeychat.ResultSortType sort) {
        List<Store.StoredMessage> l = new ArrayList<>();
        for (Store.StoredMessage m : all) if (keep.test(m)) l.add(m);
        Comparator<Store.StoredMessage> byTime = Comparator.comparingLong((Store.StoredMessage m) -> m.timestamp).thenComparingLong(m -> m.seq);
        l.sort(sort == Akeychat.ResultSortType.TimeAsc ? byTime : byTime.reversed());
        return l;
    }

    /** len of them from offset (len 0 or less: all the rest). */
    private static List<Store.StoredMessage> slice(List<Store.StoredMessage> l, long offset, int len) {
        int from = (int) Math.min(l.size(), Math.max(0, offset));
        return l.subList(from, len <= 0 ? l.size() : Math.min(l.size(), from + len));
    }

    /** The content type a MessageContentType asks for; "" = any. */
    private static String typeName(Akeychat.MessageContentType t) {
        switch (t) {
            case TextContent: return "text";
            case ImageContent: return "image";
            case AudioContent: return "audio";
            case VideoContent: return "video";
            case FileContent: return "file";
            default: return "";
        }
    }

    private Akeychat.MessageManagementGetResponse messageManagement(String user, Akeychat.MessageManagementGetRequest r) {
        Akeychat.MessageManagementGetResponse.Builder b = Akeychat.MessageManagementGetResponse.newBuilder();
        String type = typeName(r.getMsgtype());
        synchronized (store) {
            Store.ChatSession s = store.sessionById(r.getSessionId());
            if (!store.isMember(s, user)) return b.setResult(result(403, "no session " + r.getSessionId() + " of " + user)).build();
            List<Store.StoredMessage> found = filter(store.visibleMessages(s, user),
                    m -> (type.isEmpty() || type.equals(m.contentType())) && m.body.contains(r.getFilter()), r.getSortType());
            b.setResult(result(0, "")).setTotalCount(found.size());
            for (Store.StoredMessage m : slice(found, r.getIndex(), r.getLen())) b.addMsgContent(m.xml);
        }
        return b.build();
    }

    private Akeychat.CapacityManagementGetResponse capacityManagement(String user, Akeychat.CapacityManagementGetRequest r) {
        Akeychat.CapacityManagementGetResponse.Builder b = Akeychat.CapacityManagementGetResponse.newBuilder();
        String category = r.getCategory().trim();
        synchronized (store) {
            List<Store.ChatSession> sessions = new ArrayList<>();
            String jid = r.getJid().trim();
            if (jid.isEmpty()) {
                sessions.addAll(store.sessionsOf(user));
            } else {
                String peer = XmppServer.local(jid) == null ? jid : XmppServer.local(jid);
                Store.ChatSession s = jid.contains("@conference.") ? store.sessionById(Store.GROUP + "_" + peer)
                        : store.sessionById(Store.singleSessionId(user, peer));
                if (s != null && store.isMember(s, user)) sessions.add(s);
            }
            List<Store.StoredMessage> all = new ArrayList<>();
            for (Store.ChatSession s : sessions) all.addAll(store.visibleMessages(s, user));
            List<Store.StoredMessage> found = filter(all, m -> (category.isEmpty() ? ATTACHMENT_TYPES.contains(m.contentType())
                    : category.equals(m.contentType())) && m.body.contains(r.getDirection()), r.getSortType());
            b.setResult(result(0, "")).setTotalCount(found.size());
            for (Store.StoredMessage m : slice(found, r.getStart(), r.getSize())) b.addMsgContent(m.xml);
        }
        return b.build();
    }

    // ---------------------------------------------------------------- message states

    private Akeychat.MessageStatusQueryResponse messageStatus(String user, Akeychat.MessageStatusQueryRequest r) {
        Akeychat.MessageStatusQueryResponse.Builder b = Akeychat.MessageStatusQueryResponse.newBuilder();
        JSONArray info;
        try {
            info = JSON.parseArray(r.getInfo());
        } catch (Exception e) {
            return b.setResult(result(1, "info is not a JSON array: " + e.getMessage())).build();
        }
        String kind = "group".equals(r.getTType()) ? Store.GROUP : "feedback".equals(r.getTType()) ? Store.FEEDBACK : Store.SINGLE;
        boolean bySeq = "seqno".equals(r.getIdType());
        JSONArray out = new JSONArray();
        synchronized (store) {
            List<Store.ChatSession> sessions = Store.FEEDBACK.equals(kind) ? store.feedbackSessionsOf(user) : store.sessionsOf(user);
            for (Object o : info == null ? new JSONArray() : info) {
                for (Store.ChatSession s : sessions) {
                    if (!s.kind.equals(kind)) continue;
                    if (bySeq && (!(o instanceof JSONObject) || !s.id.equals(((JSONObject) o).getString("session")))) continue;
                    for (Store.StoredMessage m : store.visibleMessages(s, user)) {
                        boolean match = bySeq ? m.seq == ((JSONObject) o).getLongValue("seq") : m.uniqueId.equals(String.valueOf(o));
                        if (match) {
                            JSONObject st = new JSONObject(true);
                            st.put("id", m.uniqueId);
                            st.put("status", m.status().name());
                            out.add(st);
                        }
                    }
                }
            }
        }
        return b.setResult(result(0, "")).setStatuses(out.toJSONString()).build();
    }
}
