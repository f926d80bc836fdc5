package ak.im.sdk.manager;

import ak.db.DatabaseHelper;
import ak.im.module.AKSessionBean;
import ak.im.module.AKStrException;
import ak.im.module.AKTopic;
import ak.im.module.AppAction;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.Attachment;
import ak.im.module.BroadcastBaseMessage;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.PureLinkInfo;
import ak.im.module.ThirdAppInfo;
import ak.im.module.User;
import ak.im.ui.activity.IBaseActivity;
import ak.im.uitls.newtransform.AKCForwardCreator;
import ak.im.uitls.newtransform.AKCForwardModel;
import ak.im.uitls.newtransform.NewTransformData;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.view.AKeyDialog;
import ak.worker.HandlerDispatcher;
import ak.worker.MessageReliabilityManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import androidx.collection.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import e.Md5Util;
import e.StringHelper;

import fc.ObservableEmitter;
import g.MessageCallback;

import j.AppContextProvider;
import j.ActionConstants;
import j.StringRes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;

import jc.Disposable;

import k0.ForwardCallback;
import k0.ForwardContent;
import org.jivesoftware.smack.packet.Stanza;

import y0.SessionRequest;

public class MessageManager {
    private Context context;
    private List<ChatHisBean> chatHisBeans = null;
    private List<ChatMessage> chatMessages;
    private HashMap<String,List<String>> stringListMap;
    private HashMap<String,PureLinkInfo>pureLinkInfos;
    private HashMap<Long, AsimMiYunClassifyItem> classifyItems;
    private ConcurrentHashMap<String,ThirdAppInfo>thirdAppInfos;
    private ConcurrentMap<String,AKTopic>topicMap;
    private Map<String,String>collectMsg;
    private transient HashMap<String,HashMap<String,Long>> msgTimestampData;
    private DatabaseHelper dbHelper = null;
    private static volatile Map<String, ChatMessage> messageCache;
    private static Map<String,String> destroyJids;
    private static AKCForwardCreator forwardCreator=new AKCForwardCreator();

    private boolean initialized;
    private HandlerDispatcher dbWorker;
    private static HandlerDispatcher sendWorker = null;
    private static HandlerDispatcher receiveWorker = null;
    private static MessageReliabilityManager reliabilityManager = null;
    private static Disposable disposableSet;
    private static Disposable subscription;
    private Disposable pendingDisposable;

    /**
     * Keyed by conversation "with". Copy-on-write lists allow iteration while messages are added.
     */
    ConcurrentHashMap<String, CopyOnWriteArrayList<ChatMessage>> pendingMessagesByWith = new ConcurrentHashMap<>();
    private static LongSparseArray<JSONArray> sessionMessageCache;

    private static PriorityBlockingQueue<PreloadTask> preloadQueue;

    /**
     * Tracks one session's preload progress. The state moves through the prepared, fetching and
     * finished strings.
     */
    public static class PreloadTask {
        public static String statePrepared = "prepared";
        public static String stateFetching = "fetching";
        public static String stateFinished = "finished";

        public Akeychat.ChatSessionInfo sessionInfo;
        public int fetchCount;
        public long fetchedLastSeqNo = 0 ;
        public String state;
        public int attempts;

        /**
         * Shared by all tasks and guarded by the class lock. It starts at 100 and only decreases
         * through reducePriority.
         */
        private static volatile int priority = 100;

        public static synchronized int getCurrentPriority(){
            return priority;
        }

        public static synchronized void reducePriority(){
            priority-- ;
        }
    }
    private boolean messagesLoaded = false;
    /**
     * Keyed by uid. pullLostMessages removes an entry only after a complete pull.
     */
    private static Map<String, Boolean> pullLocks = new ConcurrentHashMap<>();
    private ArrayList<ChatMessage> oldTransFormMsgs = new ArrayList<>();
    private JSONObject transFormTable = null;

    private HashMap<String,HashMap<String,HashMap<String,String[]>>> nestedCacheMap = new HashMap<>();

    private HashMap<String,String[]> attachmentArrays = new HashMap<>();

    private static int counter = 0;
    /**
     * Holds the highest known seq no per uid; pullLostMessages reads it as the upper bound.
     */
    private static Map<String, Long> lastSeqNoMap = new HashMap<>();
    private static volatile HashMap<String, long[]> groupSyncVersions = new HashMap<>();

    /**
     * "unstable" routes the update to UnstableChatManager, and any other value updates this
     * manager's copy. The error broadcast is sent only for status "error".
     */
    private static void broadcastMessageUpdate(String param, ChatMessage karry, MessageCallback messageCallback) {
        if("unstable".equals(param)){
            UnstableChatManager.getIntance().updateUnStableIMMessage(karry);
        }else {
            MessageManager.getInstance().updateIMMessage(karry);
        }
        Context cx = AppContextProvider.get();
        // Without an app context, the last active time is not refreshed either.
        if(cx == null)
            return;
        if("error".equals(karry.getStatus())){
            Intent  intent = new Intent(ActionConstants.SEND_MESSAGE_ERROR_ACTION);
            intent.putExtra("immessage.sendmessage.key.message", karry);
            cx.sendBroadcast(intent);
        }
        UnstableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
    }

    /**
     * Mutates and returns the same object so that it is stored and sent as a new outgoing message.
     * The unique id is regenerated, and the time fields come from DateUtils.getRightTime.
     */
    private ChatMessage prepareSendMessage(ChatMessage param,
                                           String who, String chatType) {
        param.setId(null);//new msg always not has db id
        param.setDir("send_message");
        param.setWith(who);
        param.setFromHD(null);
        param.setChatType(chatType);
        param.setmSeqNO(0L);
        long curTime = DateUtils.getRightTime();
        param.setTime(DateUtils.getDate(curTime));
        // Stored as the millisecond value in string form.
        param.setTimestamp(curTime + StringHelper.getEmptyString());
        param.setFrom(UserManager.getInstance().getUserMe().getJID());
        param.setmAttention(StringHelper.getEmptyString());
        param.setUniqueId(StringUtils.genMessageUniqueId());
        return param;
    }

    private static void broadcastSendError(ChatMessage karry, MessageCallback messageCallback) {
        //update status and timestamp in db and notify target activity
        MessageManager.getInstance().updateSendStatusAndTimestamp(karry, karry.getStatus(), null, -1L);
        Context cx = AppContextProvider.get();
        if(cx == null) {
            Log.w("MessageManager", "cx is null");
            return;
        }
        if("error".equals(karry.getStatus())){
            Intent  intent = new Intent(ActionConstants.SEND_MESSAGE_ERROR_ACTION);
            intent.putExtra("immessage.sendmessage.key.message", karry);
            cx.sendBroadcast(intent);
        }
    }

    /**
     * Reads the tp, count, ts and with columns that topicToValues writes.
     */
    private static AKTopic cursorToTopic(Cursor cursor,int columnIndex){
        String topic = cursor.getString(cursor.getColumnIndex("tp"));
        int count = cursor.getInt(cursor.getColumnIndex("count"));
        long ts = cursor.getLong(cursor.getColumnIndex("ts"));
        String with = cursor.getString(cursor.getColumnIndex("with"));
        AKTopic newTopic = new AKTopic();
        newTopic.topic = topic;
        newTopic.count = count;
        newTopic.with = with ;
        newTopic.timestamp = ts;
        return newTopic ;
    }

    /**
     * The sign is emitted only after the save returns. If the save throws, nothing is emitted.
     */
    private void saveBroadcastAsync(BroadcastBaseMessage msg, ObservableEmitter emitter) throws Exception {
        saveBroadcastMessage(msg);
        emitter.onNext(msg.getSign());
        emitter.onComplete();
    }

    private static ChatMessageBuilder buildNeverBurnMessage() {
        ChatMessageBuilder builder = new ChatMessageBuilder();
        builder.setDestroy("never_burn");
        return builder;
    }

    private static void dismissDialog(AKeyDialog dialog, View v) {
        dialog.dismiss();
    }

    private SessionRequest createSessionRequest(String who, long start, long end) {
        AKSessionBean akSession = SessionManager.getInstance().getAKSession(who);
        // Uses the known session's id, and otherwise derives one from the peer name and the
        // account username.
        String sid = akSession != null ? akSession.getSessionId() : StringUtils.getSessionIdByName(who, AccountManager.getInstance().getUsername());
        return new SessionRequest(sid, start, end);
    }

    private static void dismissAlertDialog(AKeyDialog dialog, View v) {
        dialog.dismiss();
    }

    private ArrayList<String> queryUnreadUniqueIds(String who, String chatType) {
        ArrayList<String> uniqueIdList = new ArrayList<>();
        try {
            // Selects only unread never_burn messages that are not hidden. queryReceivedMessages
            // below excludes never_burn instead.
            String sql = "select unique_id from im_msg_his where with = ? and chatType=? and readStatus=? and status!=? and destroy=?";
            Cursor cursor = getDatabase().getReadableDatabase()
                    .rawQuery(sql,
                            new String[]{who, chatType, "unread", "hide", "never_burn"});
            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop
            // does not run.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String uniqueId = cursor.getString(cursor.getColumnIndex("unique_id"));
                Log.i("MessageManager", "list item:" + uniqueId);
                uniqueIdList.add(uniqueId);
                cursor.moveToNext();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return uniqueIdList;
    }

    /**
     * Peers in deleteList are removed from contacts before forwarding.
     */
    private void sendForwardAfterConfirm(AKeyDialog confirmDialog, List contacts, List deleteList, IBaseActivity activity, Object[] content, ForwardCallback callback, ArrayList messages, boolean isActivityFinish, boolean toSessoinDetail, View view) {
        confirmDialog.dismiss();
        contacts.removeAll(deleteList);
        newTransform(activity, contacts, content, callback, messages, isActivityFinish, false, toSessoinDetail, "");
    }

    /**
     * Returns null, not an empty list, when the query throws.
     */
    private List<ChatMessage> queryReceivedMessages(String who, String type) {
        List<ChatMessage> chatMessages = null;
        try{
             chatMessages = queryForList(getChatMessageRowMapper(),
                    "select *  from im_msg_his where with = ? and chatType=? and dir=? and status!=? and destroy !=?",
                    new String[]{who, type,
                            "recv_message",
                            "hide",
                            "never_burn"});
        }catch(Exception e){
            e.printStackTrace();
        }
        return chatMessages;
    }

    /**
     * Ascending by seq no.
     */
    private static int compareBySeqNo(ChatMessage m1, ChatMessage m2) {
        return (int) (m1.getmSeqNO() - m2.getmSeqNO());
    }

    private List<String> queryDistinctWiths() {
        return queryForList((cursor, i) -> getWithFromCursor(cursor, i),
                "SELECT DISTINCT with FROM im_msg_his;",null);
    }

    private Object forwardMessagesToPeers(List contacts, Object[] content, ArrayList messages, IBaseActivity activity, ForwardCallback callback, boolean isActivityFinish, boolean toSessionDetail, String forwardType, String targetType) throws Exception {
        AKCForwardCreator akcForwardCreator = this.getForwardCreator();
        ArrayList<ForwardContent> contents = new ArrayList<>();
        // Sorts the contacts in place by seq no, so every element must be a ChatMessage. Forwarded
        // messages keep their conversation order.
        Collections.sort(contacts, (m1, m2) -> compareBySeqNo((ChatMessage)m1, (ChatMessage)m2));
        if(contacts.size()>0){
            int size = contacts.size();
            for (int i = 0; i < size; i++) {
                ChatMessage message = (ChatMessage) contacts.get(i);
                ForwardContent forwardContent = new ForwardContent();
                forwardContent.setType(NewTransformData.AKCForwardContentType.AKCForwardContentType_Message);
                forwardContent.setOrigincontent(message);
                forwardContent.setForwardcontent(message);
                contents.add(forwardContent);
            }
        }else {
            ForwardContent forwardContent = new ForwardContent();
            // With no messages to forward, content[2] must be an Intent. An "a-m-k" parcelable
            // extra marks an import, and anything else is treated as an export.
            if((((Intent)content[2]).getParcelableExtra("a-m-k")!= null)){
                forwardContent.setType(NewTransformData.AKCForwardContentType.AKCForwardContentType_ImportFile);
            }else {
                forwardContent.setType(NewTransformData.AKCForwardContentType.AKCForwardContentType_ExportFile);
            }
            forwardContent.setOrigincontent(content);
            forwardContent.setForwardcontent(content);
            contents.add(forwardContent);
        }
        AKCForwardModel forwardModel=new AKCForwardModel();
        forwardModel.setContents(contents);
        int count = messages.size();
        String[] names = new String[count];
        String showNewname="";
        // Each peer in messages must be a User or a Group; any other type fails the Group cast.
        for (int i = 0; i < messages.size(); i++) {
            Object contact = messages.get(i);
            // only the first three peers are shown by name
            if(i<3){
                showNewname += showNewname.isEmpty()?"":"、";
                showNewname+=UserManager.getInstance().getUserSelectedNickName(contact);
            }
            if (contact instanceof User) {
                names[i] = ((User) contact).getName();
            } else {
                names[i] = ((Group) contact).getSimpleName();
            }
            Log.i("dbgforward", "name is " + names[i]);
        }
        if(count>3){
            showNewname+="等"+count+"人";
        }
        // The localized tip wraps the names only when there is at least one peer. With no peers
        // the tip stays empty.
        if(!showNewname.isEmpty()) {
            showNewname=activity.getActivity().getString(StringRes.new_transform_7,showNewname);
        }
        Log.i("dbgtips","tips is "+showNewname);
        HashMap<String,String> extra = new HashMap<>();
        extra.put("s1",contents.size()+"");
        extra.put("s2",count+"");
        AkeyChatUtils.logNormalAppAction(false,"", AppAction.APP_ACTION_50, JSON.toJSONString(names),contents.size(),extra);
        forwardModel.setPeers(names);
        akcForwardCreator.setModel(forwardModel);
        akcForwardCreator.didSelect(names,  activity.getActivity(), callback,showNewname, isActivityFinish, toSessionDetail, forwardType);
        // targetType is returned unchanged; the forwarding itself is done by didSelect.
        return targetType;
    }

    private ContentValues broadcastToContentValues(BroadcastBaseMessage msg) {
        ContentValues values = new ContentValues();
        values.put("msg_content_type", msg.getContentType());
        values.put("timestamp", Long.valueOf(msg.getTimestamp()));
        values.put("destroy", msg.getDestroy());
        values.put("broadcast_attach", msg.attachToJson().toJSONString());
        values.put("targets", msg.targetsToJsonArray().toJSONString());
        return values;
    }

    private static void logPreloadError(Throwable throwable) throws Exception {
        if(throwable != null) {
            Log.w("MessageManager", "preload session message encounter exception:" + throwable.getMessage());
            throwable.printStackTrace();
        }
    }

    private DatabaseHelper.RowMapper<ChatHisBean> chatHisRowMapper() {
        return (cursor, i) -> {
            return assembleChatHisBean(cursor, i);
        };
    }

    /**
     * Pulls the gap between the session's fetched last seq no and seqNO from the server in pages.
     * startSeq and temStartSeq are one-element arrays so the caller sees how far the pull got, and
     * every pulled message is appended to saves.
     */
    private static void pullLostMessages(String uid, long[] startSeq, AKSessionBean aKSessionBean, String chatType, String with, long[] temStartSeq, List saves, Long seqNO) throws Exception {
        Long curMax = lastSeqNoMap.get(uid);
        long limit = 200;
        // The page size is fixed once, before the loop, at no more than 200. For example, curMax
        // 1050 and startSeq 1000 give a limit of 50.
        limit = Math.min(curMax - startSeq[0], limit);

        while(true) {
            long newSeq = aKSessionBean.getFetchedLastSeqNo();

            // Stops when there is no gap. For example, seqNO 11 with fetched last 10 gives 0, so
            // nothing is pulled; seqNO 12 with fetched last 10 gives 1 missing message.
            if (seqNO - newSeq - 1 < 1) {
                Log.i("MessageManager", "pullChatMessageIfNecessary last currentSeqNO " + seqNO + "  newLastSeq  " + newSeq );
                break;
            }

            Log.i("MessageManager", "start pull lost msg");
            List<ChatMessage> messages = null;

            //need to switch session type
            if("single".equals(chatType) || "channel".equals(chatType))
                messages =  pullSingleMessages(with ,startSeq[0],limit,chatType);
            else if("bot".equals(chatType))
                messages =  pullSingleMessages(with ,startSeq[0],limit,chatType);
            else if("group".equals(chatType))
                messages =  pullGroupMessages(with,startSeq[0],limit);

            // A null result returns at once, leaving the uid in pullLocks and the fetched seq no
            // unchanged.
            if(messages==null){
                Log.i("MessageManager", "the pulled message from server is null");
                return;
            }
            if(messages.size() > 0) {
                // The next page starts one past the last pulled seq no. For example, a page ending
                // at 1199 makes the next request start at 1200.
                temStartSeq[0] = messages.get(messages.size() - 1).getmSeqNO();
                startSeq[0] = temStartSeq[0] + 1;
                saves.addAll(messages);
            }
            else {
                // An empty page waits one second and retries from the same start, since
                // temStartSeq has not moved.
                Log.w("MessageManager", "should not be empty");
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Keeps pulling until the last pulled seq no reaches curMax - 1. For example, with
            // curMax 1300, a page ending at 1299 ends the loop.
            if (temStartSeq[0] < curMax - 1)
                continue;

            // The lock is released only on this path. The fetched last seq no never drops below
            // curMax, even if the last page ended earlier.
            pullLocks.remove(uid);
            aKSessionBean.setFetchedLastSeqNo(Math.max(temStartSeq[0], curMax));
            SessionManager.getInstance()
                    .updateSessionFetchedInfoAsync(aKSessionBean.getFetchedFirstSeqNo(),aKSessionBean.getFetchedLastSeqNo(),uid);
            break;
        }
    }

    /**
     * Uses the shared helper when none is set, checking the current user first. The fallback is
     * fetched on every call and not stored.
     */
    private DatabaseHelper getDatabase() {
        DatabaseHelper helper = dbHelper;
        if (helper == null) {
            UserManager.getInstance().checkUserMe();
            helper = DatabaseHelper.getDataBaseHelper();
        }
        return helper;
    }

    private ChatMessage mapRowForList(Cursor cursor, int i) {
        return assembleChatMessage(cursor);
    }

    private void loadAllMessagesAsync(String chatType, String with, ObservableEmitter emitter) throws Exception {
        Log.i("MessageManager", "check thread-load-msg-in-db:" + Thread.currentThread().getName());
        List<ChatMessage> msgs = queryAllMessageList(chatType,with);
        emitter.onNext(msgs);
        emitter.onComplete();
    }

    /**
     * The order of puts matters. The "attachment" value written for articles or mimo_text is
     * overwritten further down whenever the message has an Attachment.
     */
    private ContentValues chatMessageToValues(ChatMessage msg) {
        ContentValues values = new ContentValues();
        /* uniqueID */
        values.put("unique_id", msg.getUniqueId());

        values.put("status", msg.getStatus());
        values.put("readStatus", msg.getReadStatus());
        String type = msg.getType();
        if("sip_call".equals(type) || "voip_call".equals(type))
            values.put("content", msg.getCallLog().dumps());
        else if("articles".equals(type)){
            values.put("content", msg.articleTitleAndAbstract());
            values.put("attachment", msg.getContent());//store article content to attachment
        }
        else if("mimo_text".equals(type)) {
            values.put("content", msg.getContent());
            values.put("attachment", msg.getMimoMessageBody());
        }
        else if("notification".equals(type)){
            values.put("content", msg.getContent());
        }
        else
            values.put("content", msg.getContent());
        values.put("with", msg.getWith());

        values.put("src", msg.getFrom());
        values.put("src_hd", msg.getFromHD());
        values.put("type", msg.getType());

        values.put("dir", msg.getDir());

        values.put("chatType", msg.getChatType());

        values.put("security", msg.getSecurityOptions());
        values.put("destroy", msg.getDestroy());
        /* attention */
        values.put("attention_msg", msg.getmAttention());

        // This runs after the type-specific puts and wins over them.
        if(msg.getAttachment()!=null){
            values.put("attachment", msg.getAttachment().dumps(true));
        }

        /* message's reply info */
        values.put("replyInfo" ,msg.getReplyInfo());

        /* message atInfos */
        if (msg.getmBeAtJidsList() != null)
            values.put("at_msg",msg.getmBeAtJidsList().toString());
        /* time */
        values.put("timestamp", msg.getTimestamp());

        values.put("enc_ver", Long.valueOf(msg.getEncryptVer()));

        com.google.protobuf.b_2 e2eHead = msg.getE2EHead();
        // The e2e head is stored only for image, video, audio and file messages.
        boolean isFile = "image".equals(type) | "video".equals(type) |
                "audio".equals(type);
        isFile |= "file".equals(type);
        if(e2eHead != null && isFile) {
            values.put("e2e_head", e2eHead.toByteArray());
        }
        values.put("seq_no", Long.valueOf(msg.getmSeqNO()));

        //mimo talk info
        values.put("mimo_type", msg.getMimoTalkChatType());
        values.put("mimo_address", msg.getMimoTalkAddress());

        //storage info
        values.put("storage", msg.getMsgStorage());
        //for bot info
        values.put("bot_type", msg.getBot_type());
        values.put("bot_msg", msg.getBot_original_msg());
        return values;
    }

    private List parseStanzaMessages(Stanza groupHistoryResponse) throws Exception {
        List<ChatMessage> results = parseGroupAttentionResponse(groupHistoryResponse);
        return results;
    }

    /**
     * Returns null for a missing topic or an empty topic string, so nothing is written.
     */
    private ContentValues topicToValues(AKTopic topic){
        if(topic == null || TextUtils.isEmpty(topic.topic))
            return null;
        ContentValues values = new ContentValues();
        values.put("tp" , topic.topic);
        values.put("with" , topic.with);
        values.put("count" , Integer.valueOf(topic.count));
        values.put("ts" , Long.valueOf(topic.timestamp));
        return values;
    }

    private ChatMessage mapRowForObject(Cursor cursor, int i) {
        return assembleChatMessage(cursor);
    }

    private String topicToKey(AKTopic tp){
        if(tp == null)
            return null;
        return md5TopicKey(tp.topic , tp.with);
    }

    private ChatMessage mapRowForCursor(Cursor cursor, int rowNum) {
        return assembleChatMessage(cursor);
    }

    /**
     * The key is the MD5 of the topic followed directly by with. It is null if either part is
     * empty.
     */
    private String md5TopicKey(String topic , String with){
        if(TextUtils.isEmpty(topic) || TextUtils.isEmpty(with))
            return null;
        else{
            return Md5Util.MD5Encode(topic + with);
        }
    }

    private void loadGroupMessagesAsync(String chatType, int currentSeqNO, int msgCount, String with, String joinHD, JSONArray timestamp, ObservableEmitter emitter) throws Exception {
        Log.i("MessageManager", "check thread-load-msg-in-db:" + Thread.currentThread().getName());
        List<ChatMessage> message = queryGroupMessageList(chatType, currentSeqNO ,msgCount, with, joinHD, timestamp);
        emitter.onNext(message);
        emitter.onComplete();
    }

    /**
     * Throws AKStrException when the stanza is not a SessionRequest, or when the result code is
     * non-zero, using the server description as the message.
     */
    private List<ChatMessage> parseGroupAttentionResponse(Stanza base) {

        ArrayList<ChatMessage> msgList = new ArrayList<>();
        if (!(base instanceof SessionRequest)) {
            throw new AKStrException("other exception");
        }
        Akeychat.GroupAttentionMessageGetResponse response = ((SessionRequest) base).getmResponse();

        Akeychat.OpBaseResult result = response.getResult();

        if (result.getReturnCode() != 0) {
            throw new AKStrException(result.getDescription());
        } else {
            List<Akeychat.IMMessage> uplist = response.getMsgsList();
            for (int j = 0; j < uplist.size(); j++) {
                Akeychat.IMMessage imMessage = uplist.get(j);
                String content = imMessage.getContent();
                // Content is trimmed before packet parsing. Messages that fail to parse (null) are
                // dropped from the list.
                content = content.trim();

                ChatMessage chatMessage = MessageManager.parseGroupChatMessage(MessageManager.parsePacket(content), false);
                if (chatMessage != null) {
                    //檢查附件的filepath屬性，如果不存在，則從數據庫中讀取
                    if (chatMessage.getAttachment() != null && !FileUtil.checkPathValid(chatMessage.getAttachment().getOriginUri())) {
                        ChatMessage oldChatMessage = getOneMessageByUniqueId(chatMessage.getUniqueId());
                        if (oldChatMessage != null && oldChatMessage.getAttachment() != null)
                            chatMessage.setAttachment(oldChatMessage.getAttachment());
                    }
                    msgList.add(chatMessage);
                }
            }
        }
        return msgList;
    }

    /**
     * Looks up one message by seq no within a conversation. When no row matches, the stream
     * completes without emitting.
     */
    private void loadMessageBySeqNo(long newN, String newJid, ObservableEmitter emitter) throws Exception {
        StringBuilder selecttion = new StringBuilder();
        selecttion.append("SELECT *  FROM ")
                .append("im_msg_his")
                .append(" WHERE seq_no =?")
                .append(" AND with =?");

        ChatMessage message = queryForObject(getChatMessageRowMapper(),selecttion.toString(),new String[]{"" + newN, newJid});
        if(message != null){
            emitter.onNext(message);
        }
        emitter.onComplete();
    }

    /**
     * The message must have an attachment. The source uri is checked first, then the same file
     * name under the user file directory.
     */
    private void resolveAttachmentStatus(ChatMessage msg) {
        if (FileUtil.checkPathValid(msg.getAttachment().getSrcUri())) {
            msg.getAttachment().setFileStatus("download");
        } else {
            String filePath = FileUtil.getUserFilePath() + msg.getAttachment().getFilename() ;
            if(FileUtil.checkPathValid(filePath)){
                msg.getAttachment().setFileStatus("download");
                //the file exists under the user's file path, so use that path as the source uri
                msg.getAttachment().setSrcUri(filePath);
            }else {
                msg.getAttachment().setFileStatus("undownload");
            }
        }
    }

    private void loadSingleMessagesAsync(String who, int beginPos, int count, String chatType, ObservableEmitter emitter) throws Exception {
        List<ChatMessage> results = querySingleMessageList(who, beginPos , count, chatType);
        emitter.onNext(results);
        emitter.onComplete();
    }

    /**
     * Acts only on reply messages. The referenced type is taken from msgType, then from the stored
     * message with uniqueID, and finally defaults to "file".
     */
    private static void attachReplyReference(ChatMessage chatKarry, Attachment attach, String uniqueID, String msgSrc, String body, String msgType, String msgHead) {
        if(ChatMessage.isRefMessage(uniqueID,msgSrc,body)) {
            Log.i("MessageManager", "recv reply-message and package local message.");
            if(TextUtils.isEmpty(msgType)){
                //find local
                IMMessage attachedMsg = MessageManager.getInstance().getOneMessageByUniqueId(uniqueID);
                if(attachedMsg != null){
                    msgType = attachedMsg.getType();
                    Log.i("MessageManager", "find local replyMsg, and its type is " + msgType);
                }
            }
            if(TextUtils.isEmpty(msgType)){
                Log.i("MessageManager", "not find local replyMsg, default type is file");
                msgType = "file";
            }
            attach.setRefUid(uniqueID);
            attach.setRefSrc(msgSrc);
            attach.setRefMsgType(msgType);
            // msgHead is a hex string and is stored as bytes.
            if(!TextUtils.isEmpty(msgHead))
                attach.setRefMsgHead(StringHelper.hexString2Bytes(msgHead));
            // A body that parses as an Attachment is stored re-dumped, and otherwise it is stored
            // as given.
            Attachment refAttach = Attachment.loads(body);
            if(refAttach != null)
                attach.setRefBody(refAttach.dumps(true));
            else
                attach.setRefBody(body);
            chatKarry.setAttachment(attach);
        }
    }

    private static void emitThirdAppInfo(ThirdAppInfo thirdAppInfo, ObservableEmitter emitter) throws Exception {
        emitter.onNext(thirdAppInfo);
        emitter.onComplete();
    }
}
