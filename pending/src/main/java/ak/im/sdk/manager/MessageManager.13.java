package ak.im.sdk.manager;

import ak.db.DatabaseHelper;
import ak.im.module.AKSessionBean;
import ak.im.module.AKTopic;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.Attachment;
import ak.im.module.BroadcastBaseMessage;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.PureLinkInfo;
import ak.im.module.Server;
import ak.im.module.ThirdAppInfo;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.uitls.newtransform.AKCForwardCreator;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.FileUtil;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.worker.AbstractSentResultHandler;
import ak.worker.BaseFileMsgHandler;
import ak.worker.MessageWorker;
import ak.worker.SendFileMsgHandler;
import ak.worker.SendGroupFileMsgHandler;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.text.TextUtils;
import androidx.annotation.Nullable;
import api.ParseUrlApi;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import event.FileSendResultEvent;
import event.MessageRefreshEvent;
import event.TopMessageConfirmEvent;
import fc.z;
import gd.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Retrofit;
import app.chat.handler.DbTask;
import xmpp.AttentionModifyPresence;
import xmpp.GroupTopMessageIQ;
import xmpp.TopMessageConfirmPresence;

public class MessageManager {

    private DatabaseHelper dbHelper = null;
    private static int counter = 0;
    private static AKCForwardCreator forwardCreator = new AKCForwardCreator();
    private List<ChatHisBean> chatHisBeans = null;
    private List<ChatMessage> chatMessages;
    private ArrayList<ChatMessage> oldTransFormMsgs = new ArrayList<>();
    private HashMap<String, PureLinkInfo> pureLinkInfos;
    private HashMap<String, List<String>> stringListMap;
    private ConcurrentHashMap<String, ThirdAppInfo> thirdAppInfos;
    /* 转发表 */
    private JSONObject transFormTable = null;
    private HashMap<String, HashMap<String, HashMap<String, String[]>>> nestedCacheMap =
            new HashMap<String, HashMap<String, HashMap<String, String[]>>>();
    private Map<String, String> collectMsg;
    private ConcurrentMap<String, AKTopic> topicMap;
    private transient HashMap<String, HashMap<String, Long>> msgTimestampData;
    private HashMap<Long, AsimMiYunClassifyItem> classifyItems;
    private MessageWorker messageWorker;

    /**
     * The three STATE_ strings are the only states defined here.
     */
    public static class ChatSessionFetchTask {
        public static String STATE_PREPARED = "prepared";
        public static String STATE_FETCHING = "fetching";
        public static String STATE_FINISHED = "finished";
        /**
         * Shared by every task. It starts at 100 and drops by one per reducePriority, so three
         * calls give 97; nothing here stops it at zero.
         */
        private static volatile int currentPriority = 100;
        public String state;
        public int index;
        public int count;
        public Akeychat.ChatSessionInfo sessionInfo;
        public long timestamp = 0L;

        public static synchronized int getCurrentPriority() {
            return currentPriority;
        }

        /**
         * Both accessors lock the class, so concurrent decrements are not lost.
         */
        public static synchronized void reducePriority() {
            currentPriority--;
        }
    }

    /**
     * Rows whose security contains raw_encryption, hidden content excluded, oldest first. Null if
     * the query throws.
     */
    public List<ChatMessage> getAllRawEncrMessage() {
        List<ChatMessage> list;
        try {
            list = queryForList(getChatMessageRowMapper(),
                    "SELECT * FROM im_msg_his WHERE security LIKE ? AND content!=?  ORDER BY timestamp ASC",
                    new String[]{"%raw_encryption%", "hide"});
        } catch (Exception e) {
            e.printStackTrace();
            list = null;
        }
        return list;
    }

    /**
     * The message id is recorded under the url before anything else, even on the path that returns
     * null. Calling twice for one message stores the id twice. A cached result with a non-zero
     * return_code gives null, so callers must check before subscribing. A cached result with code
     * 0 is re-emitted without any network request.
     */
    public z<ChatMessage> getArticleParseProcess(final ChatMessage chatMessage, String url) {
        final String uniqueId = chatMessage.getUniqueId();
        final HashMap<String, List<String>> articles = getArticles();
        if(articles.get(url) == null) {
            List<String> ids = new ArrayList<>();
            ids.add(uniqueId);
            articles.put(url, ids);
        } else {
            articles.get(url).add(uniqueId);
        }
        if(pureLinkInfos == null)
            pureLinkInfos = new HashMap<>();
        PureLinkInfo info = pureLinkInfos.get(url);
        z<PureLinkInfo> ret;
        if(info != null){
            if(info.return_code != 0) {
                Log.w("MessageManager", "return code is not 0:" + info);
                return null;
            }
            Log.w("MessageManager", "do not parse this url again:" + url);
            ret = z.create(emitter -> emitPureLinkInfo(info, emitter));
        }else {
            Server server = AccountManager.getInstance().getServer();
            String app_url = "https://" + server.getAppSrvHost() + ":" + server.getAppSrvPort() + "/";
            OkHttpClient okHttpClient = HttpURLTools.getOkHttpClientBuilder(app_url,
                    AccountManager.getInstance().getAccessToken(), false).build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(app_url)
                    .client(okHttpClient)
                    .addCallAdapterFactory(mf.g_2.create())
                    .addConverterFactory(nf.a_2.create())
                    .build();
            Log.i("MessageManager", "check parse url invoke");
            ret = retrofit.create(ParseUrlApi.class).getParseResult(url);
        }
        // The same mapping step runs for both the cached and the fetched result.
        return ret.map(resp -> attachArticleInfo(url, uniqueId, articles, resp));
    }

    public HashMap<String, List<String>> getArticles() {
        if(stringListMap == null)
            stringListMap = new HashMap<>();
        return stringListMap;
    }

    /**
     * Null if the query throws. The timing log is written only when a list comes back.
     */
    public List<BroadcastBaseMessage> getBroadcastMessageList() {
        StringBuilder sb = new StringBuilder();
        List<BroadcastBaseMessage> list = null;
        try {
            sb.append("SELECT * FROM ").append("broadcast_msg");
            long start = System.currentTimeMillis();
            list = queryForList((r, arg1) -> loadBroadcastMessage(r, arg1), sb.toString(), null);
            long end = System.currentTimeMillis();
            if (list != null) {
                Log.w("MessageManager", "query broadcast time diff:" + (end - start) + ",count:" + list.size());
            }
        } catch (Exception e) {
            Log.e("MessageManager", "query message list excp");
            e.printStackTrace();
        }
        return list;
    }

    /*获取广播消息列表*/
    public z<List<BroadcastBaseMessage>> getBroadcastMessageListWithRx(){
        return z.create(this::emitBroadcastMessages);
    }
    public DatabaseHelper.RowMapper<ChatMessage> getChatMessageRowMapper(){
        return (r, arg1)->mapChatMessage(r, arg1);
    }
    public AsimMiYunClassifyItem getClassifyItem(long classify_id){
        return getClassifyItems().get(classify_id);
    }
    public ArrayList<AsimMiYunClassifyItem> getClassifyItemList() {
        HashMap<Long, AsimMiYunClassifyItem> items = getClassifyItems();
        // A new list, so changes to it do not touch the cache. The order follows HashMap iteration
        // and is not defined.
        return new ArrayList<>(items.values());
    }
    public HashMap<Long, AsimMiYunClassifyItem> getClassifyItems() {
        if(classifyItems == null)
            classifyItems = new HashMap<>();
        return classifyItems;
    }
    public Map<String, String> getCollectMsg() {
        if (collectMsg == null) {
            collectMsg = new HashMap<String, String>();
        }
        return collectMsg;
    }
    /**
     * Returns 0 when no database is available, which looks the same as an empty result.
     */
    public synchronized int getCount(String sql, String[] args) {
        if(getDatabase() == null){
            Log.w("MessageManager", "get count failed for null db helper,sql:" + sql + ",args:" + args);
            return 0;
        }
        return getDatabase().getCount(sql, args);
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String, HashMap<String, HashMap<String, String[]>>> getCurrentTransformTable() {
        return nestedCacheMap;
    }

    // 列下标缓存，configure 之后 initialized 为 true
    private static class CursorColumns {
        static short first = -1;
        static short contentTypeColumn = -1;
        static short third = -1;
        static short destroyColumn = -1;
        static short attachColumn = -1;
        static short sixth = -1;
        static boolean initialized;
        static void configure(short... values){
            first = values[0];
            contentTypeColumn = values[1];
            third = values[2];
            destroyColumn = values[3];
            attachColumn = values[4];
            sixth = values[5];
            initialized = true;
        }
    }
    /**
     * Null when no row exists or the attachment column does not load.
     */
    public String getFileMsgStatus(String uniqueId) {
        Attachment att = Attachment.loads(queryForObject((r, arg1) -> getAttachmentString(r, arg1),
                "select attachment from im_msg_his where unique_id=?", new String[]{uniqueId}));
        String status = null;
        if(att != null) {
            status = att.getFileStatus();
        }
        Log.i("MessageManager", "status:" + status + " id :" + uniqueId);
        return status;
    }

    public AKCForwardCreator getForwardCreator(){
        return forwardCreator;
    }

    /**
     * Returns null, not an empty stream, when no session exists for with.
     */
    public z<ArrayList<ChatMessage>> getGroupTopMessage(String with, long from_seq, long to_seq){
        AKSessionBean bean = SessionManager.getInstance().getAKSession(with);
        if(bean == null){
            Log.w("MessageManager", "akb is null");
            return null;
        }
        GroupTopMessageIQ iq = new GroupTopMessageIQ(bean.getSessionId(), from_seq, to_seq);
        return XMPPConnectionManager.Companion.getInstance().sendIQWithRx(iq).map(sta -> parseGroupUnconfirmedTopMessages(sta));
    }
    /**
     * With the new provider, the session lookup is skipped. Otherwise the query runs from the
     * session's last sequence number to -1, and asce is not passed on.
     */
    public z<ChatMessage> getLatestAtMessage(String with, Boolean asce) {
        if(AKCAppConfiguration.INSTANCE.newTopMessageProvider()){
            return AKCUnConfirmedTopMessageManager.INSTANCE.last(with, asce);
        }
        AKSessionBean bean = SessionManager.getInstance().getAKSession(with);
        if(bean == null){
            Log.w("MessageManager", "akb is null");
            return null;
        }
        return getGroupTopMessage(with, bean.getLastMessageSeqNo(), -1).map(m -> getFirstMessage(m));
    }

    /*获取会话中最新的一条未隐藏消息，排除@消息、关注消息和回复消息*/
    public ChatMessage getLatestMessage(String with, boolean includeAtMsg) {
        StringBuilder sb = new StringBuilder();

        ChatMessage chatMessage = null;
        String at_pat = AccountManager.getInstance().getUsername();
        try {
            // Placeholder order must match the arguments below: status, with, then the at pattern.
            // Rows mentioning the current username in at_msg, attention messages and replies are
            // excluded.
            sb.append("SELECT * FROM im_msg_his WHERE status!= ? AND with=?").append(" ")
                    .append("AND (at_msg NOT LIKE ? OR at_msg IS NULL)").append("")
                    .append("AND (attention_msg != \"attention\" OR attention_msg IS NULL)").append("")
                    .append("AND (replyInfo IS NULL OR replyInfo=\"\")").append(" ORDER BY timestamp desc LIMIT 1");
            // The null check comes after building the SQL but before any query runs.
            if(with == null){
                Log.w("MessageManager", "with is null get last at message failed.");
                return null;
            }
            String sql = sb.toString();
            chatMessage = queryForObject(getChatMessageRowMapper(), sql, new String[]{"hide", with, "%" + at_pat + "%"});
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A row without a unique id is treated as not found.
        if (chatMessage != null && chatMessage.getUniqueId() != null) {
            Log.i("MessageManager", "get latest msg succ:" + chatMessage.getUniqueId());
            Log.i("MessageManager", chatMessage.getmSeqNO() + " get latest msg id is " + chatMessage.getUniqueId());
            return chatMessage;
        }
        Log.i("MessageManager", "get latest msg,but not found");
        return null;
    }

    /**
     * Unlike getLatestMessage, this query does not filter out at, attention or reply messages;
     * only hidden rows are excluded.
     */
    public ChatMessage getLatestMessageInSession(String with) {
        Log.i("MessageManager", "before queryLatestMessageInSession");
        StringBuilder sb = new StringBuilder();

        ChatMessage chatMessage = null;
        try {
            sb.append("SELECT * FROM im_msg_his WHERE status!= ? AND with=?").append(" ")
                    .append("ORDER BY timestamp desc LIMIT 1");
            if(with == null){
                Log.w("MessageManager", "with is null get last at message failed.");
                return null;
            }
            String sql = sb.toString();
            chatMessage = queryForObject(getChatMessageRowMapper(), sql, new String[]{"hide", with});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (chatMessage == null) {
            Log.i("MessageManager", "get latest msg in session,but not found");
            return null;
        }
        return chatMessage;
    }

    /*按发送者分页查询某时间之前的消息,返回消息的uniqueid列表*/
    public List<String> getMessageIdListByNameBeforeTime(String withId, String userName, int page, int messageOffset, String chatType, String localLastMessageTime) {
        List<String> uniqueIdList = null;
        try {
            if(StringUtils.empty(userName)) return null;
            // page is 1-based. Page 3 with messageOffset 20 binds "limit 40 , 20", oldest first.
            // Returns null for an empty userName or on any query failure.
            uniqueIdList = queryForList((r, arg1) -> getUniqueIdFromCursor(r, arg1),
                    "select unique_id from im_msg_his where with=? and src=? and chatType=? and readStatus<>? and timestamp<? order by timestamp asc limit ? , ? "
                    , new String[]{withId, userName, chatType, "peer_destroyed", localLastMessageTime, (page - 1) * messageOffset + "", messageOffset + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return uniqueIdList;
    }

    /**
     * Counts rows for that unique id. It returns 0 for a null id, a missing database or a failed
     * query. The cursor is closed in finally on every path.
     */
    public int getMessageNumberByUniqueId(String uniqueId) {
        if(getDatabase() == null || uniqueId == null){
            Log.w("MessageManager", "query message by id failed for null db helper,id:" + uniqueId);
            return 0;
        }
        int number = 0;
        Cursor cursor = null;
        try {
            cursor = getDatabase().getReadableDatabase().rawQuery("select *  from im_msg_his where unique_id=?",
                    new String[]{uniqueId});
            number = cursor.getCount();

        }catch(Exception e){
            e.printStackTrace();
        } finally {
            if(cursor != null && !cursor.isClosed()){
                cursor.close();
            }
        }
        return number;
    }

    public ArrayList<ChatMessage> getOldTransFormMsgs() {
        return oldTransFormMsgs;
    }

    //根据uniqueId查询消息
    @Nullable
    public ChatMessage getOneMessageByUniqueId(String uniqueId) {
        ChatMessage message = null;
        if(uniqueId == null) return null;
        StringBuilder sb = new StringBuilder();
        String sql = sb.append("SELECT *  FROM ")
                .append("im_msg_his")
                .append(" WHERE unique_id =?").toString();
        message = queryForObject(getChatMessageRowMapper(), sql, new String[]{uniqueId});
        return message;
    }

    /**
     * seqNo is bound as its decimal string.
     */
    public ChatMessage getOneMsgByWithAndSeqNo(String withId, long seqNo) {
        ChatMessage cm = null;
        if(withId == null) return null;
        try {
            cm = queryForObject(getChatMessageRowMapper(), "select * from im_msg_his where with =? and seq_no =? ",
                    new String[]{withId, seqNo + ""});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cm;
    }

    /**
     * Looks up by the _id row id, not by unique_id.
     */
    public String getReadStatus(String id) {
        String readStatus = queryForObject((r, arg1)->getReadStatusFromCursor(r, arg1),
                "select readStatus from im_msg_his where _id=?", new String[]{id});
        Log.i("MessageManager", "readStatus:" + readStatus + " id :" + id);
        return readStatus;
    }

    public List<ChatHisBean> getRecentChat() {
        return SessionManager.getInstance().getRecentSession();
    }

    /**
     * 获取最近联系人和最后消息
     */
    public List<ChatHisBean> getRecentContactsWithLastMsg() {
        return SessionManager.getInstance().getRecentSession();
    }

    public List<ChatMessage> getSessionMessages(String id) {
        List<ChatMessage> list =null;
        try {
            list = queryForList(getChatMessageRowMapper(), "select * from im_msg_his where with=?", new String[]{id});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }
    /**
     * Null for an empty id, or before any app info has been loaded.
     */
    public ThirdAppInfo getThirdAppInfo(String app_id) {
        if(!TextUtils.isEmpty(app_id) && thirdAppInfos != null)
            return thirdAppInfos.get(app_id);
        return null;
    }

    /**
     * Null when the map is not built, truename is null or the key is absent. Only the first two
     * cases are logged.
     */
    public HashMap<String, Long> getTimestampData(String truename) {
        HashMap<String, Long> ret = null;
        if(msgTimestampData != null && truename != null)
            ret = msgTimestampData.get(truename);
        else
            Log.w("MessageManager", "msg timestamp is null:" + truename);
        return ret;
    }

    public AKTopic getTopic(String sessionId, String topic){
        AKTopic tp = null;
        if(TextUtils.isEmpty(sessionId) || TextUtils.isEmpty(topic)) return tp;
        if(topicMap == null) return tp;
        // Keys are built by md5TopicKey, so anything stored in topicMap must use the same function
        // or lookups miss.
        String key = md5TopicKey(sessionId, topic);
        return topicMap.get(key);
    }

    /**
     * Prefix match on the topic string, excluding the exact topic itself. For "a/b" this returns
     * "a/b/c" and also "a/bc". Duplicates by topic name are kept once, and the order follows map
     * iteration.
     */
    public ArrayList<AKTopic> getTopicList(String newRelation){
        ArrayList<AKTopic> list = new ArrayList<>();
        if(topicMap != null && !TextUtils.isEmpty(newRelation)) {
            for (Map.Entry<String, AKTopic> t : topicMap.entrySet()) {
                AKTopic tp = t.getValue();
                if(tp.topic.startsWith(newRelation)){
                    if(!tp.topic.equals(newRelation)){
                        if(!containsTopic(list, tp.topic)){
                            list.add(tp);
                        }
                    }
                }
            }
        }
        return list;
    }

    public JSONObject getTransFormTable() {
        return transFormTable;
    }

    /*获取会话中状态为inprogress的消息,返回uniqueId 列表*/
    public List<String> getUniqueIdForUnSendDone(String to) {
        List<String> list = new ArrayList<>();
        try {
            Cursor cursor = getDatabase().getReadableDatabase().rawQuery(
                    "SELECT unique_id FROM im_msg_his WHERE with = ? AND status=?", new String[]{to, "inprogress"});
            cursor.moveToFirst();
            while(!cursor.isAfterLast()){
                String uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
                Log.i("MessageManager", "list item:" + uniqueId);
                list.add(uniqueId);
                cursor.moveToNext();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        for(int i = 0; i < list.size(); i++) {
            Log.i("MessageManager", "list :" + list.get(i));
        }
        return list;
    }

    public int getUnreadCountBySrcAndMucRoom(String src, String muc_room, String time){
        // Both LIKE patterns match substrings: muc_room "r1" also counts rows whose with is "r12".
        // Only unread, non-hidden rows older than time are counted.
        int count = getCount("select _id from im_msg_his where with like ? and src like ? and timestamp<? and readStatus = ? and status != ?",
                new String[]{"%" + muc_room + "%", "%" + src + "%", time, "unread", "hide"});
        return count;
    }
    /**
     * Returns the live list, which may be null.
     */
    public List<ChatMessage> getWaitingForTransmit() {
        return chatMessages;
    }

    /**
     * Returns the live list, which may be null.
     */
    public List<ChatHisBean> getmChatSessionBeans() {
        return chatHisBeans;
    }
    /**
     * A null presence is logged and ignored.
     */
    @SuppressLint("CheckResult")
    public void handleAttentionModifyPresence(AttentionModifyPresence pre){
        if(pre == null){
            Log.w("MessageManager", "modify attention msg presence is null");
            return ;
        }
        // The zero-delay timer moves the handling onto the io scheduler, off the caller's thread.
        // The resulting number is discarded.
        z.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io()).map((e)->handleAttentionPresence(pre, e)).
                subscribe((number)->ignoreNumber(number));
    }
    /**
     * Fills in the attachment type only while it is still negative, then hands back a send handler
     * by chat type. A null attachment, or a null file type from FileUtil (the switch on a null
     * string), throws NullPointerException; it is caught, and a handler is still built. The result
     * is null for chat types that are neither "group" nor a generalized single chat.
     */
    public DbTask handleFileMsgBeforeSend(ChatMessage cm){
        // 附件类型未设置时按消息类型补全
        try {
            Attachment att = cm.getAttachment();
            // image, audio and video map to 1, 2 and 3, and "file" maps to 4 through 11 by
            // detected file type, with 11 for anything unknown. Any other message type leaves the
            // value negative, but the message is still written back below.
            if(att.getAttType() < 0) {
                String type = cm.getType();
                if ("video".equals(type)) {
                    att.setAttType(3);
                } else if ("audio".equals(type)) {
                    att.setAttType(2);
                } else if ("image".equals(type)) {
                    att.setAttType(1);
                } else if ("file".equals(type)) {
                    String types = FileUtil.getFileType(att.getSrcUri(), false);
                    switch (types) {
                        case "word":
                        case "epub":
                        case "excel":
                        case "xps":
                            att.setAttType(5);
                            break;
                        case "pdf":
                            att.setAttType(6);
                            break;
                        case "txt":
                            att.setAttType(4);
                            break;
                        case "zip":
                            att.setAttType(7);
                            break;
                        case "picture":
                            att.setAttType(8);
                            break;
                        case "audio":
                            att.setAttType(9);
                            break;
                        case "video":
                            att.setAttType(10);
                            break;
                        default:
                            att.setAttType(11);
                            break;
                    }
                }
                Log.i("MessageManager", "msg atttyp is " + att.getAttType());
                MessageManager.getInstance().updateIMMessage(cm);
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        BaseFileMsgHandler h = null;
        String type = cm.getChatType();
        if ("group".equals(type)) {
            h = new SendGroupFileMsgHandler(false, cm, new AbstractSentResultHandler() {

                @Override
                public void onSentResult(ChatMessage cm, FileSendResultEvent result) {
                    if(cm != null) {
                        if (!"error_not_support_sendfile".equals(cm.getStatus())) {
                            MessageManager.getInstance().updateIMMessage(cm);
                            if ("error".equals(cm.getStatus())) {
                                //发送失败，通知刷新会话列表
                                Log.w("MessageManager", "send group file error");
                                EventBus.getDefault().post(new MessageRefreshEvent(cm, false, false));
                            }
                        } else {
                            // This status deletes the local record instead of updating it, so no
                            // refresh event is posted for it.
                            MessageManager.getInstance().delChatHisById(cm.getId());
                        }
                    }
                    if(result != null) {
                        // Return code 10000000 turns the server description into a local tip
                        // message in the same session. Any other code is reported as an upload
                        // exception. The result event is posted in both cases.
                        if (result.response.getReturnCode() == 10000000) {
                            MessageManager.getInstance().generateOneTipsMessage(cm.getWith(), cm.getWith(), cm.getChatType(), "recv_message", DateUtils.getRightTime(), result.response.getDescription(), false);
                        } else {
                            AKCCheckPoint.reportException(AKCCheckPoint.AKCReportException.AKCReportExceptionCloudFS.getValue(), "UPLOAD ERR");
                        }
                        EventBusHelper.sendEvent(result);
                    }
                }
            }, cm.getWith());
        } else if (ChatMessage.isGeneralizedSingleMessage(type)) {
            h = new SendFileMsgHandler(false, false, cm, new AbstractSentResultHandler() {
                @Override
                public void onSentResult(ChatMessage cm, FileSendResultEvent result) {
                    Log.d("MessageManager", "send file result in single chat");
                    if (cm.getChatType().equals("unstable")) {
                        Log.d("MessageManager", "send file  in unstable chat");
                        // Returns before any refresh or result event when the unstable message is
                        // gone, so later listeners hear nothing for it.
                        if (UnstableChatManager.getIntance().getUnstableMessageByUniqueID(cm.getUniqueId()) == null) return;
                        UnstableChatManager.getIntance().updateUnStableIMMessage(cm);
                    } else {
                        MessageManager.getInstance().updateIMMessage(cm);
                    }
                    //发送失败，通知刷新会话列表
                    if ("error".equals(cm.getStatus())) {
                        EventBus.getDefault().post(new MessageRefreshEvent(cm, false, false));

                    }
                    if(result != null) {
                        if (result.response.getReturnCode() == 10000000) {
                            MessageManager.getInstance().generateOneTipsMessage(cm.getWith(), cm.getWith(), cm.getChatType(), "recv_message", DateUtils.getRightTime(), result.response.getDescription(), false);
                        } else {
                            AKCCheckPoint.reportException(AKCCheckPoint.AKCReportException.AKCReportExceptionCloudFS.getValue(), "UPLOAD ERR");
                        }
                        EventBusHelper.sendEvent(result);
                    }
                }
            });
        }

        return h;
    }

    //接收置顶消息的确认
    public void handleTopMsgConfirmPresence(TopMessageConfirmPresence confirmPresence) {
        if (confirmPresence == null) {
            Log.w("MessageManager", "top msg confirm msg presence is null");
            return;
        }
        Akeychat.GroupTopMessageConfirmPresence presence = confirmPresence.getPresenceProtoData();
        if (presence != null) {
            String with = presence.getSessionId();
            List<Long> list = presence.getSeqNosList();
            // Presences with no session id or no sequence numbers are dropped without any event.
            if(TextUtils.isEmpty(with) || list == null || list.size() == 0){
                Log.w("MessageManager", "empty data do not continue handle it");
                return;
            }
            // With the new provider, the local store is keyed by the session's with, so the
            // session id from the presence is mapped through SessionManager first. If no session
            // is found, only the events below are sent.
            if(AKCAppConfiguration.INSTANCE.newTopMessageProvider()) {
                AKSessionBean bean = SessionManager.getInstance().getAKSessionBySessionId(with);
                if(bean != null)
                    AKCUnConfirmedTopMessageManager.INSTANCE.remove(bean.getWith(), list);
            }
            // One event per sequence number, keyed by the raw session id rather than by with.
            for (Long longData : list) {
                EventBusHelper.sendEvent(new TopMessageConfirmEvent(with, longData));
            }
        }
    }
}
