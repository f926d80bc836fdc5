package ak.im.sdk.manager;
import app.chat.handler.SingleMessageHandler;

import ak.db.DatabaseHelper;
import ak.im.module.AKStrException;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.Attachment;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.IQException;
import ak.im.module.User;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.DateUtils;
import ak.im.utils.StringUtils;
import ak.im.utils.EventBusHelper;
import ak.worker.HandlerDispatcher;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.TextUtils;
import com.asim.protobuf.Akeychat;
import fc.z;
import event.ToastEventFactory;
import event.MessageRefreshEvent;

import app.AppContextProvider;
import app.StringRes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import app.chat.handler.DbTask;
import iq.CreateClassifyStanza;
import iq.DeleteClassifyStanza;
import iq.DeleteSessionStanza;
import iq.DeleteSingleChatMsgStanza;
import iq.TopMessageIQ;

/**
 * Manages local messages in im_msg_his and the server requests about them. sendWorker and
 * receiveWorker are static, so destroy() on any instance stops them for every instance.
 */
public class MessageManager {
    /**
     * 数据库操作
     */
    private DatabaseHelper dbHelper = null;
    /**
     * 数据库操作的HandlerDispatcher
     */
    private HandlerDispatcher dbWorker;
    private boolean initialized;
    private List<ChatHisBean> chatHisBeans = null;
    private List<ChatMessage> chatMessages; // 正在转发的chat 消息.

    private ArrayList<ChatMessage> oldTransFormMsgs = new ArrayList<>();
    private HashMap<Long, AsimMiYunClassifyItem> classifyItems;
    private transient HashMap<String, HashMap<String, Long>> msgTimestampData;
    private HashMap<String, List<String>> stringListMap;
    private HashMap<String, HashMap<String, HashMap<String, String[]>>> nestedCacheMap = new HashMap<>();
    private static int counter = 0;
    /**
     * 消息发送的handlerDispatcher
     */
    private static HandlerDispatcher sendWorker = null;
    /**
     * 消息接收的handlerDispatcher
     */
    private static HandlerDispatcher receiveWorker = null;


    /**
     * 检查本地消息对应的群组、频道、机器人或联系人是否存在，不存在则删除其所有消息.
     */
    public void checkLocalMessage() {
        // Runs on the database worker, so the scan and the deletes do not block the caller.
        addDBHandler(new DbTask() {
            @Override
            public void execute() {

                List<String> withs = getInstance().queryDistinctWiths();
                Iterator it = withs.iterator();
                for (; it.hasNext(); ) {
                    String with = (String) it.next();
                    // Each session is classed by a domain substring of its jid: group, then
                    // channel, then bot. Anything else is treated as a contact.
                    if (with.contains("@conference.")) {
                        // Takes the part before the first '@'. A jid without '@' passes through
                        // whole.
                        String groupID = with.split("@")[0];
                        if (!GroupManager.getInstance().isGroupExist(groupID)){
                            Log.w("MessageManager",with+" does not exist in database's groups, so delete all messages of it.");
                            deleteSessionMessage(with);
                        }
                    } else if (with.contains("@channel.")){
                        String channelID = with.split("@")[0];
                        if (!ChannelManager.getSingleton().isFollowChannel(channelID)){
                            Log.w("MessageManager",with+" does not exist in database's channels, so delete all messages of it.");
                            deleteSessionMessage(with);
                        }
                    } else if (with.contains("@bot.")){
                        String channelID = with.split("@")[0];
                        if (!BotManager.getSingleton().isFollowBot(channelID)){
                            Log.w("MessageManager",with+" does not exist in database's bots, so delete all messages of it.");
                            deleteSessionMessage(with);
                        }

                    }else{
                        // Approval, notification and feedback sessions are kept as they are. The
                        // contact check below would otherwise delete them whenever the jid is not
                        // a contact.
                        if ( ApprovalNotificationManger.Companion.getInstance().getApprovalNotificationWith().equals(with)){
                            Log.i("MessageManager", "is approval notification ignore");
                        } else if(NotificationManger.Companion.getInstance().getNotificationWith().equals(with)){
                            Log.i("MessageManager", "is notification ignore");
                        }else if (with.contains("feedback")){
                            Log.i("MessageManager", "is feedback ignore");
                        }else{
                            // Messages are kept if the jid is a contact or is the current user's
                            // own jid.
                            if (!UserManager.getInstance().contactersContainsKey(with) && !UserManager.getInstance().isUserMebyJID(with)) {
                                Log.w("MessageManager",with+" does not exist in contacter list, so delete all messages of it.");
                                deleteSessionMessage(with);
                            }
                        }
                    }
                }
            }
        });
    }
    //检查某个联系人的消息列表
    public synchronized List<ChatMessage> checkMessageList(String with) {
        StringBuilder sb = new StringBuilder();
        List<ChatMessage> messages = null;
        try {
            if (StringUtils.empty(with)) {
                return null;
            }
            // 转义双引号，避免拼接SQL被注入
            sb.append("SELECT * FROM im_msg_his WHERE with=\"" + with.replace("\"", "\"\"") + "\" ");
            sb.append(" AND enc_ver=\"" + 0 + "\" ");
            sb.append(" AND status!=\"" + "hide" + "\" ");
            Log.i("MessageManager", "query message sql:" + sb.toString());
            long start = System.currentTimeMillis();
            messages = queryForList((cursor, rowNum) -> getMessageFromCursor(cursor, rowNum), sb.toString(), null);
            long end = System.currentTimeMillis();
            if (messages != null) {
                StringBuilder tmp = new StringBuilder();
                for (ChatMessage chatMessage : messages) {
                    // Sequence numbers are logged joined with dots, e.g. "12.13.14.".
                    tmp.append(chatMessage.getmSeqNO()).append(".");
                }
                Log.w("MessageManager", "query time diff:" + (end - start) + ",count:" + messages.size() + ",seq:" + tmp.toString());
            }
        } catch (Exception e) {
            Log.e("MessageManager", "query message list excp");
            e.printStackTrace();
        }
        return messages;
    }

    /**
     * 检查敏感词，当前版本不做检查，只记录日志.
     *
     * @param chatMessage 消息.
     */
    public void checkSensitiveWordMaybeReportIt(ChatMessage chatMessage) {
        Log.w("MessageManager","not asmx do not check it");
    }



    /**
     * Returns 0 only when the server reply has return code 0. It returns -1 when there is no
     * connection, on a server error (shown as a toast if it has a description), on timeout, on an
     * exception, or on a reply of another type.
     */
    public int clearAllMsg() {
        DeleteSessionStanza iq = new DeleteSessionStanza(AccountManager.getInstance().getUsername());
        XMPPConnection mXmppConnection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (mXmppConnection == null) {
            Log.w("MessageManager", "not connect to server in clear all msg");
            return -1;
        }
        Stanza response = null;
        try {
            mXmppConnection.sendStanza(iq);
            StanzaFilter filter = new StanzaIdFilter(iq.getStanzaId());
            // nextResult returns null when the reply timeout passes, which falls through to the
            // final log and -1.
            response = mXmppConnection.createStanzaCollector(filter).nextResult(SmackConfiguration.getDefaultReplyTimeout());
            if (response instanceof DeleteSessionStanza) {
                if (((DeleteSessionStanza) response).getmDelSessionResult().getReturnCode() == 0) {
                    return 0;
                }else{
                    String des = ((DeleteSessionStanza) response).getmDelSessionResult().getDescription();
                    if (!TextUtils.isEmpty(des)) {
                        EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(des));
                    }
                    return -1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.w("MessageManager", "other error:" + response);
        return -1;
    }

    /**
     * 清除所有分类信息.
     */
    public void clearClassifyItems() {
        if (classifyItems != null) {
            classifyItems.clear();
        }
    }

    public void clearMsgTimestampData() {
        // The timestamp cache is cleared under checkMainThread, so it is meant to be touched from
        // the main thread only.
        AkeyChatUtils.checkMainThread();
        if (msgTimestampData != null) {
            msgTimestampData.clear();
        }
    }

    /**
     * 清除旧的转发消息.
     */
    public void clearOldTransFormMsgs() {
        if (oldTransFormMsgs != null) {
            oldTransFormMsgs.clear();
        }
    }

    /**
     * clear chatMessages.
     */
    public void clearWaitingTransmitList() {
        if (chatMessages == null) return;
        // Drops the reference rather than emptying the list. Later readers must treat null as
        // "nothing waiting to be forwarded".
        chatMessages = null;
    }

    /**
     * Wraps the single seqNo in a list. With the new provider, only jidFrom is used. On the
     * TopMessageIQ path, only userName is used and the reply goes through parseOpResult.
     */
    public z<String> consumeOneTopMessageWithRX(String userName, String jidFrom, long seqNo) {
        List<Long> seqNOList = new ArrayList<>();
        seqNOList.add(seqNo);
        if (AKCAppConfiguration.Companion.newTopMessageProvider()){
            return AKCUnConfirmedTopMessageManager.Companion.confirm(jidFrom,seqNOList);
        }else {
            TopMessageIQ iq = new TopMessageIQ(userName, seqNOList);
           return XMPPConnectionManager.Companion.getInstance()
                   .sendIQWithRx(iq)
                   .map(stanza -> parseOpResult(stanza));
        }
    }

    /**
     * 按会话统计数据库中的消息.
     */
    public void countDataBySession() {
        // The second column is each session's highest _id minus 10000, e.g. 25000 gives 15000. It
        // is passed to deleteOldMessages as that session's boundary. Sessions whose highest _id is
        // below 10000 give a negative value.
        final String SQL = "select with, max(_id)-10000 from im_msg_his group by with";
        try {
            HashMap<String, String> sessionMessages = queryCountForSession(SQL, null);
            if (sessionMessages != null) {
                deleteOldMessages(sessionMessages);
            }else{
                Log.w("MessageManager","get session count failure");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建文件夹
     *
     * @param directoryName 文件夹名字
     * @return 成功返回文件夹编号，失败返回-1
     */
    public long createClassifyFromServer(String directoryName) {
       // The collector is created before sending so a quick reply is not missed. Not connected
       // throws OFFLINE, and an interrupted wait throws TIMEOUT. A nonzero return code throws
       // AKStrException with the server description. No connection, a timed-out wait or an
       // unexpected reply type returns -1.
       XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection != null) {
            Stanza packet = new CreateClassifyStanza(directoryName, 0L );
            StanzaCollector requestCollector = connection.createStanzaCollector(new StanzaIdFilter(packet.getStanzaId()));
            try {
                connection.sendStanza(packet);
            } catch (SmackException.NotConnectedException e1) {
                e1.printStackTrace();
                throw new IQException(IQException.OFFLINE);
            } catch (InterruptedException e1) {
                // An interrupted send is only logged, and the method still waits for a reply.
                e1.printStackTrace();
            }
            Stanza response;
            try {
                response = requestCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                throw new IQException(IQException.TIMEOUT);
            }
            if (response instanceof CreateClassifyStanza) {
                Akeychat.MiyunDirectoryCreateResponse resultIQ = ((CreateClassifyStanza) response).getResponse();
                if (resultIQ.getResult().getReturnCode() == 0) {
                    return resultIQ.getDirectoryId();
                } else {
                    throw new AKStrException(resultIQ.getResult().getDescription());
                }
            }
        } else {
            Log.w("MessageManager", "connection is null when create classify");
        }

        return -1L;
    }

    /**
     * 同步删除消息记录
     *
     * @param histId 被删除消息的id值，即对应的数据库表中的_id
     * @return 影响的数目
     */
    public int delChatHisById(String histId) {
        // Empty ids delete nothing and do not touch the database.
        if (StringUtils.empty(histId)) {
            return 0;
        }
        return deleteByCondition("im_msg_his", "_id=?", new String[]{histId});
    }

    /**
     * 同步删除消息记录
     *
     * @param chartName 会话对方的jid
     * @return 影响的数目
     */
    public int delChatHisByName(String chartName) {
        if (StringUtils.empty(chartName)) {
            return 0;
        }
        return deleteByCondition("im_msg_his", "with=?", new String[]{chartName});
    }

    /**
     * 同步按uniqueID方式删除聊天记录.
     *
     * @param uniqueId 唯一key值.
     * @return 影响的行数.
     */
    public int delMessageByUniqueId(String uniqueId) {
     int  cnt = 0;
            if (StringUtils.empty(uniqueId)) {
                return 0;
            }
            try {
                // Exceptions from the delete are logged and reported as 0 rows.
                cnt = deleteByCondition("im_msg_his", "unique_id=?", new String[]{uniqueId});
            } catch (Exception e) {
                Log.w("MessageManager","delete by condition encounter exception:"+e.getMessage());
                e.printStackTrace();
            }
            Log.i("MessageManager","delete messge result:"+cnt+", by unique id:"+uniqueId);
            return cnt;
        }

    @SuppressLint("CheckResult")
    public void delMessagesBeforeSEQ(String with, long seq) {
        // The subscription is not kept, hence the CheckResult suppression. deleteMessagesBeforeSeq
        // receives the emitted tick as its third argument.
        z.timer(0L, TimeUnit.MILLISECONDS, gd.b_2.io())
                .subscribe(aLong -> deleteMessagesBeforeSeq(with, seq, aLong));
    }

    /**
     * 在io线程中根据会话对方的jid和序列号删除数据库的消息.
     *
     * @param with 会话对方的jid.
     * @param seq  序列号.
     */
    @SuppressLint("CheckResult")
    public void delMessagesOverLastSEQ(String with, long seq) {
        // Same pattern as delMessagesBeforeSEQ, but deleting messages after seq.
        z.timer(0L, TimeUnit.MILLISECONDS, gd.b_2.io())
                .subscribe(aLong -> deleteMessagesAfterSeq(with, seq, aLong));
    }

    /**
     * 远程同步删除聊天消息，针对单聊
     *
     * @param sessionId 联系人JID
     * @param seqNos    序列号
     * @return 成功返回"success"，服务器返回错误时为错误信息，其他失败为null
     */
    public String delSingleChatMsgToServer(String sessionId, List<Long> seqNos) {

        // Callers must compare the result with "success". null covers missing arguments, no
        // connection, send failure, timeout, a reply of another type (the cast throws and is
        // caught) and a nonzero return code. An error stanza returns its text instead.
        if (sessionId == null) {
            Log.w("MessageManager", "delete-singleChatMsg, sessionId is null");
            return null;
        }

        if (seqNos == null) {
            Log.w("MessageManager", "delete-singleChatMsg, seqNos is null");
            return null;
        }

        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();

        if (connection == null) {
            Log.w("MessageManager", "connection is null, delete-singleChatMsg failed");
            return null;
        }

        Stanza packet = new DeleteSingleChatMsgStanza(sessionId, seqNos);
        StanzaCollector packetCollector = connection
                .createStanzaCollector(new StanzaIdFilter(packet.getStanzaId()));

        try {
            connection.sendStanza(packet);
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("MessageManager", "encounter excp(fail) when delete-singleChatMsg to server.");
            return null;
        }

        DeleteSingleChatMsgStanza resp;

        try {
            // A reply that is not a DeleteSingleChatMsgStanza fails this cast and ends in the
            // catch, returning null.
            resp = (DeleteSingleChatMsgStanza) packetCollector
                    .nextResult(SmackConfiguration.getDefaultReplyTimeout());
            packetCollector.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w("MessageManager", "encounter excp(fail) when parse delete-singleChatMsg result.");
            return null;
        }

        if (resp == null) {
            Log.w("MessageManager", "encounter excp (no resp) when send delete-singleChatMsg info.");
            return null;
        }

        if (resp.getError() != null) {
            Log.w("MessageManager", "encounter excp (err code) when send delete-singleChatMsg info." + resp.getError().toString());
            return resp.getError().toString();
        } else {
            Akeychat.ChatMessageDeleteResponse msgResp = resp.getmDelSingleMsgResult();
            // Only a present response with return code 0 counts as success. A failed response
            // shows its description as a toast.
            if (msgResp == null || msgResp.getResult().getReturnCode() != 0) {
                Log.i("MessageManager", "delete-singleChatMsg failed");
                if (msgResp != null)
                    EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(msgResp.getResult().getDescription()));
                return null;

            } else {
                Log.i("MessageManager", "delete-singleChatMsg successful");
                return "success";
            }

        }

    }

    public z<Boolean> deleteAllBroadcastMessage() {
        return z.create(emitter -> clearBroadcastMessages(emitter));

    }

    public int deleteAllMessageExceptAKCloud() {
        try {
            String uname = AccountManager.getInstance().getUsername();
            if (TextUtils.isEmpty(uname)) {
                Log.w("MessageManager", "user name is empty");
                return -1;
            }
            // Every row whose with differs from the user's own jid is deleted, so only that
            // session survives. Media files are cleared too. Returns 1 on success and -1 on an
            // empty user name or any exception.
            String where = StringUtils.getJidByName(uname);
            // 转义单引号，避免拼接SQL被注入
            getDatabase().execSQL("DELETE FROM im_msg_his WHERE with!='" + where.replace("'", "''") + "'");
            clearUserMediaFiles();
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

    }

    public int deleteAllMessageIncludeAKCloud() {
        try {
            // Empties the whole message table, then clears media files. Returns 1 or -1 like
            // deleteAllMessageExceptAKCloud.
            getDatabase().deleteAllDataInTable("im_msg_his");
            clearUserMediaFiles();
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public z<Integer> deleteBroadcastMessage(long msgId) {
        return z.create(emitter -> deleteBroadcastMessageWithEmitter(msgId, emitter));
    }

    /**
     * 根据条件删除表数据.
     *
     * @param tableName   表名.
     * @param whereClause where条件语句.
     * @param args        参数.
     * @return 影响的条数.
     */
    public int deleteByCondition(String tableName, String whereClause, String[] args) {
        // A missing database yields 0 rows instead of throwing.
        if (getDatabase()==null){
            Log.w("MessageManager","delete by condition is failed for null db helper");
            return 0;
        }
        return getDatabase().deleteByCondition(tableName, whereClause, args);
    }

    /**
     * 根据条件删除表的message.
     *
     * @param tableName   表名.
     * @param whereClause where条件字段.
     * @param args        whereClause参数值.
     */
    public void deleteByConditions(String tableName, String whereClause, List<String> args) {
        // A missing database makes this a logged no-op.
        if (getDatabase()==null){
            Log.w("MessageManager","delete by condition is failed for null db helper");
            return ;
        }
        getDatabase().deleteByConditions(tableName, whereClause, args);
    }

    /**
     * 删除聊天消息的附件，主线程中调用时交给数据库线程处理.
     *
     * @param message 消息对象
     */
    public void deleteChatMessageAttachment(ChatMessage message) {
        if (message==null){
            Log.w("MessageManager","message is null delete attachment failed");
            return ;
        }
        // On the main thread, file deletion is queued to the database worker and returns at once.
        // On other threads it runs inline, so the caller waits for the files to go.
        if (AkeyChatUtils.isMainThread()) {
            addDBHandler(() -> deleteAttachmentFilesInHandler(message));
        } else {
            deleteAttachmentFiles(message);
        }
    }

    /**
     * 同步从服务器删除文件夹
     *
     * @param diretoryId 文件夹编号
     * @return 成功返回true
     */
    public boolean deleteClassifyFromServer(long diretoryId) {
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        // Same request shape as createClassifyFromServer. Returns true only on return code 0, and
        // false when there is no connection, on timeout or on an unexpected reply.
        if (connection != null) {
            Stanza packet = new DeleteClassifyStanza(diretoryId);
            StanzaCollector requestCollector = connection.createStanzaCollector(new StanzaIdFilter(packet.getStanzaId()));
            try {
                connection.sendStanza(packet);
            } catch (SmackException.NotConnectedException e1) {
                e1.printStackTrace();
                throw new IQException(IQException.OFFLINE);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            Stanza response;
            try {
                response = requestCollector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
            } catch (InterruptedException e1) {
                e1.printStackTrace();
                throw new IQException(IQException.TIMEOUT);
            }
            if (response instanceof DeleteClassifyStanza) {
                Akeychat.MiyunDirectoryDeleteResponse resultIQ = ((DeleteClassifyStanza) response).getResponse();
                if (resultIQ.getResult().getReturnCode() == 0) {
                    return true;
                } else {
                    throw new AKStrException(resultIQ.getResult().getDescription());
                }
            }
        } else {
            Log.w("MessageManager", "connection is null when delete classify");
        }

        return false;
    }

    public void deleteSessionMessage(String withJid) {
        deleteSessionMessage(withJid, false);
    }

    public void destroy() {
        // Workers are stopped before the database helper is closed, and initialized is reset last.
        if (dbWorker != null) {
            Log.d("MessageManager", "dbWork destroy");
            dbWorker.destroy();
            dbWorker = null;
        }
        if (sendWorker != null) {
            Log.w("MessageManager", "destroy xmpp-sender");
            sendWorker.destroy();
            sendWorker = null;
        }
        if (receiveWorker != null) {
            Log.w("MessageManager", "destroy xmpp-recver");
            receiveWorker.destroy();
            receiveWorker = null;
        }
        if (dbHelper != null) {
            dbHelper.closeDatabase(null);
            dbHelper = null;
        }
        EventBusHelper.unregister(this);
        initialized = false;
    }

    /**
     * 处理接收的文本或者名片消息.
     *
     * @param packet 包.
     * @param jid    jid.
     * @return db task.
     */
    public DbTask doRecvSingleTxtOrCardMsg(Message packet, String jid) {
        // Nothing is handled here. The returned task does the work when run, passing the parsed
        // message to handleReceivedMessage with this jid and packet.
        return new SingleMessageHandler(packet, (ChatMessage newOne) -> handleReceivedMessage(jid, packet, newOne));
    }

    /**
     * 执行handler.
     *
     * @param handler handler.
     */
    public void executeHandler(DbTask handler) {
        addHandlerIntoRecver(handler);
    }

    public ChatMessage generalMsgForward(ChatMessage theChatMessage, Object sessionModule, boolean directSend, boolean setNewTransform, String extraUniqueId) {
        String with, chatType;
        // Any session that is not a Group is cast to User, so other types throw
        // ClassCastException. A group's with is its name and a user's is the JID. A feedback
        // master gets chat type "feedback".
        if (sessionModule instanceof Group) {
            //group
            chatType = "group";
            with = ((Group) sessionModule).getName();
        } else {
            //single
            chatType = ((User) sessionModule).isFeedBackMaster() ? "feedback" : "single";
            with = ((User) sessionModule).getJID();
        }
        ChatMessage sendChatMsg = null;
        String msgType = theChatMessage.getType();
        if ("text".equals(msgType)) {
            sendChatMsg = generateOneTextMessage(theChatMessage.getContent(), chatType, with, theChatMessage.getDestroy(), null, "");
            // Topics are extracted from the new message's content, using the chat type of the
            // message just built.
            getInstance().handleTopicInText(sendChatMsg.getContent(), with, sendChatMsg.getChatType());
        } else if ("image".equals(msgType)) {
            sendChatMsg = generateImageMessage(with, chatType, theChatMessage, directSend);
        } else if ("video".equals(msgType)) {
            Attachment attachment = theChatMessage.getAttachment();
            String vURI = attachment.getSrcUri();
            String tURI = attachment.getThumbUri();
            putMsgDLPInfo(vURI, theChatMessage);
            // 文件加密时，转发使用的缩略图路径去掉.decr后缀
            if (attachment.getVerson() != 0 && AccountManager.getInstance().getServer().getFile_encrypt_ver() != 0) {
                // Removes every ".decr" in the path, e.g. "/a/v.jpg.decr" becomes "/a/v.jpg".
                tURI = attachment.getThumbUri().replace(".decr", "");
            }
            sendChatMsg = generateVideoMessage(Uri.parse(vURI), Uri.parse(tURI),
                    theChatMessage.getDestroy(), directSend ? null : theChatMessage, attachment.getAttType(), with, chatType);
        } else if ("card".equals(msgType)) {
            sendChatMsg = createCardMessage(theChatMessage.getContent(), with, chatType);
        } else if ("file".equals(msgType)) {
            putMsgDLPInfo(theChatMessage.getAttachment().getSrcUri(), theChatMessage);
            sendChatMsg = generateTransformedFileMessage(theChatMessage, with, chatType, directSend, false);
        } else if ("articles".equals(msgType)) {
            // Only the first article of a multi-article message is forwarded.
            sendChatMsg = generateOneArticleMessage((IMMessage.ArticleMsgInfo) theChatMessage.getArticlesInfo().get(0), chatType, with);
        } else if ("webpage".equals(msgType)) {
            sendChatMsg = prepareSendMessage(theChatMessage, with, chatType);
        } else {
            Log.i("MessageManager", "other msg type");
        }
        // Forwarded files and videos keep the original message's status.
        if ("file".equals(msgType) || "video".equals(msgType)) {
            sendChatMsg.setStatus(theChatMessage.getStatus());
        }
        if (sendChatMsg.getAttachment() != null) {
            // The attachment is re-parsed from its dumps(false) form before saving, so the stored
            // copy holds what that dump keeps.
            Attachment attachment = Attachment.loads(sendChatMsg.getAttachment().dumps(false));
            sendChatMsg.setAttachment(attachment);
        }
        // The unique id is set before saving so the stored row carries it.
        if (!TextUtils.isEmpty(extraUniqueId)) {
            sendChatMsg.setUniqueId(extraUniqueId);
        }
        // The message id becomes the row id returned by saveIMMessage, as a string.
        sendChatMsg.setId("" + getInstance().saveIMMessage(sendChatMsg));
        sendChatMsg.setNewTransform(setNewTransform);
        return sendChatMsg;
    }

    public ChatMessage generateOneFileMessage(Uri filePath, String with, String chatType, String destroy
            , String mAttention, ChatMessage replyMsg, boolean bDir, boolean skipZip) {
        String abPath = filePath.toString();
        if (!FileUtil.checkPathValid(abPath)) {
            //如果直接获取的路径无效，则根据uri解析路径.
            abPath = FileUtil.getPath(AppContextProvider.get(), filePath);
        }
        Log.i("MessageManager", "send file uri: " + filePath + ", destroy: " + destroy + " to: " + with + ",abp:" + abPath + ",isDir:" + bDir + ",do not zip:" + skipZip);
        return generateOneFileMessage(abPath, with, chatType, destroy, mAttention, replyMsg, bDir, skipZip);
    }

    public ChatMessage generateOneFileMessageForTransform(String with, String chatType, String destroy
            , String mAttention, ChatMessage message) {
        ChatMessage msg = new ChatMessage();
        long time = DateUtils.getRightTime();
        boolean needEncryption = AkeyChatUtils.needEncryption(chatType, with);
        msg.setReadStatus("read");
        msg.setDir("send_message");
        msg.setFrom(UserManager.getInstance().getUserMe().getJID());
        msg.setType("file");
        // "antiShot" is stored as burn_after_read. Any other value is stored unchanged.
        if ("antiShot".equals(destroy))
            msg.setDestroy("burn_after_read");
        else
            msg.setDestroy(destroy);
        // encryptVer is set only when encryption is needed, and otherwise keeps its default.
        if (needEncryption) {
            msg.setEncryptVer(1L);
        }
        msg.setmAttention(mAttention);
        msg.setContent(StringUtils.getStrByResId(StringRes.you_send_a_file));
        msg.setTime(DateUtils.getDate(time));
        msg.setTimestamp(time + "");
        msg.setSecurity(needEncryption ? "encryption" : "plain");
        setSecurity(msg, needEncryption);
        msg.setChatType(chatType);
        msg.setWith(with);
        msg.setAttachment(message.getAttachment());
        if (!TextUtils.isEmpty(message.getMsgStorage())) {
            // The storage info is rewritten with changePreId against the source's unique id. A
            // fresh unique id is generated after that, so the copy never reuses the source's id.
            msg.setMsgStorage(changePreId(message.getMsgStorage(), message.getUniqueId()));
        }
        msg.setUniqueId(StringUtils.genMessageUniqueId());
        return msg;
    }

    public z<ChatMessage> generateOneImageMessageByRx(Uri imgPath, String with, String chatType, String destroy
            , String mAttention, int mWidth, String originPath, ChatMessage replyMsg) {
        return z.create(e -> {
            emitOneImageMessage(imgPath, with, chatType, destroy, mAttention, mWidth, originPath, replyMsg, e);
        });
    }

    public ChatMessage generateOneTipsMessage(String from, String with
            , String chatType, String dir, long timestamp, String content, boolean disableFilter) {
        // Group tips are dropped, returning null, when the group is limited by the member hide
        // property, unless disableFilter is set. Callers must handle null.
        if ("group".equals(chatType) && !disableFilter && GroupManager.getInstance().isLimitedByMemberHideProperty(with.split("@")[0])) {
            Log.w("MessageManager", "this group is limited do not handle it:" + with + "," + content);
            return null;
        }
        String time = DateUtils.getDate(timestamp);
        ChatMessage chat = new ChatMessage();
        chat.setUniqueId(StringUtils.genMessageUniqueId());
        chat.setDestroy("never_burn");
        chat.setDir(dir);
        chat.setFrom(from);
        chat.setWith(with);
        chat.setTime(time);
        chat.setTimestamp(Long.toString(timestamp));
        chat.setContent(content);
        chat.setStatus("success");
        chat.setReadStatus("unread");
        chat.setSecurity("plain");
        chat.setType("tips");
        chat.setChatType(chatType);
        // Saved before the refresh event is posted, so the event carries the database id.
        long id = saveIMMessage(chat);
        chat.setId(id + "");
        EventBus.getDefault().post(new MessageRefreshEvent(chat, true, false));
        return chat;
    }
}
