package ak.im.sdk.manager;

import ak.db.DatabaseHelper;
import ak.im.module.AKSessionBean;
import ak.im.module.AKStrException;
import ak.im.module.AKTopic;
import ak.im.module.Attachment;
import ak.im.module.BroadcastBaseMessage;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.ReceiveReceiptMessage;
import ak.im.module.ThirdAppInfo;
import ak.im.module.TransmissionBean;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusHelper;
import ak.worker.MessageReliabilityManager;
import ak.worker.HandlerDispatcher;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import androidx.collection.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.tencent.wcdb.database.SQLiteDatabase;

import fc.b0_2;

import event.ChatMessageEvent;
import event.SessionUpdatedEvent;
import event.SetAllMessageEvent;
import event.GroupInfoRefreshEvent;
import event.GroupListRefreshEvent;

import app.AppContextProvider;
import app.ActionConstants;

import app.chat.handler.DbTask;

import util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import jc.b_2;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import iq.TopMessageIQ;
import iq.VoipSessionQueryIQ;

public class MessageManager {
    private static b_2 subscription;
    private static HandlerDispatcher sendWorker = null;
    private static HandlerDispatcher receiveWorker = null;
    private static MessageReliabilityManager reliabilityManager = null;

    /**key:群名 value:长度为2的long数组 [0]服务器端群版本号，[1]服务器端群列表版本号*/
    private static volatile HashMap<String, long[]> groupSyncVersions = new HashMap<>();
    private static volatile Map<String, ChatMessage> messageCache;
    private static LongSparseArray<JSONArray> sessionMessageCache;
    private static Map<String, String> destroyJids;
    /**
     * Keyed by with. Holds messages whose read status is still to be sent to the server.
     */
    ConcurrentHashMap<String, CopyOnWriteArrayList<ChatMessage>> pendingMessagesByWith = new ConcurrentHashMap<>();
    private b_2 pendingDisposable;
    /**
     * Counts timer ticks that found groupSyncVersions empty.
     */
    private static int counter = 0;
    private ConcurrentHashMap<String, ThirdAppInfo> thirdAppInfos;
    private HashMap<String, HashMap<String, HashMap<String, String[]>>> nestedCacheMap = new HashMap<>();

    private static void attachReplyReference(ChatMessage im, String refUid, String refSrc,
                                             String refBody, String refMsgType, String refMsgHead) {
        // The reply reference is built only when uid, source and body are all present. Otherwise
        // the message's attachment is left as it is.
        if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc) && !TextUtils.isEmpty(refBody)) {
            Log.i("MessageManager", "recv reply-message and package local message.");
            // The type comes from the argument first, then from the local copy of the referenced
            // message, and falls back to "file".
            if (TextUtils.isEmpty(refMsgType)) {
                IMMessage refMsg = getInstance().getOneMessageByUniqueId(refUid);
                if (refMsg != null) {
                    refMsgType = refMsg.getType();
                    Log.i("MessageManager", "find local replyMsg, and its type is " + refMsgType);
                }
            }
            if (TextUtils.isEmpty(refMsgType)) {
                Log.i("MessageManager", "not find local replyMsg, default type is file");
                refMsgType = "file";
            }
            Attachment att = new Attachment();
            att.setRefUid(refUid);
            att.setRefSrc(refSrc);
            att.setRefMsgType(refMsgType);
            if (!TextUtils.isEmpty(refMsgHead)) {
                att.setRefMsgHead(StringUtils.hexString2Bytes(refMsgHead));
            }
            // When the body parses as an Attachment, its re-dumped form is stored. Otherwise the
            // raw string is kept.
            Attachment refAtt = Attachment.loads(refBody);
            if (refAtt != null) {
                String refFStr = refAtt.dumps(false);
                Log.i("MessageManager", "reference message body:" + refFStr);
                att.setRefBody(refFStr);
            } else {
                att.setRefBody(refBody);
            }
            // This replaces any attachment the message already had.
            im.setAttachment(att);
        }
    }

    private void loadThirdAppInfo(String id, b0_2 e) throws Exception {
        ArrayList<String> list = new ArrayList<>();
        list.add(id);
        ArrayList<String> arrayList = AccountManager.getInstance().getSimpleData(list);
        if (arrayList != null) {
            ThirdAppInfo thirdAppInfo = null;
            for (int i = 0; i < arrayList.size(); i++) {
                String empId = list.get(i);
                // Only the last info that parsed is emitted. onComplete is called even when
                // nothing was found.
                String appJsonStr = arrayList.get(i);
                thirdAppInfo = ThirdAppInfo.parseData(appJsonStr);
                if (null != thirdAppInfo) {
                    thirdAppInfos.put(empId, thirdAppInfo);
                }
            }
            if (null != thirdAppInfo) {
                e.onNext(thirdAppInfo);
            }
        }
        e.onComplete();
    }

    private long insertTopic(AKTopic akTopic) {
        ContentValues values = topicToValues(akTopic);
        // No row is inserted when the topic yields no values, and -1 is returned.
        if (values == null) {
            return -1;
        }
        return insert("topics", values);
    }

    private ThirdAppInfo saveThirdAppInfo(String empId, ThirdAppInfo thirdAppInfo) throws Exception {
        thirdAppInfos.put(empId, thirdAppInfo);
        AccountManager.getInstance().updateSimpleData(empId, thirdAppInfo.getJsonData());
        return thirdAppInfo;
    }

    private boolean containsTopic(ArrayList<AKTopic> topics, String str) {
        if (topics == null || topics.size() == 0) {
            return false;
        }
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        for (AKTopic akTopic : topics) {
            // Matching is exact string equality. A null or empty list or string always gives
            // false.
            if (str.equals(akTopic.topic)) {
                return true;
            }
        }
        return false;
    }

    private void queryMessagesAsync(String with, String keyword, b0_2 e) throws Exception {
        e.onNext(searchTextMessages(with, keyword));
        e.onComplete();
    }

    private void batchDeleteMessagesAsync(ArrayList uniqueIdList) {
        batchDeleteMessageByUniqueIdSync(uniqueIdList);
    }

    private static void saveMessageAndNotify(ChatMessage im, b0_2 e) throws Exception {
        MessageManager.getInstance().saveIMMessage(im);
        EventBus.getDefault().post(new ChatMessageEvent(im));
        e.onNext(true);
        e.onComplete();
    }

    private static void updateReadStatusForList(ArrayList ids, String chatType) {
        for (String id : (ArrayList<String>) ids)
            MessageManager.getInstance().updateReadStatusByUniqueId(id, chatType);

    }

    private static void saveMessagesWithAttachments(List messages, b0_2 e) throws Exception {
        for (ChatMessage im : (List<ChatMessage>) messages) {
            Attachment a = im.getAttachment();
            // The message gets a fresh Attachment rebuilt from the serialized form of the current
            // one.
            if (a != null)
                im.setAttachment(Attachment.loads(im.getAttachment().dumps(false)));
            if (a != null && !a.isEmoticon() && !TextUtils.isEmpty(a.getFilename())) {
                boolean canRead = SessionManager.getInstance().getReadStatusByWith(im.getWith());
                boolean isCanPic = false;
                //普通文件夹
                if ("directory".equals(a.getAkcType())) {
                    isCanPic = true;
                }
                // A directory passes true into the file-name check. The result is also gated on
                // the with's read status.
                isCanPic = canRead && FileUtil.judgeCanReviewByFileName(a.getFilename(), isCanPic);
                a.setReadOnly(isCanPic);
            }
            try {
                MessageManager.getInstance().saveIMMessage(im);
                // The row id is read back by unique id. If the lookup fails, the exception is only
                // logged and the event below is still posted.
                im.setId(MessageManager.getInstance().getOneMessageByUniqueId(im.getUniqueId()).getId());
            } catch (Exception e1) {
                Log.e("MessageManager", "setId failed ," + e1.getMessage());
                e1.printStackTrace();
            }
            EventBus.getDefault().post(new ChatMessageEvent(im));
        }
        e.onNext(true);
        e.onComplete();
    }

    /**
     * The result is always "". The outcome is delivered only through IntentManager.
     */
    private static Object queryVoipSessionStatus(Context context, String type) throws Exception {
        Stanza iq = new VoipSessionQueryIQ();
        XMPPConnection connection = XMPPConnectionManager.Singleton.getInstance().getConnection();
        if (null == connection) {
            Log.w("MessageManager", "not connect to server in clear all msg");
            return "";
        }
        try {
            connection.sendStanza(iq);
            StanzaCollector collector = connection
                    .createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
            // nextResult returns null on timeout, which ends up in the "other packet" branch.
            Stanza result = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());

            if (result instanceof VoipSessionQueryIQ) {
                VoipSessionQueryIQ voipSessionQueryIQ = (VoipSessionQueryIQ) result;
                Akeychat.VoipUserSessionQueryResponse response = voipSessionQueryIQ.getmDelSessionResult();

                // Return code 0 is success. VoIP session info takes precedence over MCU session
                // info.
                if (response.getResult().getReturnCode() == 0) {
                    if (response.hasVoipSessionInfo()) {
                        Akeychat.VoipSessionInfo voipSessionInfo = response.getVoipSessionInfo();
                        String caller = voipSessionInfo.getCaller();
                        long timestamp = voipSessionInfo.getTimestamp();
                        Akeychat.VoIPType voIPType = voipSessionInfo.getType();
                        String voipSessionId = voipSessionInfo.getVoipSessionId();
                        voipSessionInfo.getVoipSessionStatus();
                        String asimMessageType = voipSessionInfo.getAsimMessageType();
                        Log.d("MessageManager", "voipSessionStatus is " + voIPType + "  " + asimMessageType);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("caller", caller);
                        jsonObject.put("voipSessionId", voipSessionId);
                        jsonObject.put("type", voIPType.name());
                        jsonObject.put("timestamp", timestamp);

                        IntentManager.Singleton.handleIntent(context, asimMessageType, jsonObject);

                    } else if (response.hasMcuSessionInfo()) {
                        Akeychat.MCUSessionInfo voipSessionInfo = response.getMcuSessionInfo();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("caller", voipSessionInfo.getCaller());
                        jsonObject.put("callId", voipSessionInfo.getCallId());
                        jsonObject.put("type", voipSessionInfo.getType().name());
                        jsonObject.put("subject", voipSessionInfo.getSubject());
                        jsonObject.put("timestamp", voipSessionInfo.getTimestamp());
                        String asimMessageType = voipSessionInfo.getAsimMessageType();
                        Log.d("MessageManager", "voipSessionStatus is " + voipSessionInfo.getType().name() + "  " + asimMessageType);
                        IntentManager.Singleton.handleIntent(context, asimMessageType, jsonObject);
                    }

                } else {
                    Log.d("MessageManager", "voipSessionStatus return code  is " + response.getResult().getReturnCode());
                }
            } else {
                Log.w("MessageManager", "other packet:" + result);

            }
        } catch (Exception e) {
            Log.d("MessageManager", "error is " + e.getMessage());
            e.printStackTrace();
        }
        return "";
    }

    private void saveBroadcastMessageAsync(BroadcastBaseMessage broadcastBaseMessage, b0_2 e) throws Exception {
        e.onNext(saveBroadcastMessage(broadcastBaseMessage));
        e.onComplete();
    }

    private ChatMessage getMessageFromCursor(Cursor cursor, int index) {
        return assembleChatMessage(cursor);
    }

    private void hideBurnAfterReadMessages(ChatHisBean bean, String readStatus) {
        String with = bean.getWith();

        // These ids are collected before updateReadStatus runs below, so the list reflects the
        // state before the messages are marked read.
        ArrayList<String> uniqueList = queryUnreadUniqueIds(with, readStatus);
        MessageManager.getInstance().updateReadStatus(with, "read", readStatus);
        //清除消息通知
        NotifyManager.getInstance().clearMessageNotify();
        SessionManager.getInstance().updateSessionUnreadCountByWith(bean.getWith(), 0, "" + DateUtils.getRightTime());//设置未读标记数为0
        setReadToServer(uniqueList, bean.getWith(), readStatus);
        EventBus.getDefault().post(new SetAllMessageEvent());

        List<ChatMessage> list = queryReceivedMessages(with, readStatus);
        if (list == null || list.size() == 0) {
            Log.w("MessageManager", "there is nothing un burn message");
            return;
        }
        // A single Intent is reused, and each broadcast carries only the message most recently put
        // into it.
        Intent intent = new Intent();
        intent.setAction(ActionConstants.MESSAGE_RECEIPTS_ACTION);
        for (ChatMessage message : list) {
            deleteAttachmentFiles(message);
            intent.putExtra("immessage.receipts.key.message", message);
            AppContextProvider.get().sendBroadcast(intent);
        }
        try {
            // This blocks the calling thread for one second before the session is refreshed from
            // the server. If the sleep is interrupted, the refresh is skipped but the hide update
            // below still runs.
            Thread.sleep(1000);
            String sid = SessionManager.getInstance().getAKSession(with).getSessionId();
            SessionManager.getInstance().getOneSessionFromServer(sid, bean.getWith());
            EventBusHelper.sendEvent(new SessionUpdatedEvent(bean.getWith()));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Only received messages that are not already hidden and not marked never_burn are
        // rewritten. The readStatus argument is bound as the chatType value.
        String sqlHide = "update im_msg_his set content = 'hide', status= 'hide', attachment= 'hide'  where with = ?";
        sqlHide += " and chatType=? and dir='recv_message'  and status!='hide'  and  destroy !='never_burn'";
        Log.w("MessageManager", "update should burn message to hide:" + sqlHide + " with:" + with + " chatType:" + readStatus);
        getDatabase().getWritableDatabase().execSQL(sqlHide, new Object[]{with, readStatus});

    }

    /**
     * 添加list和version的key-map，方便定时任务去处理
     */
    public static void addHandlerIntoGroup(String groupId, long[] versionCode) {
        // A later call for the same group overwrites its versions. A new timer starts only when
        // none exists or the previous one has been disposed.
        groupSyncVersions.put(groupId, versionCode);
        Log.i("startTimer", "put");
        if (subscription == null || subscription.isDisposed()) {
            startTimer();
        }


    }


    public static void addHandlerIntoRecver(DbTask h) {
        // When the worker has not been created, the task is dropped with a warning rather than
        // queued.
        if (receiveWorker == null) {
            Log.w("MessageManager", "xmpp-recver is null add h failed:" + h);
            return;
        }
        receiveWorker.addHandler(h);
    }

    public static void addHandlerIntoSender(DbTask h) {
        if (sendWorker == null) {
            Log.w("MessageManager", "xmpp-sender is null add h failed:" + h);
            return;
        }
        sendWorker.addHandler(h);
    }

    public static void addInDestroy(String id) {
        if (destroyJids == null) {
            destroyJids = new ConcurrentHashMap<String, String>();
        }
        // Key and value are the same id, so the map serves as a set.
        destroyJids.put(id, id);
    }

    public static void addMessageReliability(ReceiveReceiptMessage rrm) {
        if (rrm == null || reliabilityManager == null) {
            Log.w("MessageManager", "mgr is null or rrm is null add  failed:" + rrm);
            return;
        }
        reliabilityManager.addMessage(rrm);
    }

    public static void addOneMsgIntoTmp(ChatMessage msg) {
        if (msg == null) {
            Log.w("MessageManager", "message is null");
            return;
        }
        if (messageCache == null) {
            messageCache = new HashMap<String, ChatMessage>();
        }
        // A later message with the same unique id replaces the cached one.
        messageCache.put(msg.getUniqueId(), msg);
    }

    public static void addProperty(Stanza packet, String key, Object value) {
        JivePropertiesManager.addProperty(packet, key, value);
    }

    public static void addVoteOrReviewAttachPathList(String messageId, List<TransmissionBean> cacheFiles) {
        if (TextUtils.isEmpty(messageId) || null == cacheFiles) {
            Log.w("MessageManager", "illegal params:" + messageId);
            return;
        }
        if (sessionMessageCache == null) {
            sessionMessageCache = new LongSparseArray<>(16);
        }
        JSONArray jsonArray = new JSONArray(cacheFiles.size());
        for (TransmissionBean item : cacheFiles) {
            jsonArray.add(item.localPath);
        }
        // The in-memory cache is keyed by the hash of messageId, so ids with equal hashes share an
        // entry. The database row is keyed by the full messageId.
        sessionMessageCache.put(messageId.hashCode(), jsonArray);

        DatabaseHelper db = MessageManager.getInstance().getDatabase();
        String tblName = "simple_data";
        ContentValues values = new ContentValues();
        values.put("key", messageId);
        values.put("value", jsonArray.toJSONString());
        db.insert(tblName, values);
    }

    /**
     * Return code 0 yields the description. Any other code, or a response that is not a
     * TopMessageIQ (null included), is thrown as an AKStrException.
     */
    private static String parseOpResult(Stanza response) throws Exception {
        if (response instanceof TopMessageIQ) {
            TopMessageIQ topMessageIQ = (TopMessageIQ) response;
            Akeychat.OpBaseResult result = topMessageIQ.getmResponse().getResult();
            if (result.getReturnCode() == 0)
                return result.getDescription();
            else
                throw new AKStrException(result.getDescription());
        } else {
            throw new AKStrException("other excp");
        }
    }



    private static void syncGroupVersions(Long aLong) throws Exception {
        Set<String> removeGids = new HashSet<>();
        if (groupSyncVersions.keySet().size() > 0) {
            Set<String> gids = groupSyncVersions.keySet();
            Iterator<String> it = gids.iterator();
            // Groups whose server version is not newer than the local one are collected here and
            // removed only after the loop. Removing them from the HashMap while its key iterator
            // is still walking would throw ConcurrentModificationException.
            while (it.hasNext()) {
                Log.i("startTimer", "for");
                String gid = it.next();
                Group group = GroupManager.getInstance().getGroupBySimpleName(gid);
                long[] vs = groupSyncVersions.get(gid);
                // A group that is not found locally, or an entry with fewer than two versions, is
                // skipped but stays in the map, so it is retried on every tick.
                if (group == null || vs == null || vs.length <= 1) {
                    continue;
                }
                Log.i("startTimer", "sync");
                long groupVersionCode = vs[0];
                long listVersionCode = vs[1];
                // While the server version stays newer than the local one, the entry is kept and
                // the sync repeats on the next tick.
                if (groupVersionCode > group.getmVersionCode()) {
                    //同步群信息
                    GroupManager.getInstance().updateGroupMembersInfoInDB(group);
                    //同步群列表信息
                    GroupManager.getInstance().syncGroupsListInfo(listVersionCode);
                    //群信息刷新
                    AppContextProvider.sendRefreshGroupInfoBrocast(null);
                    AppContextProvider.sendRefreshGroupListBrocast();
                    //下面为 EventBus 的发送
                    EventBusHelper.sendEvent(new GroupListRefreshEvent());
                    EventBusHelper.sendEvent(new GroupInfoRefreshEvent());
                } else {
                    Log.i("startTimer", "version is same");
                    removeGids.add(gid);
                    Log.i("MessageManager", "local group version is bigger than server, local is "
                            + group.getmVersionCode() + ",server is " + groupVersionCode);
                }
            }

        } else {
            Log.i("startTimer", "times ++");
            // The counter is reset only when the timer stops, so the timer is disposed on the
            // fourth empty tick overall, not the fourth in a row.
            counter++;
            if (counter > 3) {
                Log.i("startTimer", "stop timer");
                subscription.dispose();
                counter = 0;
            }
        }
        //remove操作
        Iterator<String> removeIt = removeGids.iterator();
        while (removeIt.hasNext()) {
            String gid = removeIt.next();
            Log.i("startTimer", "remove map");
            groupSyncVersions.remove(gid);
        }
    }

    public static void batchSaveMessages(List<ChatMessage> msgs, long beginseqno, long size) {
        if (msgs == null || msgs.size() == 0) {
            Log.w("MessageManager", "list is empty:" + msgs);
            return;
        }
        List<ContentValues> ll = new ArrayList<>(msgs.size());
        AKSessionBean session = null;
        long minSeqNo = 0;
        long maxSeqNo = 0;
        long minFetchedSeqNo = 0;
        long maxFetchedSeqNo = 0;
        boolean atBottom = true;
        for (ChatMessage msg : msgs) {
            if (msg == null) {
                Log.w("MessageManager", "chat message is null");
                continue;
            }
            // The session comes from the first non-null message only, so every message in the list
            // is treated as belonging to that same with.
            if (session == null) {
                session = SessionManager.getInstance().getAKSession(msg.getWith());
                if (null != session) {
                    minFetchedSeqNo = session.getFetchedFirstSeqNo();
                    maxFetchedSeqNo = session.getFetchedLastSeqNo();
                }

            }
            if (null != session) {
                // A fetched bound of -1 counts as unset, so the first valid seq number replaces
                // it. Messages whose seq number is not valid never move either bound.
                if ((msg.getmSeqNO() < minFetchedSeqNo && msg.isSeqNOValid()) || (minFetchedSeqNo == -1 && msg.isSeqNOValid())) {
                    minFetchedSeqNo = msg.getmSeqNO();
                }
                if ((msg.getmSeqNO() > maxFetchedSeqNo && msg.isSeqNOValid()) || (maxFetchedSeqNo == -1 && msg.isSeqNOValid())) {
                    maxFetchedSeqNo = msg.getmSeqNO();
                }
            }
            ll.add(MessageManager.getInstance().chatMessageToValues(msg));
            // maxSeqNo holds the seq number of the last message processed, which is not
            // necessarily the largest one. minSeqNo treats 0 as unset and then keeps the smallest
            // value seen.
            maxSeqNo = msg.getmSeqNO();
            if (msg.getmSeqNO() == beginseqno) {
                atBottom = false;
            }
            if (minSeqNo == 0) {
                minSeqNo = maxSeqNo;
            }
            if (maxSeqNo < minSeqNo) {
                minSeqNo = maxSeqNo;
            }
        }

        Log.i("MessageManager", "we check min seq:" + minFetchedSeqNo + ",max seq:" + maxFetchedSeqNo);

        long stamp = System.currentTimeMillis();
        long[] ret = MessageManager.getInstance().insert("im_msg_his", ll);
        // The fetched range and the unsynced set change only when the insert returned a result and
        // a session was found. Otherwise both are left untouched.
        if (ret != null && session != null) {
            StringBuilder sb = new StringBuilder();
            for (long r : ret) {
                sb.append(r + ".");
            }
            Log.i("MessageManager", "check ret:" + sb.toString());

            session.setFetchedFirstSeqNo(minFetchedSeqNo);
            session.setFetchedLastSeqNo(maxFetchedSeqNo);

            // This count includes null entries that were skipped above.
            int itemCount = msgs.size();
            if (itemCount > 0) {
                SessionManager.getInstance().updateSessionFetchedInfoSync(
                        minFetchedSeqNo, maxFetchedSeqNo, session.getWith());

                // A negative size means the page was requested downward from beginseqno. In that
                // case the whole requested span is cleared from the unsynced set when fewer rows
                // came back than asked for, or when no returned message carries beginseqno. For
                // example, beginseqno 100 with size -20 gives endseqno 81.
                if (size < 0 && (itemCount < -size || atBottom)) {
                    long endseqno = beginseqno + size + 1;
                    // The cleared span is widened down to the lowest seq number actually received.
                    // With endseqno 81 and minSeqNo 70 the span runs to 70. With minSeqNo 85 it
                    // stays at 81.
                    if (minSeqNo > 0) {
                        endseqno = Math.min(endseqno, minSeqNo);
                    }
                    session.getUnSyncToLocalSeq().removeUnSyncMsgSeq(beginseqno, endseqno);
                } else {
                    // 从未同步里移除
                    session.getUnSyncToLocalSeq().removeUnSyncMsgSeq(msgs);
                }
            }
        } else {
            Log.w("MessageManager", "session update fetch info failed");
        }

        long stamp2 = System.currentTimeMillis();
        Log.i("MessageManager", "will save message:" + ll.size() + ",consume time:" + (stamp2 - stamp) +
                ",last seq:" + maxSeqNo);
    }

    public static void batchUpdateMessageStatus(String status, ArrayList<String> uniqueIdList) {
        // The list is captured by reference and read only when the database task runs. status is
        // passed as the chatType argument.
        DbTask h = () -> updateReadStatusForList(uniqueIdList, status);
        MessageManager.getInstance().addDBHandler(h);

    }

    private void deleteMessagesBeforeSeq(String sessionId, long seqNo, Long aLong) throws Exception {
        DatabaseHelper dbHelper = getDatabase();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Removes rows of this with whose seq numbers lie in [1, seqNo). For seqNo 50 that is
            // 1 to 49. Rows with seq numbers below 1 are kept.
            String sql = "DELETE FROM im_msg_his WHERE " + "with=?" + " AND " +
                    "seq_no <?" + " AND " +
                    "seq_no >= 1";
            db.execSQL(sql, new Object[]{sessionId, String.valueOf(seqNo)});
            Log.i("MessageManager", "start delete with:" + sessionId + " seq:" + seqNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void flushPendingReadStatus(Long aLong) throws Exception {
        if (pendingMessagesByWith.keySet().size() > 0) {
            for (String with : pendingMessagesByWith.keySet()) {
                CopyOnWriteArrayList<ChatMessage> readNeedPendingMsgs = pendingMessagesByWith.get(with);
                if (readNeedPendingMsgs.size() == 0)
                    continue;
                // The messages are snapshotted and then removed with removeAll instead of clear.
                // Anything added to the CopyOnWriteArrayList after the snapshot stays pending for
                // a later round.
                ArrayList<String> retList = new ArrayList<>();
                ArrayList<ChatMessage> forRemove = new ArrayList<>();
                for (ChatMessage msg : readNeedPendingMsgs) {
                    retList.add(msg.getUniqueId());
                    forRemove.add(msg);
                }
                // All pending messages of one with are reported with the chat type of the first
                // one.
                setReadToServer(retList, with, readNeedPendingMsgs.get(0).getChatType());
                readNeedPendingMsgs.removeAll(forRemove);
            }
            // The subscription is disposed whenever the map has any key, even if every list was
            // empty.
            pendingDisposable.dispose();
        }
    }

    public static long calculateFolderSize(String dirName, ArrayList<String> exculdeDirArr) {
        long totalSize = 0;
        if (!TextUtils.isEmpty(dirName)) {
            File file = new File(dirName);
            if (!file.exists()) {
                return 0;
            }
            for (File fx : file.listFiles()) {
                try {
                    // Excluded names are matched by bare name at every depth of the recursion.
                    if (exculdeDirArr != null && exculdeDirArr.contains(fx.getName())) {
                        Log.w("MessageManager", "this name is excluded:" + fx.getName());
                        continue;
                    }
                    totalSize += fx.isFile() ?
                            fx.length() :
                            calculateFolderSize(fx.getAbsolutePath(), exculdeDirArr);
                } catch (Exception e) {
                    Log.e("MessageManager", "some file is invalid" + e);
                }
            }
        }
        return totalSize;


    }

    /**
     * If parsing or serializing fails, the input string is returned unchanged.
     */
    public static String changePreId(String attachmentStr, String uid) {
        try {
            JSONObject attachment = JSON.parseObject(attachmentStr);
            attachment.put("pre_msg_id", uid);
            attachmentStr = attachment.toJSONString();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("MessageManager", "transForm set pre_msg_id failed,error is " + e.getMessage());
        }
        return attachmentStr;
    }

    private void deleteMessagesAfterSeq(String sessionId, long seqNo, Long aLong) throws Exception {

        DatabaseHelper dbHelper = getDatabase();
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            // Removes rows of this with whose seq numbers are above seqNo. Rows with seq numbers
            // below 1 are never matched.
            String sql = "DELETE FROM im_msg_his WHERE " + "with=?" + " AND " +
                    "seq_no >?" + " AND " +
                    "seq_no >= 1";
            db.execSQL(sql, new Object[]{sessionId, String.valueOf(seqNo)});
            Log.i("MessageManager", "start delete with:" + sessionId + " seq:" + seqNo);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateIMMessageAsync2(ChatMessage msg, Long aLong) throws Exception {
        updateIMMessage(msg);
    }

    private void clearBroadcastMessages(b0_2 e) throws Exception {
        // Deletes every row whose _id is positive.
        getDatabase().execSQL("DELETE FROM broadcast_msg WHERE _id> 0");
        e.onNext(true);
        e.onComplete();
    }

    private void updateReadStatusById(String status, String id, Long aLong) throws Exception {
        ContentValues contentValues = new ContentValues();
        contentValues.put("readStatus", status);
        update("im_msg_his", contentValues, "_id=?", new String[]{id});
    }
}
