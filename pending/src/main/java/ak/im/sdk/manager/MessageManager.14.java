package ak.im.sdk.manager;

import ak.db.DatabaseHelper;
import ak.im.module.AKStrException;
import ak.im.module.AKTopic;
import ak.im.module.AttachFileManageInfo;
import ak.im.module.Attachment;
import ak.im.module.BroadcastBaseMessage;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.module.IQException;
import ak.im.module.ThirdAppInfo;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.view.AKLinkTextView;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.worker.HandlerDispatcher;
import ak.worker.SendGroupTextMsgHandler;
import ak.worker.SendTextMsgHandler;

import adapter.ChatAdapter;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import com.asim.protobuf.Akeychat;

import events.MessageRefreshEvent;
import events.ReadMessageEvent;
import events.UnstableChatRefreshEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import iq.DirectoryModifyIQ;
import iq.DirectoryQueryIQ;
import iq.GroupAttentionQueryIQ;
import iq.MessageDirectoryQueryIQ;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import observer.SimpleObserver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;

import app.chat.handler.DbTask;

@SuppressWarnings("unchecked")
public class MessageManager {
    private static final String TAG = "MessageManager";
    private Context context;
    private DatabaseHelper dbHelper = null;
    private HandlerDispatcher dbWorker;
    private boolean initialized;

    private static int counter = 0;

    private List<ChatHisBean> chatHisBeans = null;
    ConcurrentHashMap<String,CopyOnWriteArrayList<ChatMessage>> pendingMessagesByWith = new ConcurrentHashMap<String, CopyOnWriteArrayList<ChatMessage>>();
    private boolean messagesLoaded = false;
    private HashMap<String, List<String>> stringListMap;
    private ConcurrentHashMap<String,ThirdAppInfo> thirdAppInfos;
    private ConcurrentMap<String,AKTopic> topicMap;
    private List<ChatMessage> cachedMessages;
    /**
     * Written only after a main-thread check in putMsgTimestampData.
     */
    private transient HashMap<String, HashMap<String, Long>> msgTimestampData;
    @SuppressLint("CheckResult")
    public void handleTopicInText(String text,String with,String chatType){
        if(TextUtils.isEmpty(text)){
            return;
        }
        // Because && binds tighter than ||, channel and bot chats are always skipped, but single
        // chats are skipped only when the peer is the assistant; group and any other chat type go
        // on to topic handling.
        if("channel".equals(chatType) || "bot".equals(chatType) || "single".equals(chatType) && AkeyChatUtils.isAKeyAssistant(with))
            return;
        String topicStr = AKTopic.findTopic(text);
        if(topicStr!=null){
            AKTopic tTopic = getTopic(topicStr,with);
            // The first mention of a topic in this chat creates it with count 1 and caches it.
            // Later mentions bump the cached object in place, so the save below writes the running
            // total.
            if(tTopic == null) {

                tTopic = new AKTopic();
                tTopic.topic = topicStr;
                tTopic.count = 1;
                tTopic.with = with;
                cacheTopic(tTopic);
            } else {
                tTopic.count += 1;
            }
            tTopic.timestamp = System.currentTimeMillis();
            AKTopic finalTTopic = tTopic;
            // A zero-delay timer on the io scheduler moves the database write off the calling
            // thread; the emitted value is always 0.
            Observable.timer(0,TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(aLong -> saveOrUpdateTopic(finalTTopic,aLong));
        }
    }

    /**
     * Single-like chat types get a handler whose callback broadcasts updates, and "group" gets one
     * whose callback broadcasts send errors. Any other type returns null, so callers must check.
     */
    public DbTask handleTxtMsgBeforeSend(ChatMessage msg, boolean isGroup) {
        String chatType = msg.getChatType();
        if(ChatMessage.isGeneralizedSingleMessage(chatType)) {
            return new SendTextMsgHandler(msg, isGroup,(message, callBack) -> broadcastMessageUpdate(chatType,message,callBack));
        }else if("group".equals(chatType)) {
            SendGroupTextMsgHandler task = new SendGroupTextMsgHandler(msg, isGroup,(message, callBack) -> broadcastSendError(message,callBack),msg.getWith());
            return task;
        }
        return null;
    }
    /**
     * Hides every message at or before time by overwriting status, content and attachment with
     * "hide". Returns -1 without touching the table when time is null or shorter than 5
     * characters; otherwise it returns the updated row count.
     */
    public int hideAllCipherMessages(String time) {
        ContentValues cv = new ContentValues();
        cv.put("status","hide");
        cv.put("content","hide");
        cv.put("attachment","hide");
        int result = -1;
        if(time!=null&&time.length()>=5)
            result =  update("im_msg_his", cv, "timestamp <=?", new String[]{time});
        else
            Log.i(TAG,"hide all cipher messages time less than 5");
        return result;
    }
    /**
     * Both jids are wrapped in %, so this is a substring match: with "a@x", a stored "ba@x" also
     * matches. Only rows strictly older than time are hidden.
     */
    public int hideAllMessageByMucRoom(String from, String with, String time) {
        ContentValues cv = new ContentValues();
        cv.put("status","hide");
        cv.put("content","hide");
        cv.put("attachment","hide");
        String w = "%"+with+"%";
        String f = "%"+from+"%";
        int result =  update("im_msg_his", cv, "with like ? and src like ? and timestamp<?", new String[]{w,f,time});
        return result;
    }
    /**
     * Only status is set here; content and attachment are kept, unlike the unique-id variants.
     * Returns 0 for an empty jid or on any exception.
     */
    public int hideAllMessagesByGroup(String groupJid) {
        if(StringUtils.empty(groupJid))
            return 0;
        try {
            ContentValues cv = new ContentValues();
            cv.put("status","hide");
            int result = update("im_msg_his", cv,
                    "with=? and chatType=?", new String[]{groupJid,"group"});
            Log.i(groupJid,"hide group message by group name:"+groupJid+",ret:"+result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Only memberJid is checked for emptiness; groupJid goes into the where clause as given.
     */
    public int hideAllMessagesByGroupAndMember(String groupJid, String memberJid) {
        if(StringUtils.empty(memberJid))
            return 0;
        ContentValues cv = new ContentValues();
        cv.put("status","hide");
        int result = update("im_msg_his", cv,
                "with=? and src=? and chatType=?", new String[]{groupJid,memberJid,"group"});
        Log.i(groupJid,"hide group message by group name:"+groupJid+",jid:"+memberJid+",ret:"+result);
        return result;
    }

    /**
     * Returns silently for a null message or an empty unique id. The session is updated only after
     * the row is hidden.
     */
    public void hideBurMessageById(ChatMessage chatMessage) {
        if(chatMessage == null)
            return;
        String uniqueId = chatMessage.getUniqueId();
        if(StringUtils.empty(uniqueId))
            return;
        ContentValues cv = new ContentValues();
        cv.put("status","hide");
        cv.put("content","hide");
        cv.put("attachment","hide");
        update("im_msg_his", cv, "unique_id=?", new String[]{""+uniqueId});
        SessionManager.getInstance().changeSessionWhenDelete(chatMessage.getWith(), chatMessage.getUniqueId());
    }

    public void hideGroupMsgAfterRefreshGroup(HashMap<String,ArrayList<String>> removedGroupMembers){
        getDatabase().hideMessage(removedGroupMembers);
    }

    public void hideMessageByUniqueId(String uniqueId) {
        if(StringUtils.empty(uniqueId)){
            Log.d(TAG,"Because of id is empty ,hide message fial");
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put("status","hide");
        cv.put("content","hide");
        cv.put("attachment","hide");
        int count = update("im_msg_his", cv, "unique_id=?", new String[]{""+uniqueId});
        Log.d(TAG,"update message result:"+count);
    }
    /**
     * initialized is set before the friends-map check, so isInit() can be true even though no
     * worker was created and no topics were loaded. A later call made once the map exists finishes
     * that setup. The worker is created at most once, and topics are loaded at most once per
     * instance.
     */
    public void init(Context ctx, DatabaseHelper dbHelper) {
        this.context = ctx;
        this.dbHelper = dbHelper;
        initialized = true;
        if(UserManager.getInstance().getmFriendsMap() == null){
            Log.w(TAG,"do not initialize worker");
            return;
        }
        if (dbWorker == null) {
            dbWorker = new HandlerDispatcher();
            dbWorker.initilize("MessageManager dbWork");
        }
        if(!messagesLoaded){
            loadTopics();
            messagesLoaded = true;
        }
    }

    public void initTempSessionData(){
        Log.i(TAG,"start init chat session data");
        chatHisBeans = getRecentContactsWithLastMsg();
        Log.i(TAG,"end init chat session data,is null:"+(chatHisBeans==null));
    }
    /**
     * Returns -1 when there is no database helper.
     */
    public long insert(String tableName,  ContentValues values) {
        if(getDatabase() == null){
            Log.w(TAG,"db helper is null,insert failed");
            return -1;
        }
        return getDatabase().insert(tableName, values);
    }
    /**
     * A missing row counts as deleted, just like a row whose status is "hide".
     */
    public boolean isChatMessageDeleted(String msgId) {
        IMMessage mMessage = getOneMessageByUniqueId(msgId);
        if(mMessage==null)
            return true;
        return "hide".equals(mMessage.getStatus());
    }
    public boolean isInit() {
        return initialized&&(dbHelper!=null);
    }

    /**
     * Rows with an empty topic name are skipped. topicMap is created here only when a named row
     * exists, sized at twice the list size; 10 rows give 20.
     */
    public void loadTopics(){
        List<AKTopic> topicList = null;
        try {
            String sql = "SELECT * FROM topics";
            topicList = queryForList((cursor, i) -> topicFromCursor(cursor, i),sql,null);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(topicList == null)
            return;
        for(AKTopic topic:topicList){
            if(TextUtils.isEmpty(topic.topic))
                continue;
            if(topicMap == null){
                topicMap = new ConcurrentHashMap<>(topicList.size() << 1);
            }
            cacheTopic(topic);
        }
    }

    /**
     * 将分类修改发送到服务器
     */
    public boolean modifyClassifyFromServer(long newGroupLev,String groupId) {
        XMPPConnection mConnectionManager = XMPPConnectionManager.Companion.getInstance().getConnection();
        if(mConnectionManager == null){
            Log.w(TAG,"connection is null when modify classify");
            return false;
        }
        DirectoryModifyIQ request = new DirectoryModifyIQ(groupId,newGroupLev);
        // The collector is registered before sending, so a reply that arrives at once is still
        // caught.
        StanzaCollector collector = mConnectionManager.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
        try {
            mConnectionManager.sendStanza(request);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
            throw new IQException(IQException.OFFLINE);
        }
        Stanza result = null;
        try {
            // If no reply comes within the default timeout, result is null and the method returns
            // false. A non-zero return code throws AKStrException carrying the server's
            // description.
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new IQException(IQException.TIMEOUT);
        }
        if(result instanceof DirectoryModifyIQ){
            DirectoryModifyIQ response = (DirectoryModifyIQ)result;
            Akeychat.MiyunDirectoryModifyResponse innerResult = response.getResponse();
            if(innerResult.getResult().getReturnCode()!=0){
                throw new AKStrException(innerResult.getResult().getDescription());
            }else {
                return true;
            }
        }
        return false;
    }
    /**
     * Nothing runs until subscription, and each subscription calls saveBroadcastAsync again.
     */
    public Observable<String> newSaveBroadcastMessageWithRx(final BroadcastBaseMessage msg) {
        return Observable.create(obs -> saveBroadcastAsync(msg,obs));
    }

    public void newTransform(ActivitySupport activitySupport, List<ChatMessage> data, Object[] absDataArr, ChatAdapter adapter, ArrayList<Object> uniqueIdList, boolean isLoadMoreMsg) {
        newTransform(activitySupport.getIBaseActivity(),data,absDataArr,adapter,uniqueIdList,isLoadMoreMsg,true,false,"");
    }

    /**
     * ASYNC mode makes EventBus run this on a background thread, so the database writes here stay
     * off the main thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(ReadMessageEvent event) {
        IMMessage message = event.message;
        if(message==null) {
            Log.w(TAG, "null msg");
            return;
        }
        message.setReadStatus("read");
        // Screenshot and tips messages are marked read but never queue a receipt.
        boolean readReceipt = !"screenshot".equals(message.getType()) && !"tips".equals(message.getType());
            // Unstable chats persist through UnstableChatManager and post a refresh keyed on the
            // sender. All other chats update the message table by unique id.
            if("unstable".equals(message.getChatType())){
                UnstableChatManager.getIntance().updateReadStatusByUniqueID(message.getUniqueId(),"read");
                EventBus.getDefault().post(new UnstableChatRefreshEvent(message.getFrom()));
            }else {
                updateReadStatusByUniqueId(message.getUniqueId(),"read");
            }
        boolean isApprovalNotice = TextUtils.equals(message.getChatType(), "approval_notice");
        // A receipt is queued if any one of these holds: the peer is the assistant, the privacy
        // switch is on, or the message is an approval notice.
        boolean shouldSendReceipt = AkeyChatUtils.isAKeyAssistant(message.getWith()) || AccountManager.getInstance().getPrivacyRecvAndReadSwitch() || isApprovalNotice;
        if(shouldSendReceipt && readReceipt) {
                // Receipts are queued per peer jid. The list is created on first use and put back
                // each time. The cast requires the event to carry a ChatMessage.
                CopyOnWriteArrayList<ChatMessage> messages = pendingMessagesByWith.get(message.getWith());
                if(messages==null){
                    messages = new CopyOnWriteArrayList<>();
                }
                messages.add((ChatMessage) message);
                pendingMessagesByWith.put(message.getWith(),messages);
                scheduleDelayedCheck();
        }
    }
    /**
     * Builds an already-read plain tips message in memory only. Its id is "-1", its unique id is
     * newly generated, and its timestamp is the millisecond value as a string.
     */
    public ChatMessage onlyGenerateOneTipsMessage(String from,String with,String chatType,long time,String content){
        String timeStr = DateUtils.getDate(time);
        ChatMessage result = new ChatMessage();
        result.setUniqueId(StringUtils.genMessageUniqueId());
        result.setDestroy("never_burn");
        result.setDir("recv_message");
        result.setFrom(from);
        result.setWith(with);
        result.setTime(timeStr);
        result.setTimestamp(Long.toString(time));
        result.setContent(content);
        result.setStatus("success");
        result.setReadStatus("read");
        result.setSecurity("plain");
        result.setType("tips");
        result.setChatType(chatType);
        result.setId("-1");
        return result;
    }

    /**
     * File links are not parsed. A null observable means there is nothing to parse. Parsing runs
     * on io and the refresh is posted on the main thread.
     */
    public void parseArticleMsg(ChatMessage mMessage) {
        String content = mMessage.getContent();
        // 当是文件消息时，不进行rx解析
        if(AKLinkTextView.isFileLink(content)){
            Log.w(TAG,"is file do not parse it");
            return;
        }
        Observable<ChatMessage> test = getArticleParseProcess(mMessage, content);
        if(test==null)
            return;
        test.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new SimpleObserver<ChatMessage>() {
                    @Override
                    public void onNext(ChatMessage chatMessage) {
                        if(chatMessage ==null)//do not refresh
                        {
                            Log.w(TAG,"do not need refresh msg");
                            return;
                        }
                        EventBusHelper.sendEvent(new MessageRefreshEvent(chatMessage,false,false));
                    }
                });
    }


    /**
     * Must be called on the main thread. The map is a plain HashMap created lazily, and a new
     * entry replaces any earlier one for the same jid.
     */
    public void putMsgTimestampData(String withJID, HashMap<String, Long> timestampData){
        AkeyChatUtils.checkMainThread();
        if(msgTimestampData==null)
            msgTimestampData = new HashMap<>();
        msgTimestampData.put(withJID,timestampData);
    }

    /**
     * Returns null when there is no connection, the send fails, no reply arrives, the reply
     * carries an error, or the return code is non-zero.
     */
    public AttachFileManageInfo queryAKCloudMessageFromServer(long startTime, long endTime, int pageSize, String keyword, Akeychat.ResultSortType sortType){
        long start = System.currentTimeMillis();
        XMPPConnection mConnectionManager = XMPPConnectionManager.Companion.getInstance().getConnection();
        if(mConnectionManager == null){
            Log.w(TAG,"connection is null, query-msgManagement failed");
            return null;
        }
        MessageDirectoryQueryIQ request = new MessageDirectoryQueryIQ(startTime,endTime, pageSize,keyword,sortType);
        StanzaCollector collector = mConnectionManager.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
        MessageDirectoryQueryIQ response = null;
        try {
            mConnectionManager.sendStanza(request);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG,"encounter excp(fail) when query-msgManagement to server.");
            return null;
        }
        try {
            response = (MessageDirectoryQueryIQ) collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            collector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG,"encounter excp(fail) when parse query-msgManagement result.");
            return null;
        }
        if(response == null){
            Log.w(TAG,"encounter excp (no resp) when send query-msgManagement info.");
            return null;
        }
        if(response.getError()!=null){
            Log.w(TAG,"encounter excp (err code) when send query-msgManagement info."+response.getError().toString());
            return null;
        }

        Akeychat.MiyunMessageDirectoryQueryResponse result = response.getResponse();
        if(result!=null && result.getResult().getReturnCode() == 0){
            long time1 = System.currentTimeMillis();
            Log.w(TAG,"query attach file time:"+(time1 - start));
            // totalCount is the server's count. The list can be shorter, because empty entries and
            // entries that do not parse into a chat message are dropped.
            long totalCount = result.getTotalCount();
            List<String> messageList = result.getMsgContentList();
            Log.i(TAG,"query-msgManagement successful."+ "total count:" + totalCount + ",list size:" + messageList.size());
            List<ChatMessage> chatMessageList = new ArrayList<>();
            for(String content:messageList){
                if(TextUtils.isEmpty(content))
                    continue;
                Message rootElement = parsePacket(content);
                long start2 = System.currentTimeMillis();
                ChatMessage msg = parseChatMessage(rootElement);
                long time2 = System.currentTimeMillis();
                Log.w(TAG,"parseMsg time:"+(time2 - start2));
                if(msg == null) {
                    Log.w(TAG, "parse msgContent,chat message is null.");
                    continue;
                }
                // A file still marked undownload is looked for in the user file directory by its
                // file name. If it is found there, it is marked downloaded and its source points
                // at that path. Other attachments get their status recomputed from whether srcUri
                // exists.
                if("file".equals(msg.getType()) && "undownload".equals(msg.getAttachment().getFileStatus())){
                    //需要检查出文件的状态
                    String filePath = FileUtil.getUserFilePath()+msg.getAttachment().getFilename();
                    if(FileUtil.checkPathValid(filePath)){
                        msg.getAttachment().setFileStatus("download");
                        msg.getAttachment().setSrcUri(filePath);
                    }
                }else {
                    Attachment att = msg.getAttachment();
                    if(att!=null) {
                        msg.getAttachment().setFileStatus(FileUtil.checkPathValid(att.getSrcUri())?"download":"undownload");
                    }
                }
                chatMessageList.add(msg);
            }
            long time2 = System.currentTimeMillis();
            Log.w(TAG,"parse attach file time:"+(time2 - time1));
            AttachFileManageInfo amfInfo = new AttachFileManageInfo();
            amfInfo.setTotalCount(totalCount);
            amfInfo.setmChatMsgs(chatMessageList);
            return amfInfo;
        }else{
            Log.w(TAG,"query-msgManagement failed");
            return null;
        }
    }

    /**
     * query all messages of session
     */
    @SuppressWarnings("ConstantConditions")
    public synchronized List<ChatMessage> queryAllMessageList(String with, String chatType) {
        StringBuilder sqlBuilder = new StringBuilder();
        List<ChatMessage> list = null;
        try {
            if(StringUtils.empty(with))
                return null;
            sqlBuilder.append("SELECT * FROM im_msg_his WHERE with=? ");
            sqlBuilder.append(" AND type=? ");
            Log.i(TAG,"query message sql:"+sqlBuilder.toString());
            long start = System.currentTimeMillis();
            // The type column is compared with chatType; String.valueOf turns a null chatType into
            // the literal "null".
            list = queryForList((cursor, i) -> mapRowForList(cursor,i),sqlBuilder.toString(), new String[]{with, String.valueOf(chatType)});
            long end = System.currentTimeMillis();
            if(list!=null) {
                StringBuilder tempStr = new StringBuilder();
                for (ChatMessage message : list) {
                    tempStr.append(message.getmSeqNO()).append(".");
                }
                Log.w(TAG,"query time diff:" + (end - start) + ",count:" + list.size() + ",seq:" + tempStr.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, "query message list excp");
            e.printStackTrace();
        }
        return list;
    }

    public Observable<List<ChatMessage>> queryAllMessageListWithRx(String with, String chatType){
        return Observable.create( emitter -> {
            loadAllMessagesAsync(with, chatType, emitter);
        });
    }
    /**
     * 从服务器查询分类目录
     */
    public List<Akeychat.MiyunDirectory> queryClassifyFromServer(){
        XMPPConnection mConnectionManager = XMPPConnectionManager.Companion.getInstance().getConnection();
        if(mConnectionManager == null){
            Log.w(TAG,"connection is null");
            return null;
        }
        DirectoryQueryIQ request = new DirectoryQueryIQ("");
        StanzaCollector collector = mConnectionManager.createStanzaCollector(new StanzaIdFilter(request.getStanzaId()));
        Stanza result = null;
        try {
            mConnectionManager.sendStanza(request);
            result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if(result instanceof DirectoryQueryIQ){
                DirectoryQueryIQ response = (DirectoryQueryIQ)result;
                List<Akeychat.MiyunDirectory> directories = response.getResponse().getMiyunDirectoryList();
                return directories;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * query the message count of different sessions
     */
    public HashMap<String, String> queryCountForSession(String sql, String[] selectionArgs){
        Cursor cursor = null;
        HashMap<String, String> result = null;
        DatabaseHelper dbHelper = getDatabase();
        if(dbHelper == null){
            Log.w(TAG,"query count for session failed for null db helper,sql:"+sql+",args:"+selectionArgs);
            return null;
        }
        try {
            cursor = getDatabase().getReadableDatabase().rawQuery(sql, selectionArgs);
            result = new HashMap<>();
            while (cursor.moveToNext()){
                String jid = cursor.getString(0);
                String chatType = cursor.getString(1);
                result.put(jid, chatType);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally, so it is released on both the success and the
            // exception path.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return result;
    }

    public <T> HashMap<String,T> queryForHashMap(DatabaseHelper.RowMapper<T> rowMapper,String sql, String[] whereArgs,String key){
        DatabaseHelper dbHelper = getDatabase();
        if(dbHelper == null){
            Log.w(TAG,"query for list failed for null db helper,sql:"+sql+",args:"+whereArgs);
            return null;
        }
        return getDatabase().queryForHashMap(rowMapper,sql, whereArgs,key);
    }

    /**
     * Returns null when no helper exists, so callers cannot tell that case from a null result from
     * the helper itself.
     */
    public <T> List<T> queryForList(DatabaseHelper.RowMapper<T> rowMapper,String sql, String[] whereArgs){
        DatabaseHelper dbHelper = getDatabase();
        if(dbHelper == null){
            Log.w(TAG,"query for list failed for null db helper,sql:"+sql+",args:"+whereArgs);
            return null;
        }
        return getDatabase().queryForList(rowMapper,sql, whereArgs);
    }

    public <T> T queryForObject(DatabaseHelper.RowMapper<T> rowMapper, String sql, String[] whereArgs){
        DatabaseHelper dbHelper = getDatabase();
        if(dbHelper == null){
            Log.w(TAG,"query for obj failed for null db helper,sql:"+sql+",args:"+whereArgs);
            return null;
        }
        return getDatabase().queryForObject(rowMapper,sql,whereArgs);
    }

    /**
     * 查询群组中的提醒消息
     */
    public List<ChatMessage> queryGroupAttentionMessage(String members,long beginTime,long endTime){
        GroupAttentionQueryIQ sr = createSessionRequest(members,beginTime,endTime);
        try {
            Stanza stanza = XMPPConnectionManager.Companion.getInstance().sendIQDirectly(sr);
            return parseGroupAttentionResponse(stanza);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * The request is built at call time, not at subscription.
     */
    public Observable<List<ChatMessage>> queryGroupAttentionMessageWithRX(String members,long beginTime,long endTime){
        GroupAttentionQueryIQ sr = createSessionRequest(members,beginTime,endTime);
        return XMPPConnectionManager.Companion.getInstance().sendIQWithRx(sr).map(stanza -> parseStanzaMessages(stanza));
    }
}
