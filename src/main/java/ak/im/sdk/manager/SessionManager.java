package ak.im.sdk.manager;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ak.db.DatabaseHelper;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.FeedbackSession;
import ak.im.ui.activity.ActivityBaseApi;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import iq.ManagerIQ;

/**
 * The chat sessions of the signed-in user (one per peer or group, keyed by its JID, "with"): the
 * server's session id, sequence numbers, what has been fetched, and the unread count; stored in
 * the table "sessions" and synced with the server's session list after login.
 */
public class SessionManager {
    private static final String TAG = "SessionManager";
    private static final String NOTICE_WITH = "notice_service";

    private static final SessionManager instance = new SessionManager();

    public static SessionManager getInstance() {
        return instance;
    }

    private DatabaseHelper dbHelper;
    private final Map<String, AKSessionBean> sessions = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, AKSessionBean> feedbackSessionMap = new ConcurrentHashMap<>();
    /** Why a session last got a message without the server (e.g. "update-cloud"), per connection. */
    private final Map<String, String> tipsMap = new ConcurrentHashMap<>();
    private volatile List<ChatHisBean> recentSessions = new ArrayList<>();

    private SessionManager() {
    }

    public void init(DatabaseHelper helper) {
        dbHelper = helper;
        sessions.clear();
        for (AKSessionBean bean : helper.queryForList(SessionManager::readSession, "SELECT * FROM sessions", null)) {
            sessions.put(bean.getWith(), bean);
        }
        Log.i(TAG, "local sessions:" + sessions.size());
    }

    /** Forgets the account's sessions (logout, another enterprise). */
    public void destroy() {
        sessions.clear();
        feedbackSessionMap.clear();
        tipsMap.clear();
        recentSessions = new ArrayList<>();
        dbHelper = null;
    }

    public void clearTipsMap() {
        tipsMap.clear();
    }

    // ---- sync with the server ----

    /**
     * Tells the server the last sequence number known of each session and takes its changed
     * sessions; their newest messages are then fetched. 0 on success.
     */
    public int syncSession(boolean preload) {
        try {
            Akeychat.ChangedMessageSyncResponse response = querySync(new ArrayList<>(sessions.values()));
            if (response.getResult().getReturnCode() != 0) {
                Log.w(TAG, "sync refused:" + response.getResult().getDescription());
                return 1;
            }
            for (Akeychat.ChatSessionInfo info : response.getAddedSessionListList()) {
                applySessionInfo(info);
            }
            for (Akeychat.ChatSessionInfo info : response.getUpdatedSessionListList()) {
                applySessionInfo(info);
            }
            if (preload) {
                MessageManager.preloadMessage(response);
            }
            return 0;
        } catch (Exception e) {
            Log.w(TAG, "sync sessions failed:" + e.getMessage());
            return 1;
        }
    }

    /** Fetches the feedback (customer-service) sessions: all of them for a service agent. 0 on success. */
    public int syncFeedbackSession(boolean preload) {
        try {
            Akeychat.FeedbackSessionListResponse response = Akeychat.FeedbackSessionListResponse.parseFrom(
                    ManagerIQ.query("feedback.session.list", IQ.Type.get, null));
            if (response.getResult().getReturnCode() != 0) {
                return 1;
            }
            feedbackSessionMap.clear();
            for (Akeychat.FeedbackSessionInfo info : response.getSessionsList()) {
                String with = UserManager.getFeedBackWithByJid(info.getPeername());
                AKSessionBean bean = new AKSessionBean();
                bean.setWith(with);
                bean.setSessionId(info.getSessionId());
                bean.setChatType("feedback");
                bean.setUnread(info.getUnReadCount());
                bean.setLastMessageSeqNo(info.getLastMessageSeqNo());
                bean.setPremierTime(info.getTimestamp());
                bean.setFeedbackSession(new FeedbackSession(info.getSessionId(), info.getAutoReply(), info.getAkeyId(),
                        info.getNickname(), info.getPhone(), info.getTimestamp()));
                feedbackSessionMap.put(with, bean);
            }
            Log.i(TAG, "feedback sessions:" + feedbackSessionMap.size() + ", preload:" + preload);
            return 0;
        } catch (Exception e) {
            Log.w(TAG, "sync feedback sessions failed:" + e.getMessage());
            return 1;
        }
    }

    /** Refreshes one session (its unread count and last sequence number) from the server. */
    public void getOneSessionFromServer(String sessionId, String with) {
        AKSessionBean bean = getAKSession(with);
        bean.setSessionId(sessionId);
        List<AKSessionBean> one = new ArrayList<>();
        one.add(bean);
        try {
            Akeychat.ChangedMessageSyncResponse response = querySync(one);
            List<Akeychat.ChatSessionInfo> infos = new ArrayList<>(response.getAddedSessionListList());
            infos.addAll(response.getUpdatedSessionListList());
            for (Akeychat.ChatSessionInfo info : infos) {
                if (sessionId.equals(info.getSessionId())) {
                    applySessionInfo(info);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "refresh session " + sessionId + " failed:" + e.getMessage());
        }
    }

    private static Akeychat.ChangedMessageSyncResponse querySync(List<AKSessionBean> known) throws Exception {
        Akeychat.ChangedMessageSyncRequest.Builder request = Akeychat.ChangedMessageSyncRequest.newBuilder();
        for (AKSessionBean bean : known) {
            if (!TextUtils.isEmpty(bean.getSessionId())) {
                request.addKnown(Akeychat.ChatSessionSeq.newBuilder().setSessionId(bean.getSessionId())
                        .setLastMessageSeqNo(bean.getLastMessageSeqNo()));
            }
        }
        return Akeychat.ChangedMessageSyncResponse.parseFrom(ManagerIQ.query("chatsession.sync", IQ.Type.get, request.build()));
    }

    private void applySessionInfo(Akeychat.ChatSessionInfo info) {
        String with;
        String chatType;
        switch (info.getType()) {
            case GroupChat:
                with = StringUtils.getGroupNameBySimpleName(info.getPeername());
                chatType = "group";
                break;
            case ChannelChat:
                with = AkeyChatUtils.getChannelJid(info.getPeername());
                chatType = "channel";
                break;
            case BotChat:
                with = AkeyChatUtils.getBotJid(info.getPeername());
                chatType = "bot";
                break;
            default:
                with = StringUtils.getJidByName(info.getPeername());
                chatType = "single";
        }
        AKSessionBean bean = getAKSession(with);
        bean.setSessionId(info.getSessionId());
        bean.setChatType(chatType);
        bean.setLastMessageSeqNo(info.getLastMessageSeqNo());
        bean.setUnread(info.getUnReadCount());
        save(bean);
    }

    // ---- lookups ----

    /** The session with the peer or group; a new one when there is none yet. */
    public AKSessionBean getAKSession(String with) {
        if (with == null) {
            return null;
        }
        AKSessionBean bean = sessions.get(with);
        if (bean == null) {
            bean = feedbackSessionMap.get(with);
        }
        if (bean == null) {
            bean = new AKSessionBean();
            bean.setWith(with);
            bean.setChatType(chatTypeOf(with));
            bean.setSessionId(StringUtils.getSessionIdByName(with, UserManager.getInstance().getUserMe().getJID()));
            sessions.put(with, bean);
        }
        return bean;
    }

    public AKSessionBean getAKSessionBySessionId(String sessionId) {
        for (AKSessionBean bean : sessions.values()) {
            if (TextUtils.equals(sessionId, bean.getSessionId())) {
                return bean;
            }
        }
        for (AKSessionBean bean : feedbackSessionMap.values()) {
            if (TextUtils.equals(sessionId, bean.getSessionId())) {
                return bean;
            }
        }
        return null;
    }

    public ConcurrentHashMap<String, AKSessionBean> getFeedbackSessionMap() {
        return feedbackSessionMap;
    }

    public boolean getReadStatusByWith(String with) {
        AKSessionBean bean = sessions.get(with);
        return bean != null && bean.isReadStatus();
    }

    /** The newest message of every session, newest first. */
    public List<ChatHisBean> getRecentSession() {
        if (dbHelper == null) {
            return new ArrayList<>();
        }
        List<ChatHisBean> list = dbHelper.queryForList(SessionManager::readChatHis,
                "SELECT * FROM im_msg_his WHERE _id IN (SELECT (SELECT _id FROM im_msg_his m WHERE m.with=s.with AND IFNULL(m.status,'')!='hide' "
                        + "ORDER BY m.timestamp DESC, m._id DESC LIMIT 1) FROM im_msg_his s GROUP BY with) "
                        + "ORDER BY timestamp DESC", null);
        recentSessions = list;
        return list;
    }

    /** The assistant's entry of the last list of recent sessions, or null. */
    public ChatHisBean getAKAssistantChatBean() {
        for (ChatHisBean bean : recentSessions) {
            if (AkeyChatUtils.isAKeyAssistant(bean.getWith())) {
                return bean;
            }
        }
        return null;
    }

    /** The newest shown message of the session, or null. */
    public ChatMessage getLastMessage(String with) {
        return MessageManager.getInstance().queryForObject(MessageManager.getInstance().getChatMessageRowMapper(),
                "SELECT * FROM im_msg_his WHERE with=? AND IFNULL(status,'')!='hide' ORDER BY timestamp DESC, _id DESC LIMIT 1",
                new String[]{with});
    }

    // ---- updates ----

    public void updateSessionFetchedInfoAsync(long first, long last, String with) {
        Observable.fromCallable(() -> {
            updateSessionFetchedInfoSync(first, last, with);
            return true;
        }).subscribeOn(Schedulers.io()).subscribe(ok -> { }, e -> Log.w(TAG, "fetched info not saved:" + e.getMessage()));
    }

    public void updateSessionFetchedInfoSync(long first, long last, String with) {
        AKSessionBean bean = getAKSession(with);
        bean.setFetchedFirstSeqNo(first);
        bean.setFetchedLastSeqNo(last);
        save(bean);
    }

    public void updateSessionFirstSeqInfoSync(long firstSeq, String with) {
        AKSessionBean bean = getAKSession(with);
        bean.setFirstMessageSeqNo(firstSeq);
        save(bean);
    }

    /** Sets the unread count (0 after reading) at time ts (ms as text). */
    public void updateSessionUnreadCountByWith(String with, int count, String ts) {
        AKSessionBean bean = getAKSession(with);
        bean.setUnread(count);
        bean.setReadStatus(count == 0);
        try {
            bean.setPremierTime(Long.parseLong(ts));
        } catch (NumberFormatException e) {
            Log.w(TAG, "bad time " + ts);
        }
        save(bean);
    }

    public void updateSessionTimeByWith(String with, long time) {
        AKSessionBean bean = getAKSession(with);
        bean.setPremierTime(time);
        save(bean);
    }

    /** A message arrived or was sent: it becomes the session's last, a received unread one counts. */
    public void updateSessionUnreadCountByDefault(ChatMessage message) {
        AKSessionBean bean = getAKSession(message.getWith());
        bean.setLastMessage(message.getUniqueId());
        if ("recv_message".equals(message.getDir()) && "unread".equals(message.getReadStatus())
                && !UserManager.getInstance().isUserMebyJID(message.getFrom())) {
            bean.setUnread(bean.getUnread() + 1);
            bean.setReadStatus(false);
        }
        if (message.getmSeqNO() > bean.getLastMessageSeqNo()) {
            bean.setLastMessageSeqNo(message.getmSeqNO());
        }
        save(bean);
    }

    /** As updateSessionUnreadCountByDefault, for a message made locally (reason says why). */
    public void updateSessionUnreadCountByDefaultAddCome(ChatMessage message, String reason) {
        tipsMap.put(message.getWith(), reason);
        updateSessionUnreadCountByDefault(message);
    }

    public void updateSessionUnreadCountReduce(String with, int count, boolean lastFromCloser) {
        AKSessionBean bean = getAKSession(with);
        bean.setUnread(Math.max(0, bean.getUnread() - count));
        if (lastFromCloser) {
            ChatMessage last = getLastMessage(with);
            bean.setLastMessage(last == null ? "" : last.getUniqueId());
        }
        save(bean);
    }

    /** The deleted message was perhaps the session's last: the newest left takes its place. */
    public void updateSessionLastMsgWhenDelLastMsg(ChatMessage message) {
        changeSessionWhenDelete(message.getWith(), message.getUniqueId());
    }

    /** After a message was deleted: a new last message and the unread messages left. */
    public void changeSessionWhenDelete(String with, String uniqueId) {
        AKSessionBean bean = getAKSession(with);
        if (TextUtils.isEmpty(bean.getLastMessage()) || bean.getLastMessage().equals(uniqueId)) {
            ChatMessage last = getLastMessage(with);
            bean.setLastMessage(last == null ? "" : last.getUniqueId());
        }
        if (dbHelper != null) {
            bean.setUnread(dbHelper.getCount("SELECT _id FROM im_msg_his WHERE with=? AND dir='recv_message' "
                    + "AND readStatus='unread' AND status!='hide'", new String[]{with}));
        }
        save(bean);
    }

    public void removeSession(String with) {
        sessions.remove(with);
        tipsMap.remove(with);
        if (dbHelper != null) {
            dbHelper.deleteByCondition("sessions", "with=?", new String[]{with});
        }
    }

    /**
     * Deletes the session at the server (its messages for me) and then here, with its messages;
     * clearFlag goes with the delete event. Failures are shown on the activity.
     */
    public void deleteSession(String with, String chatType, ActivityBaseApi activity, boolean clearFlag) {
        AKSessionBean bean = getAKSession(with);
        Observable.fromCallable(() -> Akeychat.OpBaseResult.parseFrom(ManagerIQ.query("chatsession.delete", IQ.Type.set,
                Akeychat.ChatSessionDeleteRequest.newBuilder().setSessionId(bean.getSessionId()).build())))
                .subscribeOn(Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    if (result.getReturnCode() == 0) {
                        MessageManager.getInstance().deleteSessionMessage(with, clearFlag);
                    } else if (activity != null) {
                        activity.showToast(result.getDescription());
                    }
                }, e -> {
                    Log.w(TAG, "delete " + chatType + " session " + with + " failed:" + e.getMessage());
                    if (activity != null) {
                        activity.showToast(e.getMessage());
                    }
                });
    }

    /** Reads every message of the session, here and (receipts) at the server. */
    public void cleanAllUnreadMsgRemoteAndLocalByWith(ChatHisBean bean, String chatType) {
        MessageManager.getInstance().setAllUnreadMessageToRead(bean, chatType);
    }

    /** The friend and group notices were cleared: their session has nothing unread. */
    public void clearNoticeSession() {
        AKSessionBean bean = getAKSession(NOTICE_WITH);
        bean.setUnread(0);
        bean.setLastMessage("");
        bean.setReadStatus(true);
        save(bean);
    }

    // ---- storage ----

    private static String chatTypeOf(String with) {
        if (with.contains("@conference.")) {
            return "group";
        }
        if (with.contains("@channel.")) {
            return "channel";
        }
        if (with.contains("@bot.")) {
            return "bot";
        }
        return "single";
    }

    private void save(AKSessionBean bean) {
        if (dbHelper == null || TextUtils.isEmpty(bean.getWith())) {
            return;
        }
        ContentValues v = new ContentValues();
        v.put("session_id", bean.getSessionId());
        v.put("chat_type", bean.getChatType());
        v.put("unread", bean.getUnread());
        v.put("premier_time", bean.getPremierTime());
        v.put("first_seq", bean.getFirstMessageSeqNo());
        v.put("last_seq", bean.getLastMessageSeqNo());
        v.put("local_seq", bean.getLocalLastMessageSeq());
        v.put("fetched_first", bean.getFetchedFirstSeqNo());
        v.put("fetched_last", bean.getFetchedLastSeqNo());
        v.put("read_status", bean.isReadStatus() ? 1 : 0);
        v.put("last_msg", bean.getLastMessage());
        if (dbHelper.update("sessions", v, "with=?", new String[]{bean.getWith()}) == 0) {
            v.put("with", bean.getWith());
            dbHelper.insert("sessions", v);
        }
    }

    private static AKSessionBean readSession(Cursor c, int index) {
        AKSessionBean bean = new AKSessionBean();
        bean.setWith(c.getString(c.getColumnIndexOrThrow("with")));
        bean.setSessionId(c.getString(c.getColumnIndexOrThrow("session_id")));
        bean.setChatType(c.getString(c.getColumnIndexOrThrow("chat_type")));
        bean.setUnread(c.getInt(c.getColumnIndexOrThrow("unread")));
        bean.setPremierTime(c.getLong(c.getColumnIndexOrThrow("premier_time")));
        bean.setFirstMessageSeqNo(c.getLong(c.getColumnIndexOrThrow("first_seq")));
        bean.setLastMessageSeqNo(c.getLong(c.getColumnIndexOrThrow("last_seq")));
        bean.setLocalLastMessageSeq(c.getLong(c.getColumnIndexOrThrow("local_seq")));
        bean.setFetchedFirstSeqNo(c.getLong(c.getColumnIndexOrThrow("fetched_first")));
        bean.setFetchedLastSeqNo(c.getLong(c.getColumnIndexOrThrow("fetched_last")));
        bean.setReadStatus(c.getInt(c.getColumnIndexOrThrow("read_status")) == 1);
        String last = c.getString(c.getColumnIndexOrThrow("last_msg"));
        bean.setLastMessage(last == null ? "" : last);
        return bean;
    }

    private static ChatHisBean readChatHis(Cursor c, int index) {
        ChatHisBean bean = new ChatHisBean();
        bean.setId(c.getString(c.getColumnIndexOrThrow("_id")));
        bean.setFrom(c.getString(c.getColumnIndexOrThrow("src")));
        bean.setWith(c.getString(c.getColumnIndexOrThrow("with")));
        bean.setTimestamp(c.getString(c.getColumnIndexOrThrow("timestamp")));
        bean.setChatType(c.getString(c.getColumnIndexOrThrow("chatType")));
        bean.setDir(c.getString(c.getColumnIndexOrThrow("dir")));
        bean.setDestroy(c.getString(c.getColumnIndexOrThrow("destroy")));
        bean.setType(c.getString(c.getColumnIndexOrThrow("type")));
        bean.setContent(c.getString(c.getColumnIndexOrThrow("content")));
        bean.setmAtmsg(c.getString(c.getColumnIndexOrThrow("at_msg")));
        bean.setmAttention(c.getString(c.getColumnIndexOrThrow("attention_msg")));
        bean.setmReplyInfo(c.getString(c.getColumnIndexOrThrow("replyInfo")));
        return bean;
    }
}
