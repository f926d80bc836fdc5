package ak.im.sdk.manager;
import app.chat.handler.MessageSendTask;

import ak.db.DatabaseHelper;
import ak.im.module.ChatMessage;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;
import com.asim.protobuf.Akeychat;
import g.ComplainNoticeEvent;
import g.MessageRefreshEvent;

import j0.CheckPointAction;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.PriorityBlockingQueue;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jxmpp.jid.Jid;
import y0.FeedbackSessionMessageStatusStanza;
import y0.ChatSessionMessageStanza;
import y0.ChatSessionMessageStatusStanza;

public class MessageManager {
    private static PriorityBlockingQueue<PreloadTask> preloadQueue;
    private static volatile Map<String, ChatMessage> messageCache;

    private DatabaseHelper dbHelper = null;

    public static class PreloadTask {
        /**
         * The priority is shared by all tasks, starts at 100, and drops by one on each
         * reducePriority call. No lower bound is applied.
         */
        private static volatile int priority = 100;
        public static String statePrepared = "prepared";
        public static String stateFetching = "fetching";
        public static String stateFinished = "finished";
        public int attempts;
        public Akeychat.ChatSessionInfo sessionInfo;
        public int fetchCount;
        public long fetchedLastSeqNo = 0;
        public String state;

        /**
         * The getter and the decrement synchronize on the class so that concurrent decrements are
         * not lost.
         */
        public static synchronized int getCurrentPriority(){
            return priority;
        }

        public static synchronized void reducePriority(){
            priority --;
        }
    }

    public static Akeychat.ChatSessionMessageStatusGetResponse getChatSessionMessageStatusResponse(String sessionId, long startSeqNo, long endSeqNo) {
        ChatSessionMessageStatusStanza mStatusStanza = new ChatSessionMessageStatusStanza(sessionId, startSeqNo, endSeqNo);
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        Stanza result = null;
        // A missing connection throws, but an unauthenticated one returns null, so callers must
        // handle both outcomes.
        if (connection == null) {
            throw new RuntimeException("not connect to server");
        }
        if (!connection.isAuthenticated()) {
            Log.w("MessageManager", "not authenticated so do not pull status");
            return null;
        }
        String pullID = mStatusStanza.getStanzaId();
        try {
            // The checkpoint opens before the send and is closed below even when sending fails or
            // times out, so every opened pull id is ended.
            AKCCheckPoint.initCheckActionSinglePoint(pullID);
            connection.sendStanza(mStatusStanza);
            result = connection.createStanzaCollector(new StanzaIdFilter(mStatusStanza.getStanzaId()))
                    .nextResult(SmackConfiguration.getDefaultReplyTimeout());

        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        CheckPointAction action = AKCCheckPoint.endCheckActionSinglePoint(pullID);

        // result is null after a timeout or a caught exception. That fails this test and ends in
        // the "other error: null" log and a null return.
        if (result instanceof ChatSessionMessageStatusStanza) {
            if (action != null) {
                // A slow pull is reported only when a checkpoint action exists and its total1
                // exceeds 3000.
                if (action.total1() > 3000) {
                    AKCCheckPoint.reportException(AKCCheckPoint.AKCReportException.AKCReportException_PullMessageStatusWarnning.getValue(),
                            String.format("%s|%s|{%d:%d}|%d", pullID, sessionId, startSeqNo, endSeqNo, action.total1()));
                }
            }
            return ((ChatSessionMessageStatusStanza) result).getmResponse();
        }
        Log.w("MessageManager", "other error:" + result);
        return null;
    }

    public static Akeychat.ChatSessionMessageGetResponse getChatSessionResponse(String sessionId, long startId, long endId) {
        if (sessionId == null) {
            Log.w("MessageManager", "sorry your session id is null");
            return null;
        }
        ChatSessionMessageStanza mMessageStanza = new ChatSessionMessageStanza(sessionId, startId, endId);
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        Stanza result = null;
        if (connection == null) {
            throw new RuntimeException("not connect to server");
        }
        if (!connection.isAuthenticated()) {
            Log.w("MessageManager", "XMPP is not connected so give up pull task");
            return null;
        }
        String pullID = mMessageStanza.getStanzaId();
        try {
            AKCCheckPoint.initCheckActionSinglePoint(pullID);
            connection.sendStanza(mMessageStanza);
            // This pull waits a fixed 30 * 1000 = 30000 ms instead of the default reply timeout
            // used by the status pulls.
            result = connection.createStanzaCollector(new StanzaIdFilter(mMessageStanza.getStanzaId()))
                    .nextResult(30 * 1000);

        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        CheckPointAction action = AKCCheckPoint.endCheckActionSinglePoint(pullID);
        if (result instanceof ChatSessionMessageStanza) {
            if (action != null) {
                if (action.total1() > 3000) {
                    AKCCheckPoint.reportException(AKCCheckPoint.AKCReportException.AKCReportException_PullMessageWarnning.getValue(),
                            String.format("%s|%s|{%d:%d}|%d", pullID, sessionId, startId, endId, action.total1()));
                }
            }
            return ((ChatSessionMessageStanza) result).getmResponse();
        }
        Log.w("MessageManager", "other error:" + result);
        return null;
    }

    public static Akeychat.ChatSessionMessageStatusGetResponse getFeedbackSessionMessageStatusResponse(String sessionId, long startSeqNo, long endSeqNo) {
        FeedbackSessionMessageStatusStanza mStatusStanza = new FeedbackSessionMessageStatusStanza(sessionId, startSeqNo, endSeqNo);
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        Stanza result = null;
        if (connection == null) {
            throw new RuntimeException("not connect to server");
        }
        if (!connection.isAuthenticated()) {
            Log.w("MessageManager", "not authenticated so do not pull status");
            return null;
        }
        mStatusStanza.getStanzaId();
        try {
            connection.sendStanza(mStatusStanza);
            result = connection.createStanzaCollector(new StanzaIdFilter(mStatusStanza.getStanzaId()))
                    .nextResult(SmackConfiguration.getDefaultReplyTimeout());

        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (result instanceof ChatSessionMessageStatusStanza) {
            return ((ChatSessionMessageStatusStanza) result).getmResponse();
        }
        Log.w("MessageManager", "other error:" + result);
        return null;
    }

    /**
     * A single range is wrapped as a one-entry batch of {bot, from, to}. The result is null if the
     * batch call returns null or has no entry for bot.
     */
    public static List<ChatMessage> getFeedbackSessionResponse(String bot, long seqNoFrom, long seqNoTo) {
        if (bot == null) {
            Log.w("MessageManager", "sorry your session id is null");
            return null;
        }
        ArrayList<Object[]> list = new ArrayList<>();
        list.add(new Object[]{bot, seqNoFrom, seqNoTo});
        HashMap<String, List<ChatMessage>> result = getFeedbackSessionResponse(list);
        if (result != null) {
            return result.get(bot);
        }

        return null;
    }

    public static MessageManager getInstance() {
        return InstanceHolder.instance;
    }

    public static String getJid(Stanza s, boolean removeResource) {
        return getJid(s.getFrom(), removeResource);
    }

    public static ChatMessage getLastSessionMessage(String sessionID) {
        StringBuilder sb = new StringBuilder();
        ChatMessage msg = null;
        try {
            // SQLite fills the bare * columns from the row holding the maximum timestamp, so this
            // yields the newest message of the session.
            sb.append("SELECT *, MAX(timestamp").append(") FROM im_msg_his where  with=? ");
            if (sessionID == null) {
                Log.w("MessageManager", "with is null get last at message failed.");
                return msg;
            }
            msg = getInstance().queryForObject(getInstance().getChatMessageRowMapper(), sb.toString(), new String[]{sessionID});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    public static ChatMessage getMaxmiumSeqVisibleMessage(String chatID) {
        StringBuilder sb = new StringBuilder();
        ChatMessage msg = null;
        try {
            // Rows with status "hide" and rows with seq_no of 0 or below are excluded, so only
            // visible, sequenced messages count.
            sb.append("SELECT *, MAX(seq_no").append(") FROM im_msg_his WHERE  with=? AND status !=? AND seq_no > 0");
            if (chatID == null) {
                Log.w("MessageManager", "with is null get last at message failed.");
                return msg;
            }
            msg = getInstance().queryForObject(getInstance().getChatMessageRowMapper(), sb.toString(), new String[]{chatID, "hide"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    public static ChatMessage getMinSeqVisibleMessage(String chatID) {
        StringBuilder sb = new StringBuilder();
        ChatMessage msg = null;
        try {
            // Same filter as the maximum query, but this picks the row with the lowest sequence
            // number.
            sb.append("SELECT *, MIN(seq_no").append(") FROM im_msg_his WHERE  with=? AND status !=? AND seq_no > 0");
            if (chatID == null) {
                Log.w("MessageManager", "with is null get last at message failed.");
                return msg;
            }
            msg = getInstance().queryForObject(getInstance().getChatMessageRowMapper(), sb.toString(), new String[]{chatID, "hide"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return msg;
    }

    public static PriorityBlockingQueue<PreloadTask> getPreloadQueue() {
        return preloadQueue;
    }

    public static Object getProperty(Stanza s, String propertyKey) {
        return JivePropertiesManager.getProperty(s, propertyKey);
    }

    public static String getResource(Stanza packet) {
        Jid f = packet.getFrom();
        if (null == f) {
            return null;
        }
        String rid = f.toString();
        // Only the text between the first and second '/' is returned, so a resource containing '/'
        // is truncated.
        if (rid.contains("/")) {
            return rid.split("/")[1];
        } else {
            return null;
        }

    }

    public static String getStringProperty(Stanza s, String propertyKey) {
        // A property that is set but is not a String makes this cast throw ClassCastException.
        return (String) getProperty(s, propertyKey);
    }

    public static ChatMessage getTmpMsg(String preSave) {
        // The cache may still be null, so a lookup before it exists returns null rather than
        // throwing.
        if (messageCache == null || preSave == null)
            return null;
        return messageCache.get(preSave);
    }

    private void handleReceivedMessage(String session, Message message, ChatMessage msg) {
        long uid = -1;
        String type = msg.getChatType();
        boolean isUnstableMsg = false;
        if ("single".equals(type) || "channel".equals(type)
                || "bot".equals(type) || "approval_notice".equals(type)
                || "session_type_notification".equals(type)
                || "feedback".equals(type)) {
            isUnstableMsg = false;
            //check if unstable chat session active or not
            boolean isUnstableActive =
                    UnstableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), session);
            if (!isUnstableActive) {
                uid = saveIMMessageWithoutSession(msg);
                Log.i("MessageManager", "message is single RECEIVE::" + msg.getId());
            } else if (UnstableChatManager.getIntance().getmLastActiveMsgTime() != 0) {
                saveIMMessageWithoutSession(msg);
                MessageSendTask mTask = new MessageSendTask(msg, true);
                MessageManager.addHandlerIntoSender(mTask);
                Log.e("MessageManager", "a single message coming to a unstable chat with same from and to::" + message.getStanzaId());
                return;
            } else {
                uid = saveIMMessageWithoutSession(msg);
                Log.i("MessageManager", "message is single RECEIVE when unstable have not been accepted::" + msg.getId());
            }
        } else if ("unstable".equals(type)) {
            isUnstableMsg = true;
            String activUnstableSession = getStringProperty(message,
                    "message.prop.unstable.sessionid");
            String mActiveUnstableID = UnstableChatManager.getIntance().getmActiveUnstableChatID();
            if (mActiveUnstableID != null && mActiveUnstableID.equals(activUnstableSession)) {
                uid = UnstableChatManager.getIntance().saveUnstableMessage(msg);
                Log.i("MessageManager", "receive unstable msg with new-new un-stable-chat");
                // Any received unstable message resets the heartbeat counter and the last-active
                // time, so a live peer keeps the chat from timing out.
                UnstableChatManager.getIntance().setRecvHeartCount(0);
                UnstableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
            } else {
                // An unstable message whose session id names a chat other than the active one is
                // dropped without being saved.
                if (activUnstableSession != null) {
                    return;
                }
                Log.w("MessageManager", "receive message session id is null");
                if ("auto_reply".equals(msg.getmAttention())) {
                    Log.w("MessageManager", "receive auto reply message in and ignore");
                    return;
                }
                boolean isUnstableActive =
                        UnstableChatManager.getIntance().hasActiveUnstableChat(UserManager.getInstance().getUserMe().getName(), session);
                if (!isUnstableActive) {
                    // With no active unstable chat the message is dropped. If the sender supports
                    // the new unstable chat, every stored unstable message is also deleted.
                    if (UserManager.getInstance().getUserIncontacters(msg.getFrom()).isSupportNewUnStableChat()) {
                        UnstableChatManager.getIntance().deleteAllUnstableMessage();
                    }
                    return;
                } else {
                    Log.i("MessageManager", "recv unstable msg with new unstablechat");
                    uid = UnstableChatManager.getIntance().saveUnstableMessage(msg);
                    UnstableChatManager.getIntance().setRecvHeartCount(0);
                    UnstableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
                }
            }
        }
        // uid stays -1 for any chat type not named above, so such messages get the id "-1" and are
        // still dispatched as single messages by the final else.
        msg.setId(Long.toString(uid));

        if ("channel".equals(type)) {
            AkeyChatUtils.dispatchChannelMsg(session, true);
        } else if ("bot".equals(type)) {
            AkeyChatUtils.dispatchBotMsg(session, true);
        } else if ("approval_notice".equals(type)) {
            // approval notices are not dispatched
        } else if ("session_type_notification".equals(type)) {
            // A notification is dispatched only when its bean is present and asks for the user to
            // be noticed.
            if (msg.getNotificationBean() != null && msg.getNotificationBean().getNeedNoticeUser())
                AkeyChatUtils.dispatchNotificationMsg(msg, true);
        } else if ("feedback".equals(type)) {
            AkeyChatUtils.dispatchFeedbackMsg(msg.getWith(), true);
        } else {
            AkeyChatUtils.dispatchSingleMsg(session, isUnstableMsg, true);
        }

        EventBusHelper.sendEvent(new MessageRefreshEvent(msg, true, false));

        String chatID_str = msg.getWith();
        Log.i("MessageManager", "we get message with:" + chatID_str + "," + type);

        /*If receive friendsandmucrooms_notification.complain, notify receiver to refresh their complain list*/
        if ("friendsandmucrooms_notification.complain".equals(msg.getType())) {
            EventBusHelper.sendEvent(new ComplainNoticeEvent());
        }

        // The privacy receive-and-read switch is folded into this flag so that ordinary messages
        // also get the MessageSendTask below when it is on.
        isUnstableMsg |= AccountManager.getInstance().getPrivacyRecvAndReadSwitch();

        // Non-short-circuit | and & always evaluate both sides. The task is queued only for
        // messages whose direction is "recv_message".
        if ((isUnstableMsg | AkeyChatUtils.isAKeyAssistant(chatID_str)) & "recv_message".equals(msg.getDir())) {
            MessageSendTask mTask = new MessageSendTask(msg, true);
            MessageManager.addHandlerIntoSender(mTask);
        }
    }

    /**
     * The holder class is initialised on the first getInstance call, and JVM class initialisation
     * makes that creation happen once.
     */
    private static class InstanceHolder {
        static MessageManager instance = new MessageManager();
    }
}
