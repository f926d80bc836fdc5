package ak.im.sdk.manager;

import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.AttachFileManageInfo;
import ak.im.module.BroadcastBaseMessage;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.module.IQException;
import ak.im.module.Server;
import ak.im.module.ThirdAppInfo;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.worker.HandlerDispatcher;
import android.content.ContentValues;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import fc.b0_2;
import fc.c0_2;
import fc.z;
import feedback.ThirdAppInfoApi;
import app.chat.handler.DbTask;
import iq.DlpLimitView;
import iq.MessageManagementIQ;
import iq.MessageStatusIQ;
import iq.ResetMsgsDirectoryIQ;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import retrofit2.Retrofit;

public class MessageManager {

    //cached column indices of the message history cursor
    private static class CursorColumns {
        static boolean initialized;
        /**
         * -1 marks a column index that has not been configured yet.
         */
        static short first = -1;
        static short contentTypeColumn = -1;
        static short destroyColumn = -1;
        static short third = -1;
        static short attachColumn = -1;
        static short sixth = -1;

        /**
         * Values are taken by position and at least six are required, or the array access throws.
         * Index 2 goes to third and index 3 to destroyColumn, which is not the order the fields
         * are declared in. initialized turns true only after every slot is assigned.
         */
        static void configure(short... values) {
            first = values[0];
            contentTypeColumn = values[1];
            third = values[2];
            destroyColumn = values[3];
            attachColumn = values[4];
            sixth = values[5];
            initialized = true;
        }
    }

    private final static String TAG = "MessageManager";

    private JSONObject transFormTable = null;

    private ConcurrentHashMap<String, ThirdAppInfo> thirdAppInfos;


    private HashMap<Long, AsimMiYunClassifyItem> classifyItems;

    private static int counter = 0;


    private List<ChatMessage> chatMessages;

    private HandlerDispatcher dbWorker;


    private boolean initialized;

    private HashMap<String, String[]> attachmentArrays = new HashMap<>();
    private HashMap<String,List<String>> stringListMap;

    //查询房间历史
    public List<ChatMessage> queryGroupMessageList(String name, int left, int right,
                                                   String attention,
                                                   String srcName,
                                                   JSONArray pickMember) {
        List<ChatMessage> result = null;
        StringBuilder sb = new StringBuilder();
        List<String> args = new ArrayList<>();
        try {
            if (StringUtils.empty(name))
                return result;
            args.add(name);
            // The inner query takes the newest rows and the outer ORDER BY flips them to oldest
            // first. LIMIT ?, ? is offset then count, so right is a row count, not an end index.
            // For example, left=20, right=20 gives the 21st to 40th newest rows in ascending time
            // order.
            sb.append("SELECT ").append("* FROM (").append("SELECT * FROM ").append("im_msg_his").append(" WHERE ").append("with").append("=? ");
            // A sender filter of four characters or fewer is silently ignored rather than applied.
            if (srcName != null && srcName.length() > 4) {
                sb.append(" AND ").append("src").append("= ? ");
                args.add(srcName);
            }
            if (!TextUtils.isEmpty(attention)) {
                sb.append(" AND attention_msg = ? ");
                args.add(attention);
            }
            if (pickMember != null && pickMember.size() > 0) {
                // This builds "(src=? OR src=? ...)". Each picked name is first converted with
                // getJidByName, so the list may hold plain names.
                sb.append(" AND (");
                for (int i = 0; i < pickMember.size(); i++) {
                    String name1 = pickMember.getString(i);
                    name1 = StringUtils.getJidByName(name1);
                    sb.append("  src=? ");
                    args.add(String.valueOf(name1));
                    if (i < pickMember.size() - 1) {
                        sb.append("OR");
                    }
                }
                sb.append(" )");
            }
            sb.append(" AND " + "status" + "!=\"hide\" ");
            sb.append(" ORDER BY ").append("timestamp").append(" DESC")
                    .append(" LIMIT ? , ? ) ORDER BY timestamp ASC");
            // The offset and count are bound as strings because all arguments go into one
            // String[].
            args.add(Integer.toString(left));
            args.add(Integer.toString(right));

            Log.i(TAG, "query message sql:" + sb.toString() + ",name:" + name);
            long startTime = System.currentTimeMillis();
            // Returns null when the name is empty or the query throws. Callers must tell null
            // apart from an empty list.
            result = queryForList((c, index) -> mapRowForCursor(c, index), sb.toString(), args.toArray(new String[0]));
            long endTime = System.currentTimeMillis();
            if (result != null) {
                StringBuilder seqBuilder = new StringBuilder();
                for (ChatMessage msgItem : result) {
                    seqBuilder.append(msgItem.getmSeqNO()).append(".");
                }
                Log.w(TAG, "query time diff:" + (endTime - startTime) + ",count:" + result.size() + ",left limit:"
                        + left + ",right limit:" + right + ", seq:" + seqBuilder.toString());
            }

        } catch (Exception e) {
            Log.e(TAG, "query message list excp");
            e.printStackTrace();
        }
        return result;

    }

    //查询群历史
    public z<List<ChatMessage>> queryGroupMessageListWithRx(String name, int left, int right,
                                                            String attention,
                                                            String srcName,
                                                            JSONArray pickMember) {
        return z.create(e -> loadGroupMessagesAsync(name, left, right, attention, srcName, pickMember, e));
    }

    /**
     * Blocks the calling thread until the server replies or the default reply timeout ends. Every
     * failure path returns null: null session, no connection, send error, timeout, error stanza or
     * a non-zero return code.
     */
    public AttachFileManageInfo queryMessageForCheck(String cat, long start,
                                                     int size, int type, String direction,
                                                     Akeychat.ResultSortType sortType) {
        long startTime = System.currentTimeMillis();
        if (cat == null) {
            Log.w(TAG, "query-msgManagement, sessionId is null");
            return null;
        }
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            Log.w(TAG, "connection is null, query-msgManagement failed");
            return null;
        }
        Akeychat.MessageManagementGetRequest.Builder request = Akeychat.MessageManagementGetRequest.newBuilder();
        request.setSessionId(cat);
        request.setIndex(start);
        request.setLen(size);
        // type must be a known content type number. The protobuf enum valueOf returns null for
        // unknown numbers, and the builder setter rejects null.
        request.setMsgtype(Akeychat.MessageContentType.valueOf(type));
        // A null or empty direction is sent as "" because protobuf string setters do not accept
        // null.
        String str = TextUtils.isEmpty(direction) ? "" : direction;
        request.setSortType(sortType);
        request.setFilter(str);
        MessageManagementIQ stanza = new MessageManagementIQ(UserManager.getIQFromTo(), request);
        // The collector is created before sending so a fast reply with the same stanza id cannot
        // be missed.
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(stanza.getStanzaId()));
        try {
            connection.sendStanza(stanza);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when query-msgManagement to server.");
            return null;
        }
        MessageManagementIQ result;
        try {
            // nextResult yields null on timeout, which the null check below handles.
            result = (MessageManagementIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when parse query-msgManagement result.");
            return null;
        }

        if (result == null) {
            Log.w(TAG, "encounter excp (no resp) when send query-msgManagement info.");
            return null;
        }
        if (result.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when send query-msgManagement info." + result.getError().toString());
            return null;
        }
        Akeychat.MessageManagementGetResponse xml = result.getmMsgMgmtResponse();
        if (xml != null) {
            if (xml.getResult().getReturnCode() == 0) {
                long endTime = System.currentTimeMillis();
                Log.w(TAG, "query attach file time:" + (endTime - startTime));
                long cnt = xml.getTotalCount();
                List<String> strList = xml.getMsgContentList();
                Log.i(TAG, "query-msgManagement successful.total count:" + cnt + ",list size:" + strList.size());
                List<ChatMessage> resultList = new ArrayList<>();
                for (String msgStr : strList) {
                    if (!TextUtils.isEmpty(msgStr)) {
                        Message msg = parsePacket(msgStr);
                        long start1 = System.currentTimeMillis();
                        ChatMessage cm = parseStanzaToChatMessage(msg);
                        if (cm == null) {
                            Log.w(TAG, "message is null ,check it:" + msgStr);
                            continue;
                        }
                        // A message without a timestamp is kept with "0" instead of being dropped.
                        if (TextUtils.isEmpty(cm.getTimestamp())) {
                            Log.w(TAG, "illegal chat msg,timestamp is null" + String.valueOf(msg.toXML()));
                            cm.setTimestamp("0");
                        }
                        long endTime4ParseMsg = System.currentTimeMillis();
                        Log.w(TAG, "parseMsg time:" + (endTime4ParseMsg - start1));
                        if (cm.getAttachment() != null) {
                            resolveAttachmentStatus(cm);
                        }
                        resultList.add(cm);
                    }
                }
                long endTime4ParseAttachFile = System.currentTimeMillis();
                Log.w(TAG, "parse attach file time:" + (endTime4ParseAttachFile - endTime));
                AttachFileManageInfo fileManageInfo = new AttachFileManageInfo();
                fileManageInfo.setTotalCount(cnt);
                fileManageInfo.setmChatMsgs(resultList);
                return fileManageInfo;
            } else {
                Log.w(TAG, "query-msgManagement failed");
                return null;
            }
        } else {
            Log.w(TAG, "query-msgManagement failed");
            return null;
        }
    }

    /**
     * Unlike queryMessageForCheck, a send or receive failure here throws IQException(OFFLINE)
     * instead of returning null, and messages whose status is "hide" are left out.
     */
    public AttachFileManageInfo queryMessageForManage(String cat, String jid, long start,
                                                      int size, String direction,
                                                      Akeychat.ResultSortType sortType) {
        long startTime = System.currentTimeMillis();
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            Log.w(TAG, "connection is null, query-msgManagement failed");
            return null;
        }
        DlpLimitView getManage = new DlpLimitView(cat, jid, start, size, direction, sortType);
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(getManage.getStanzaId()));
        try {
            connection.sendStanza(getManage);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when query-msgManagement to server.");
            throw new IQException(IQException.OFFLINE);
        }
        try {
            getManage = (DlpLimitView) collector.nextResult(
                    SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when parse query-msgManagement result.");
            throw new IQException(IQException.OFFLINE);
        }
        Akeychat.CapacityManagementGetResponse response = getManage.getResponse();
        if (response != null) {
            if (response.getResult().getReturnCode() == 0) {
                long endTime = System.currentTimeMillis();
                Log.w(TAG, "query attach file time:" + (endTime - startTime));
                long cnt = response.getTotalCount();
                List<String> strList = response.getMsgContentList();
                Log.i(TAG, "query-msgManagement successful.total count:" + cnt + ",list size:" + strList.size());
                List<ChatMessage> resultList = new ArrayList<>();
                for (String msgStr : strList) {
                    if (!TextUtils.isEmpty(msgStr)) {
                        Message msg = parsePacket(msgStr);
                        long start1 = System.currentTimeMillis();
                        ChatMessage cm = parseStanzaToChatMessage(msg);
                        long endTime4ParseMsg = System.currentTimeMillis();
                        if ((cm == null) || ("hide".equals(cm.getStatus()))) {
                            Log.w(TAG, "parse msgContent,chat message is null or status is hide.");
                            continue;
                        }
                        Log.w(TAG, "parseMsg time:" + (endTime4ParseMsg - start1) + ",check msg timestamp:" + cm.getTimestamp());
                        if (cm.getAttachment() != null) {
                            resolveAttachmentStatus(cm);
                        }
                        resultList.add(cm);
                    }
                }
                long endTime4ParseAttachFile = System.currentTimeMillis();
                Log.w(TAG, "parse attach file time:" + (endTime4ParseAttachFile - endTime));
                AttachFileManageInfo fileManageInfo = new AttachFileManageInfo();
                fileManageInfo.setTotalCount(cnt);
                fileManageInfo.setmChatMsgs(resultList);
                return fileManageInfo;
            } else {
                Log.w(TAG, "query-msgManagement failed");
                return null;
            }
        } else {
            Log.w(TAG, "query-msgManagement failed");
            return null;
        }

    }

    public z<ChatMessage> queryMessageFromDBByWithAndSeq(String with, long seqNO) {
        return z.create(e -> loadMessageBySeqNo(seqNO, with, e));
    }

    //依据seqno查询本地消息
    public List<ChatMessage> queryMessageListWithLimit(final String jid
            , final long seqNO
            , final int plus
            , final String chatType, String eventName) {
        List<ChatMessage> result = null;
        StringBuilder sb = new StringBuilder();
        List<String> args = new ArrayList<>();
        try {
            if (StringUtils.empty(jid))
                return result;
            args.add(jid);
            sb.append("SELECT ").append("* FROM ").append("im_msg_his").append(" WHERE ").append("with").append(" =? ");
            sb.append(" AND chatType=? ");
            // String.valueOf turns a null chatType into the literal "null", which then matches no
            // normal rows.
            args.add(String.valueOf(chatType));
            sb.append(" AND " + "status" + "!=\"hide\" ");
            // The sign of plus picks the direction. plus >= 0 returns rows with a higher seq_no in
            // ascending order; plus < 0 returns rows with a lower seq_no, newest first. For
            // example, seqNO=100 and plus=-20 return at most 20 rows, seq 99 down to 80. plus=0
            // gives LIMIT 0, which is an empty result.
            String symbol = plus >= 0 ? " > " : " < ";
            sb.append(" AND " + "seq_no" + symbol + seqNO+" ");
            // Rows with seq_no <= 0 are always excluded, whatever the direction.
            sb.append( " AND seq_no > 0");
            if (!TextUtils.isEmpty(eventName)) {
                sb.append(" AND " + "type" + "=? ");
                args.add(eventName);
            }
            symbol = plus >= 0 ? " ASC" : " DESC";
            sb.append(" ORDER BY ").append("seq_no").append(symbol)
                    .append(" LIMIT ").append(Math.abs(plus));
            Log.i(TAG, "query message sql:" + sb.toString() + ",name:" + jid);
            long startTime = System.currentTimeMillis();
            // limit is used only in the log line below; a backward query is logged as 0.
            int limit = plus;
            if (plus < 0) {
                limit = 0;
            }
            result = queryForList(getChatMessageRowMapper(), sb.toString(), args.toArray(new String[0]));
            long endTime = System.currentTimeMillis();
            if (result != null) {
                StringBuilder seqBuilder = new StringBuilder();
                for (ChatMessage msgItem : result) {
                    seqBuilder.append(msgItem.getmSeqNO()).append(".");
                }
                Log.w(TAG, "query time diff:" + (endTime - startTime) + ",count:" + result.size() + ",left limit:"
                        + seqNO + ",right limit:" + limit + ",name:" + jid + ",seq:" + seqBuilder.toString());
            }

        } catch (Exception e) {
            Log.e(TAG, "query message list excp");
            e.printStackTrace();
        }
        return result;
    }

    //获取消息的已读状态（查看消息是否已读）
    public JSONArray queryMsgStatusFromServer(String idType, String tType, String info) {
        JSONArray result = null;
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        MessageStatusIQ stanza = new MessageStatusIQ(idType, tType, info);
        StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(stanza.getStanzaId()));
        try {
            connection.sendStanza(stanza);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when send query group ids");
            return null;
        }
        try {
            stanza = (MessageStatusIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "encounter excp(fail) when parse query group-id message result");
            return null;
        }
        if (stanza == null) {
            Log.w(TAG, "response is null when parse query group-id message result");
            return null;
        }
        if (stanza.getError() != null) {
            Log.w(TAG, "encounter excp (err code) when send query group ids:" + stanza.getError().toString());
            // A 501 error is only logged. Like every other error, it returns null.
            if ("feature-not-implemented(501)".equals(stanza.getError().toString())) {
                Log.w(TAG, "feature-not-implemented(501)");
            }
            return null;
        }
        // Returns null unless the reply reports success.
        if (stanza.isSuccess()) {
            result = stanza.getmArray();
        }
        return result;
    }

    //查询单聊历史
    public List<ChatMessage> querySingleMessageList(String name, String user, int cur, String eventName) {
        return queryMessagesByTimestamp(name, user, cur, eventName);
    }

    //查询单聊历史
    public z<List<ChatMessage>> querySingleMessageListWithRx(String jid, int left, int right
            , String eventName) {
        return z.create(e -> loadSingleMessagesAsync(jid, left, right, eventName, e));
    }

    //cached info first, otherwise local lookup merged with the server query
    public z<ThirdAppInfo> queryThirdAppInfo(String id) {
        // A cached entry is emitted on its own without contacting the server. Otherwise the local
        // lookup and the server query are combined, and the server result is stored through
        // saveThirdAppInfo.
        MessageManager manager = MessageManager.this;
        if (manager.thirdAppInfos == null)
            thirdAppInfos = new ConcurrentHashMap<>();
        ThirdAppInfo info = thirdAppInfos.get(id);
        if (info != null)
            return z.create(e -> emitThirdAppInfo(info, e));
        z<ThirdAppInfo> local = z.create(e -> loadThirdAppInfo(id, e));
        Server server = AccountManager.getInstance().getServer();
        String url = "https://" + server.getAppSrvHost() + ":" + server.getAppSrvPort();
        OkHttpClient client =
                HttpURLTools.getOkHttpClientBuilder(url, AccountManager.getInstance().getAccessToken(),
                        false).build();
        Retrofit retrofit =
                new Retrofit.Builder().baseUrl(url).client(client).addCallAdapterFactory(mf.g_2.create()).addConverterFactory(nf.a_2.create()).build();
        ThirdAppInfoApi service = retrofit.create(ThirdAppInfoApi.class);
        z<ThirdAppInfo> remote =
                service.queryInfo(id).map(item -> manager.saveThirdAppInfo(id, item)).subscribeOn(gd.b_2.io()).observeOn(ic.a_2.mainThread());
        return z.mergeDelayError(local, remote);
    }

    public z<List<ChatMessage>> queryTopicListWithRx(String name, String user) {
        return z.create(e -> queryMessagesAsync(name, user, e));
    }

    public void removeFromTransformTable(String uniqueID) {
        Log.debug(TAG, "lwxtt removeFromTransformTable unid " + uniqueID);
        if (TextUtils.isEmpty(uniqueID)) {
            return;
        }
        try {
            // The stored array gives the three keys used to walk the nested table. If the id has
            // no entry or a level is missing, the exception is caught and logged and nothing is
            // saved.
            String[] contentAttach = attachmentArrays.get(uniqueID);
            Log.debug(TAG, contentAttach.toString());
            HashMap<String, HashMap<String, HashMap<String, String[]>>> currentTransformTable = getCurrentTransformTable();
            // The entry is not deleted; it is overwritten with {uniqueID, "true"} and the whole
            // table is saved again.
            String[] stringArray = {uniqueID, "true"};
            currentTransformTable.get(contentAttach[0]).get(contentAttach[1]).put(contentAttach[2], stringArray);
            saveTransformTable(JSON.toJSONString(currentTransformTable));
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
            Log.debug(TAG, "lwxtt removeFromTransformTable failed " + e.getMessage());
        }
    }

    public void removeOneClassifyItem(long wxId) {
        if (classifyItems == null)
            return;
        classifyItems.remove(wxId);
    }

    public z<Boolean> resetMsgsDirectory(long startMsgSeq, List<Long> replacedTokens) {
        return z.create(new c0_2<Boolean>() {
            @Override
            public void subscribe(b0_2<Boolean> e) {
                XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
                // With no connection, false is emitted before completing.
                if (connection == null) {
                    Log.w(TAG, "connection is null when delete classify");
                    e.onNext(false);
                    e.onComplete();
                    return;
                }
                Stanza stanza = new ResetMsgsDirectoryIQ(startMsgSeq,
                        replacedTokens);
                StanzaCollector collector = connection.createStanzaCollector(new StanzaIdFilter(stanza.getStanzaId()));
                try {
                    connection.sendStanza(stanza);
                    // Only a ResetMsgsDirectoryIQ reply with return code 0 emits true. A timeout,
                    // a different reply or a non-zero code completes without emitting a value.
                    // Only an exception emits false.
                    Stanza response = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                    if (response instanceof ResetMsgsDirectoryIQ) {
                        ResetMsgsDirectoryIQ deleteCollector =
                                (ResetMsgsDirectoryIQ) response;
                        if (deleteCollector.getResponse().getResult().getReturnCode() == 0) {
                            e.onNext(true);
                        }
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                    e.onNext(false);
                }
                e.onComplete();
            }
        });
    }


    /**
     * Read statuses only move forward: peer_received, then peer_read, then someone_read or
     * peer_destroyed, then remote_destory_status. A change back to an earlier state is refused.
     * For example, a message at peer_read cannot go back to peer_received.
     */
    protected boolean canUpdateReadStatus(String uniqueID, String status) {
        IMMessage msg;
        msg = getOneMessageByUniqueId("" + uniqueID);
        // An unknown message id allows any change.
        if (msg == null) {
            Log.d(TAG, "before check msg read status,msg is null.");
            return true;
        }
        Log.d(TAG, "before check msg read status,target:" + status + ",src:" + msg.getReadStatus());
        // A burn-after-read message may never be marked peer_read. This check runs before the
        // "read" shortcut, so it applies even though "read" is otherwise always allowed.
        if ("burn_after_read".equals(msg.getDestroy())
                && "peer_read".equals(status)) {//阅后即焚消息,不得更改为对方已读未销毁
            Log.w(TAG, "forbidden should-burn message's status changed as peer read.");
            return false;
        }
        if ("read".equals(status)) {
            return true;
        }
        if ("peer_received".equals(msg.getReadStatus())) {
            return !"read".equals(status);
        } else if ("peer_read".equals(msg.getReadStatus())) {
            return !"read".equals(status)
                    && !"peer_received".equals(status);
        } else if ("peer_destroyed".equals(msg.getReadStatus())) {
            return !"read".equals(status)
                    && !"peer_received".equals(status)
                    && !"peer_read".equals(status);
        } else if ("remote_destory_status".equals(msg.getReadStatus())) {
            return !"read".equals(status)
                    && !"peer_received".equals(status)
                    && !"peer_read".equals(status)
                    && !"peer_destroyed".equals(status);
        } else if ("someone_read".equals(msg.getReadStatus())) {
            return !"read".equals(status)
                    && !"peer_received".equals(status)
                    && !"peer_read".equals(status);
        } else
            return true;

    }

    public long saveBroadcastMessage(BroadcastBaseMessage msg) {
        ContentValues values = broadcastToContentValues(msg);
        // Returns the value from insert for the broadcast_msg table.
        return insert("broadcast_msg", values);
    }

    public z<Long> saveBroadcastMessageWithRx(BroadcastBaseMessage msg) {
        return z.create(e -> saveBroadcastMessageAsync(msg, e));
    }

    public long saveIMMessage(ChatMessage chatMessage) {
        //notify session
        try {
            // A failure while updating the session unread count is logged and does not stop the
            // message from being stored.
            SessionManager.getInstance().updateSessionUnreadCountByDefault(chatMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return saveIMMessageWithoutSession(chatMessage);
    }

    public long saveIMMessageWithoutSession(ChatMessage chatMessage) {
        Log.debug(TAG, "saveIMMessageWithoutSession " + chatMessage.getEncryptVer() + "," +
                chatMessage.getUniqueId());
        ContentValues values = chatMessageToValues(chatMessage);
        return insert("im_msg_his", values);
    }

    /**
     * Synchronized so that concurrent saves of the whole table to the per-account key do not
     * interleave.
     */
    public synchronized void saveTransformTable(String arrayStr) {
        AccountManager instance = AccountManager.getInstance();
        String key = instance.transFormTableKey();
        instance.getMMKV().putString(key, arrayStr);
    }

    public void setAllUnreadMessageToRead(ChatHisBean historyBean, String from) {
        MessageManager mgr = MessageManager.this;
        // The work runs later on the db worker queue, not on the calling thread, so this returns
        // before any message is hidden.
        DbTask runnable = () -> mgr.hideBurnAfterReadMessages(historyBean,
                from);
        dbWorker.addHandler(runnable);
    }


    public void setTransFormTable(JSONObject transFormTable) {
        this.transFormTable = transFormTable;
    }


    public void setWaitingForTransmit(List<ChatMessage> chatMessages) {
        this.chatMessages = chatMessages;
    }

    /**
     * Always marks the message as an attention message. When atMe is true it also stores the
     * current username as a one-element JSON array in at_msg.
     */
    public void translateGeneralMsgAttention(String uniqueId,
                                             boolean atMe) {
        ContentValues values = new ContentValues();
        String key = "attention_msg";
        String value = "attention";
        values.put(key, value);
        //the message mentions the current user
        if (atMe) {
            String userName = AccountManager.getInstance().getUsername();
            String mentions = "[\"" + userName + "\"]";
            key = "at_msg";
            value = mentions;
            values.put(key, value);
        }
        // Rows are matched by unique_id; an unknown id changes nothing.
        update("im_msg_his", values, "unique_id=?", new String[]{uniqueId});
    }

    public int update(String tableName, ContentValues values, String whereClause,
                      String[] whereArgs) {
        // Returns -1 when there is no database. Otherwise it returns the count of rows updated.
        int result = -1;
        if (getDatabase() != null) {
            result = getDatabase().update(tableName, values, whereClause, whereArgs);
        } else {
            Log.w(TAG, "db helper is null,update failed");
        }
        return result;
    }

}
