package ak.im.sdk.manager;

import adapter.ChatAdapter;

import ak.db.DatabaseHelper;
import ak.im.R;
import ak.im.module.AKImageInfo;
import ak.im.module.AKSessionBean;
import ak.im.module.AKStrException;
import ak.im.module.AKTopic;
import ak.im.module.AKey;
import ak.im.module.AppAction;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.AttachFileManageInfo;
import ak.im.module.Attachment;
import ak.im.module.BroadcastAudioMessage;
import ak.im.module.BroadcastBaseMessage;
import ak.im.module.BroadcastCardMessage;
import ak.im.module.BroadcastFileMessage;
import ak.im.module.BroadcastImageMessage;
import ak.im.module.BroadcastTxtMessage;
import ak.im.module.BroadcastVideoMessage;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.IQException;
import ak.im.module.PureLinkInfo;
import ak.im.module.ReceiveReceiptMessage;
import ak.im.module.Server;
import ak.im.module.ThirdAppInfo;
import ak.im.module.TokenException;
import ak.im.module.TransmissionBean;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.ui.activity.ActivityBaseApi;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.view.AKLinkTextView;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.uitls.GsonUtil;
import ak.im.uitls.newtransform.AKCForwardCreator;
import ak.im.uitls.newtransform.AKCForwardModel;
import ak.im.uitls.newtransform.NewTransformData;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.BitmapUtil;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.FileUtil;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import ak.im.utils.ProtobufUtils;
import ak.im.utils.StringUtils;
import ak.im.utils.ZipUtil;
import ak.view.AKeyDialog;
import ak.worker.AbstractSentResultHandler;
import ak.worker.BaseFileMsgHandler;
import ak.worker.HandlerDispatcher;
import ak.worker.MessageReliabilityManager;
import ak.worker.MessageWorker;
import ak.worker.SendFileMsgHandler;
import ak.worker.SendGroupFileMsgHandler;
import ak.worker.SendGroupTextMsgHandler;
import ak.worker.SendTextMsgHandler;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;

import api.ParseUrlApi;

import app.AppContextProvider;
import app.chat.handler.DbTask;
import app.chat.handler.DlpSendView;
import app.chat.handler.GroupReadAction;
import app.chat.handler.MucRoomRemoteDestroyHandler;
import app.chat.handler.MessageSendTask;
import app.chat.handler.SingleMessageHandler;
import app.chat.handler.SingleReadAction;
import app.chat.handler.UnstableReadAction;
import app.redpacket.RedPacketManager;

import codec.Base64Codec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.asim.protobuf.Akeychat.ChangedMessageSyncResponse;
import com.asim.protobuf.Akeychat.ChatSessionInfo;
import com.asim.protobuf.Akeychat.ChatType;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.tencent.wcdb.database.SQLiteDatabase;

import constant.ActionConstants;

import crypto.Md5Util;

import event.AttentionChangedEvent;
import event.ChatMessageEvent;
import event.CollectFinishedEvent;
import event.GroupInfoRefreshEvent;
import event.GroupListRefreshEvent;
import event.MessageRefreshEvent;
import event.MessageSendEvent;
import event.MessagesLoadedEvent;
import event.SendCardEvent;
import event.SendResultEvent;
import event.SentResponse;
import event.SessionDeleteEvent;
import event.SessionUpdateEvent;
import event.SessionUpdatedEvent;
import event.SetAllMessageEvent;
import event.ToastEventFactory;
import event.TopMessageConfirmEvent;

import events.ReadMessageEvent;
import event.ReportMessageEvent;
import app.chat.handler.SendReportMessageHandler;
import events.SessionMessagesPreloadedEvent;
import events.UnstableChatRefreshEvent;

import feedback.ThirdAppInfoApi;

import g.ComplainNoticeEvent;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import iq.CreateClassifyStanza;
import iq.DeleteClassifyStanza;
import iq.DeleteSessionStanza;
import iq.DeleteSingleChatMsgStanza;
import iq.DirectoryModifyIQ;
import iq.DirectoryQueryIQ;
import iq.DlpLimitView;
import iq.GroupAttentionQueryIQ;
import iq.MessageDirectoryQueryIQ;
import iq.MessageManagementIQ;
import iq.MessageStatusIQ;
import iq.ResetMsgsDirectoryIQ;
import iq.TopMessageIQ;
import iq.VoipSessionQueryIQ;

import j0.CheckPointAction;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import k0.ForwardContent;

import kotlin.Pair;

import listener.ForwardListener;

import observer.BaseObserver;
import observer.SimpleObserver;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.jxmpp.jid.Jid;
import org.pjsip.pjsua2.app.AKCallInfo;
import org.pjsip.pjsua2.app.CallLog;
import org.xmlpull.v1.XmlPullParser;

import packet.ChatSessionMessageBulkIQ;

import presence.AttentionPresence;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import xmpp.GroupTopMessageIQ;
import xmpp.ResponseStanza;
import xmpp.TopMessageConfirmPresence;

import y0.ChatSessionMessageStanza;
import y0.ChatSessionMessageStatusStanza;
import y0.FeedbackSessionMessageStatusStanza;

/**
 * Turns received XMPP stanzas into ChatMessage objects for single and group chats, and builds
 * broadcast messages from database rows.
 * 消息管理器
 * Manages local messages in im_msg_his and the server requests about them. sendWorker and
 * receiveWorker are static, so destroy() on any instance stops them for every instance.
 * Stores and updates chat messages in the local database, pulls message status,
 * forwards messages and builds card, image and audio messages.
 */
@SuppressWarnings("unchecked")
public class MessageManager {
    private Context context;
    private List<ChatHisBean> chatHisBeans = null;
    private List<ChatMessage> chatMessages; // 正在转发的chat 消息.
    private HashMap<String,List<String>> stringListMap;
    private HashMap<String,PureLinkInfo>pureLinkInfos;
    private HashMap<Long, AsimMiYunClassifyItem> classifyItems;
    private ConcurrentHashMap<String,ThirdAppInfo>thirdAppInfos;
    private ConcurrentMap<String,AKTopic>topicMap;
    private Map<String,String>collectMsg;
    /**
     * Written only after a main-thread check in putMsgTimestampData.
     */
    private transient HashMap<String,HashMap<String,Long>> msgTimestampData;
    /**
     * 数据库操作
     */
    private DatabaseHelper dbHelper = null;
    private static volatile Map<String, ChatMessage> messageCache;
    private static Map<String,String> destroyJids;
    /**
     * Shared by all instances; remindSendEventFinish reports finished messages to it.
     */
    private static AKCForwardCreator forwardCreator=new AKCForwardCreator();
    private boolean initialized;
    /**
     * 数据库操作的HandlerDispatcher
     */
    private HandlerDispatcher dbWorker;
    /**
     * 消息发送的handlerDispatcher
     */
    private static HandlerDispatcher sendWorker = null;
    /**
     * 消息接收的handlerDispatcher
     */
    private static HandlerDispatcher receiveWorker = null;
    private static MessageReliabilityManager reliabilityManager = null;
    private static Disposable disposableSet;
    private static Disposable subscription;
    private Disposable pendingDisposable;
    /**
     * Keyed by conversation "with". Copy-on-write lists allow iteration while messages are added.
     * Keyed by with. Holds messages whose read status is still to be sent to the server.
     */
    ConcurrentHashMap<String, CopyOnWriteArrayList<ChatMessage>> pendingMessagesByWith = new ConcurrentHashMap<>();
    /**
     * Created lazily with capacity 4 and keyed by the long form of key.hashCode().
     */
    private static LongSparseArray<JSONArray> sessionMessageCache;
    // preload task queue
    /**
     * Stays null until a task is queued elsewhere. removePreloadTask treats null as no tasks.
     */
    private static PriorityBlockingQueue<PreloadTask> preloadQueue;
    private boolean messagesLoaded = false;
    /**
     * Keyed by uid. pullLostMessages removes an entry only after a complete pull.
     */
    private static Map<String, Boolean> pullLocks = new ConcurrentHashMap<>();
    private ArrayList<ChatMessage> oldTransFormMsgs = new ArrayList<>();
    /**
     * 转发表
     */
    private JSONObject transFormTable = null;
    private HashMap<String,HashMap<String,HashMap<String,String[]>>> nestedCacheMap = new HashMap<>();
    private HashMap<String,String[]> attachmentArrays = new HashMap<>();
    /**
     * Counts timer ticks that found groupSyncVersions empty.
     */
    private static int counter = 0;
    /**
     * Holds the highest known seq no per uid; pullLostMessages reads it as the upper bound.
     */
    private static Map<String, Long> lastSeqNoMap = new HashMap<>();
    /**
     * key:群名 value:长度为2的long数组 [0]服务器端群版本号，[1]服务器端群列表版本号
     */
    private static volatile ConcurrentHashMap<String, long[]> groupSyncVersions = new ConcurrentHashMap<>();
    private HashMap<String, HashMap<String, HashMap<String, String[]>>> nestedStringArrayMap = new HashMap<>();
    private MessageWorker messageWorker;
    private static final String TAG = "MessageManager";
    private List<ChatMessage> cachedMessages;
    private static volatile HashMap<String, long[]> longArrayMap = new HashMap<>();

    /**
     * 预抓取任务
     * Tracks one session's preload progress. The state moves through the prepared, fetching and
     * finished strings.
     * Describes one session awaiting message preload. The state field holds one of the three state
     * strings below; attempts and fetchCount are left for callers to maintain.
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
        public String sessionId;
        public int remains;

        /**
         * Shared by all tasks and guarded by the class lock. It starts at 100 and only decreases
         * through reducePriority.
         * The priority is shared by all tasks, starts at 100, and drops by one on each
         * reducePriority call. No lower bound is applied.
         */
        private static volatile int priority = 100;

        /**
         * The getter and the decrement synchronize on the class so that concurrent decrements are
         * not lost.
         */
        public static synchronized int getCurrentPriority(){
            return priority;
        }

        public static synchronized void reducePriority(){
            priority-- ;
        }
    }


    /**
     * "unstable" routes the update to UnstableChatManager, and any other value updates this
     * manager's copy. The error broadcast is sent only for status "error".
     */
    private static void broadcastMessageUpdate(String param, ChatMessage karry, SentResponse messageCallback) {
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
        param.setTimestamp(curTime + StringUtils.getEmptyString());
        param.setFrom(UserManager.getInstance().getUserMe().getJID());
        param.setmAttention(StringUtils.getEmptyString());
        param.setUniqueId(StringUtils.genMessageUniqueId());
        return param;
    }


    private static void broadcastSendError(ChatMessage karry, SentResponse messageCallback) {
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


    private GroupAttentionQueryIQ createSessionRequest(String who, long start, long end) {
        AKSessionBean akSession = SessionManager.getInstance().getAKSession(who);
        // Uses the known session's id, and otherwise derives one from the peer name and the
        // account username.
        String sid = akSession != null ? akSession.getSessionId() : StringUtils.getSessionIdByName(who, AccountManager.getInstance().getUsername());
        return new GroupAttentionQueryIQ(sid, start, end);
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
    private void sendForwardAfterConfirm(AKeyDialog confirmDialog, List contacts, List deleteList, ActivityBaseApi activity, Object[] content, ForwardListener callback, ArrayList messages, boolean isActivityFinish, boolean toSessoinDetail, View view) {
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


    private Object forwardMessagesToPeers(List contacts, Object[] content, ArrayList messages, ActivityBaseApi activity, ForwardListener callback, boolean isActivityFinish, boolean toSessionDetail, String forwardType, String targetType) throws Exception {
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
            showNewname=activity.getActivity().getString(R.string.new_transform_7,showNewname);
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


    /**
     * Forwards the messages of an interrupted bulk forward again to its peers (Users or Groups);
     * onSuccess runs once every message has been sent.
     */
    public void checkRecoveryTransform(List<Object> peers, List<ChatMessage> oldMsgs, Runnable onSuccess) {
        ArrayList<ForwardContent> contents = new ArrayList<>();
        for (ChatMessage message : oldMsgs) {
            ForwardContent forwardContent = new ForwardContent();
            forwardContent.setType(NewTransformData.AKCForwardContentType.AKCForwardContentType_Message);
            forwardContent.setOrigincontent(message);
            forwardContent.setForwardcontent(message);
            contents.add(forwardContent);
        }
        String[] names = new String[peers.size()];
        for (int i = 0; i < names.length; i++) {
            Object peer = peers.get(i);
            names[i] = peer instanceof User ? ((User) peer).getName() : ((Group) peer).getSimpleName();
        }
        AKCForwardModel forwardModel = new AKCForwardModel();
        forwardModel.setContents(contents);
        forwardModel.setPeers(names);
        AKCForwardCreator creator = getForwardCreator();
        creator.setModel(forwardModel);
        creator.didSelect(names, null, success -> {
            if (success) onSuccess.run();
        }, "", false, false, "recovery");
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
                pullLocks.remove(uid);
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

            // A null result returns at once, releasing the uid's pull lock and leaving the fetched
            // seq no unchanged.
            if(messages==null){
                Log.i("MessageManager", "the pulled message from server is null");
                pullLocks.remove(uid);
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

            // The fetched last seq no never drops below curMax, even if the last page ended
            // earlier.
            pullLocks.remove(uid);
            aKSessionBean.setFetchedLastSeqNo(Math.max(temStartSeq[0], curMax));
            SessionManager.getInstance()
                    .updateSessionFetchedInfoAsync(aKSessionBean.getFetchedFirstSeqNo(),aKSessionBean.getFetchedLastSeqNo(),uid);
            break;
        }
        // the pulled messages are stored among the others: the open chat reloads to show them
        if (!saves.isEmpty()) EventBusHelper.sendEvent(new MessageRefreshEvent(null, false, false));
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

        MessageLite e2eHead = msg.getE2EHead();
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
     * Throws AKStrException when the stanza is not a GroupAttentionQueryIQ, or when the result code is
     * non-zero, using the server description as the message.
     */
    private List<ChatMessage> parseGroupAttentionResponse(Stanza base) {

        ArrayList<ChatMessage> msgList = new ArrayList<>();
        if (!(base instanceof GroupAttentionQueryIQ)) {
            throw new AKStrException("other exception");
        }
        Akeychat.GroupAttentionMessageGetResponse response = ((GroupAttentionQueryIQ) base).getmResponse();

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
                attach.setRefMsgHead(StringUtils.hexString2Bytes(msgHead));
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


    private void loadThirdAppInfo(String id, ObservableEmitter e) throws Exception {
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


    private void queryMessagesAsync(String with, String keyword, ObservableEmitter e) throws Exception {
        e.onNext(searchTextMessages(with, keyword));
        e.onComplete();
    }


    private void batchDeleteMessagesAsync(ArrayList uniqueIdList) {
        batchDeleteMessageByUniqueIdSync(uniqueIdList);
    }


    private static void saveMessageAndNotify(ChatMessage im, ObservableEmitter e) throws Exception {
        im.setId(String.valueOf(MessageManager.getInstance().saveIMMessage(im)));
        EventBus.getDefault().post(new ChatMessageEvent(im));
        e.onNext(true);
        e.onComplete();
    }


    private static void updateReadStatusForList(ArrayList ids, String chatType) {
        for (String id : (ArrayList<String>) ids)
            MessageManager.getInstance().updateReadStatusByUniqueId(id, chatType);

    }


    private static void saveMessagesWithAttachments(List messages, ObservableEmitter e) throws Exception {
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
                im.getAttachment().setReadOnly(isCanPic);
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
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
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

                        IntentManager.getSingleton().handleIntent(context, asimMessageType, jsonObject);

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
                        IntentManager.getSingleton().handleIntent(context, asimMessageType, jsonObject);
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


    private void saveBroadcastMessageAsync(BroadcastBaseMessage broadcastBaseMessage, ObservableEmitter e) throws Exception {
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
            EventBusHelper.sendEvent(new events.SessionChangedEvent(bean.getWith()));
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
        // entry. The database row is keyed by the full messageId with the key suffix, as
        // getAttachPathList reads it.
        sessionMessageCache.put(messageId.hashCode(), jsonArray);

        DatabaseHelper db = MessageManager.getInstance().getDatabase();
        String tblName = "simple_data";
        ContentValues values = new ContentValues();
        values.put("key", messageId + StringUtils.keySuffix);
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
            // removed only after the loop. The map is concurrent, as versions are added while the
            // timer walks it.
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
                    EventBusHelper.sendEvent(new events.GroupRefreshEvent());
                    EventBusHelper.sendEvent(new events.GroupInfoChangedEvent());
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


    private void clearBroadcastMessages(ObservableEmitter e) throws Exception {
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


    public static ChatMessageBuilder generateDefaultImageMessageBuilder(String srcPath) {
        // Builders start from buildNeverBurnMessage(); only the source path and content type are
        // set here.
        ChatMessageBuilder builder = buildNeverBurnMessage();
        builder.setSrcPath(srcPath).setMessageContentType("image");
        return builder;
    }







    public static ChatMessage generateOneImageMessage(String srcPath, String with,
                                                      String chatType, String destroy,
                                                      String attention, int last, String thumbnailPath,
                                                      ChatMessage transform,
                                                      ChatMessage replyMsg) {
        // Delegates with false as the extra final flag.
        return generateOneImageMessage(srcPath, with, chatType, destroy, attention, last,
                thumbnailPath, transform, replyMsg, false);
    }











    public static Observable<ChatMessage> generateOneImageMessageByRX(ChatMessageBuilder builder) {
        // Image creation runs only when the Observable is subscribed, through
        // createOneImageMessageObservable.
        return Observable.just(builder).flatMap(MessageManager::createOneImageMessageObservable);
    }


    public static ChatMessageBuilder generateDefaultVideoMessageBuilder(String srcPath, String thumbnailPath) {
        ChatMessageBuilder builder = buildNeverBurnMessage();
        builder.setMessageContentType("video").setSrcPath(srcPath)
                .setThumbnailPath(thumbnailPath);
        return builder;
    }


    public static ChatMessage generateOneVideoMessage(ChatMessageBuilder builder) {
        ChatMessage cm = new ChatMessage();
        long ts = DateUtils.getRightTime();
        String with = builder.getWith();
        boolean needEncrypt = AkeyChatUtils.needEncryption(builder.getChatType(), with);
        cm.setReadStatus("read");
        cm.setDir("send_message");
        cm.setFrom(UserManager.getInstance().getUserMe().getJID());
        cm.setType("video");
        String destoryType = builder.getDestroy();
        // The stored burn mode never holds "antiShot": it becomes "burn_after_read", and every
        // other destroy value is copied unchanged.
        if ("antiShot".equals(destoryType)) {
            cm.setDestroy("burn_after_read");
        } else {
            cm.setDestroy(destoryType);
        }
        ChatMessage transformMessage = builder.getTransform();
        // A forwarded message with stored content reuses the source attachment, and its storage is
        // rebased onto the source unique id. No thumbnail is read or generated on this path, and
        // reply content is not attached.
        if (transformMessage != null && !TextUtils.isEmpty(transformMessage.getMsgStorage())) {
            Log.d("MessageManager", "batch send msg transform");
            cm.setAttachment(transformMessage.getAttachment());
            cm.setMsgStorage(changePreId(transformMessage.getMsgStorage(),
                    transformMessage.getUniqueId()));
        } else {
            Attachment attachment = new Attachment();
            attachment.setSrcUri(builder.getSrcFilePath());
            String destImageThumb = builder.getThumbnailPath();
            Log.d("MessageManager", "thumb uri:" + destImageThumb);
            // A usable thumbnail path supplies the width and height. Otherwise a frame is taken
            // from the video and saved under a name built from the current millisecond time, and
            // that bitmap supplies the size.
            if (FileUtil.checkPathValid(destImageThumb)) {
                int[] wh = BitmapUtil.readBitmapSize(destImageThumb);
                attachment.setWidth(Integer.toString(wh[0]));
                attachment.setHeight(Integer.toString(wh[1]));
            } else {
                // no usable thumbnail given, build one from the video
                destImageThumb = FileUtil.getEmoticonPath(System.currentTimeMillis() + "");
                Bitmap thumb = BitmapUtil.getVideoThumbnail(builder.getSrcFilePath());
                // Width and height are stored as strings on the attachment, so the int is
                // concatenated with an empty string.
                attachment.setWidth(thumb.getWidth() + StringUtils.getEmptyString());
                attachment.setHeight(thumb.getHeight() + StringUtils.getEmptyString());
                BitmapUtil.saveImage(thumb, destImageThumb);
            }
            attachment.setThumbUri(destImageThumb);
            inflateReplyContent(attachment, builder.getReplyedMessage());
            attachment.setFileStatus("download");
            cm.setAttachment(attachment);
        }
        cm.setContent(StringUtils.getStrByResId(R.string.you_send_a_video));
        cm.setTime(DateUtils.getDate(ts));
        cm.setTimestamp(ts + "");
        cm.setSecurity(needEncrypt ? "encryption" : "plain");
        if (needEncrypt) {
            cm.setEncryptVer(1L);
        }
        // The security string and encryptVer 1 are set first, then setSecurity(cm, needEncrypt)
        // runs with the same flag. Plain messages never get an encryptVer.
        setSecurity(cm, needEncrypt);
        cm.setChatType(builder.getChatType());
        cm.setWith(with);
        // Every generated message gets a fresh unique id, including forwarded ones. The source id
        // only feeds changePreId.
        cm.setUniqueId(StringUtils.genMessageUniqueId());
        // DLP extras are added last, after every other field is filled, using the original source
        // file path.
        return generateOneGenFileMsgWrapper(cm, builder.getSrcFilePath());
    }


    public static ChatMessage generateOneRecordMessage(ChatMessageBuilder builder) {
        ChatMessage cm = new ChatMessage();
        long ts = DateUtils.getRightTime();
        boolean needEncrypt = AkeyChatUtils.needEncryption(builder.getChatType(), builder.getWith());
        cm.setReadStatus("read");
        cm.setDir("send_message");
        cm.setFrom(UserManager.getInstance().getUserMe().getJID());
        cm.setType("video");
        String destoryType = builder.getDestroy();
        // Same rule as video: "antiShot" is stored as "burn_after_read".
        if ("antiShot".equals(destoryType)) {
            cm.setDestroy("burn_after_read");
        } else {
            cm.setDestroy(destoryType);
        }
        ChatMessage transformMessage = builder.getTransform();
        // A forwarded message reuses the source attachment, so attType is not set on this path.
        if (transformMessage != null && !TextUtils.isEmpty(transformMessage.getMsgStorage())) {
            Log.d("MessageManager", "batch send msg transform");
            cm.setAttachment(transformMessage.getAttachment());
            cm.setMsgStorage(changePreId(transformMessage.getMsgStorage(),
                    transformMessage.getUniqueId()));
        } else {
            Attachment attachment = new Attachment();
            attachment.setSrcUri(builder.getSrcFilePath());
            String destImageThumb = builder.getThumbnailPath();
            Log.d("MessageManager", "thumb uri:" + destImageThumb);
            if (FileUtil.checkPathValid(destImageThumb)) {
                int[] wh = BitmapUtil.readBitmapSize(destImageThumb);
                attachment.setWidth(Integer.toString(wh[0]));
                attachment.setHeight(Integer.toString(wh[1]));
            } else {
                // no usable thumbnail given, build one from the video
                destImageThumb = FileUtil.getEmoticonPath("" + System.currentTimeMillis());
                Bitmap thumb = BitmapUtil.getVideoThumbnail(builder.getSrcFilePath());
                attachment.setWidth(thumb.getWidth() + StringUtils.getEmptyString());
                attachment.setHeight(thumb.getHeight() + StringUtils.getEmptyString());
                BitmapUtil.saveImage(thumb, destImageThumb);
            }
            attachment.setThumbUri(destImageThumb);
            inflateReplyContent(attachment, builder.getReplyedMessage());
            attachment.setFileStatus("download");
            // Only this path sets attType to 0; the video path leaves it unset. The message type
            // is still "video".
            attachment.setAttType(0);
            cm.setAttachment(attachment);
        }
        cm.setContent(StringUtils.getStrByResId(R.string.you_send_a_video));
        cm.setTime(DateUtils.getDate(ts));
        cm.setTimestamp("" + ts);
        cm.setSecurity(needEncrypt ? "encryption" : "plain");
        if (needEncrypt) {
            cm.setEncryptVer(1L);
        }
        setSecurity(cm, needEncrypt);
        cm.setChatType(builder.getChatType());
        cm.setWith(builder.getWith());
        cm.setUniqueId(StringUtils.genMessageUniqueId());
        return generateOneGenFileMsgWrapper(cm, builder.getSrcFilePath());
    }


    public static ChatMessageBuilder generateDefaultAudioMessageBuilder(String srcPath, int len) {
        ChatMessageBuilder builder = buildNeverBurnMessage();
        builder.setMessageContentType("audio").setSrcPath(srcPath).setAudioLen(len);
        return builder;
    }


    public static ChatMessage generateOneAudioMessage(ChatMessageBuilder builder) {
        // The builder fields are unpacked into the instance overload. The audio length comes from
        // builder.getAudioLen().
        return getInstance().generateOneAudioMessage(builder.getSrcFilePath(), builder.getWith(), builder.getChatType(),
                builder.getDestroy(), builder.getAttention(),
                builder.getAudioLen(), builder.getReplyedMessage(), builder.getTransform());
    }


    public static ChatMessage generateOneArticleMessage(IMMessage.ArticleMsgInfo info, String chatType, String with) {
        // Returns null when info is missing or chatType or with is empty. Otherwise the single
        // article is wrapped in a one-element list for the list overload.
        if (info == null || TextUtils.isEmpty(chatType) || TextUtils.isEmpty(with)) {
            Log.w("MessageManager", "illegal params,info:" + info + ",chatType:" + chatType + ",with:" + with);
            return null;
        }
        ArrayList<IMMessage.ArticleMsgInfo> infos = new ArrayList<>(1);
        infos.add(info);
        return generateOneArticleMessage(infos, chatType, with);
    }


    public static JSONArray getAttachPathList(String key){
        if(key == null){
            Log.w("MessageManager","some var is null");
            return null;
        }
        if(sessionMessageCache==null){
            sessionMessageCache = new LongSparseArray<>(4);
        }
        JSONArray attachNoEncryption;
        // Cached arrays are returned as the same instance without querying the database again.
        if ((attachNoEncryption = sessionMessageCache.get(key.hashCode())) != null) {
            return attachNoEncryption;
        }
        DatabaseHelper dbh = getInstance().getDatabase();
        if (dbh == null) {
            return null;
        }
        attachNoEncryption = dbh.queryForObject((cursor, columnIndex) -> parseJsonArrayFromCursor(cursor, columnIndex),
                "SELECT * FROM simple_data WHERE key=?", new String[]{key + StringUtils.keySuffix});
        // Null results are not cached, so a missing row or an unparsable value hits the database
        // on every call.
        if (attachNoEncryption == null) {
            return null;
        }
        sessionMessageCache.put(key.hashCode(), attachNoEncryption);
        return attachNoEncryption;
    }


    private void deleteBroadcastMsgById(long id, ObservableEmitter<Integer> emitter) throws Exception {
        // Emits the count returned by deleteByCondition for that _id, then completes. Exceptions
        // propagate to the caller.
        emitter.onNext(deleteByCondition("broadcast_msg", "_id=?", new String[]{"" + id}));
        emitter.onComplete();
    }


    public static ChatMessageBuilder generateDefaultTextMessageBuilder(String content) {
        ChatMessageBuilder builder = buildNeverBurnMessage();
        builder.setMessageContentType("text").setContent(content);
        return builder;
    }


    public static ChatMessageBuilder generateDefaultFileMessageBuilder(String srcPath, boolean imageFile) {
        ChatMessageBuilder builder = buildNeverBurnMessage();
        builder.setMessageContentType("file").setSrcPath(srcPath)
                .setImageFile(imageFile);
        return builder;
    }


    public static ChatMessageBuilder generateDefaultCardMessageBuilder(String cardName, String content) {
        ChatMessageBuilder builder = buildNeverBurnMessage();
        builder.setMessageContentType("card").setCardName(cardName).setContent(content);
        return builder;
    }


    private void deleteFileIfInUserRoot(File file) {
        if (file == null) {
            return;
        }
        String userRootPath = FileUtil.getUserRootPath();
        // Files outside the user root path are left in place. The result of delete() is ignored.
        if (userRootPath != null && !file.getAbsolutePath().startsWith(userRootPath)) {
            return;
        }
        file.delete();
    }


    public static ChatMessage generateOneCallMessage(AKCallInfo callInfo) {
        ChatMessage cm = new ChatMessage();
        cm.setStatus("success");
        // The peer is the callee name turned into a JID. Call messages are always single chat and
        // never burn.
        cm.setWith(UserManager.getJidByName(callInfo.getCallee()));
        boolean needEncrypt = AkeyChatUtils.needEncryption("single", cm.getWith());
        cm.setType("ak_call");
        cm.setDestroy("never_burn");
        cm.setTimestamp(Long.toString(DateUtils.getRightTime()));
        cm.setChatType("single");
        cm.setCallInfo(callInfo);
        cm.setContent(AKCallInfo.convertCallInfoToJson(callInfo));
        cm.setUniqueId(StringUtils.genMessageUniqueId());
        cm.setmSeqNO(-1L);
        cm.setReadStatus("read");
        cm.setDir("send_message");
        cm.setFrom(UserManager.getInstance().getUserMe().getJID());
        cm.setDestroy("never_burn");
        cm.setUniqueId(StringUtils.genMessageUniqueId());
        cm.setSecurity(needEncrypt ? "encryption" : "plain");
        if (needEncrypt) {
            cm.setEncryptVer(1L);
        }
        setSecurity(cm, needEncrypt);
        return cm;
    }


    public static ChatMessage generateOneMcuCallMessage(AKCallInfo callInfo, Group group) {
        ChatMessage cm = new ChatMessage();
        cm.setStatus("success");
        // For conference calls the peer is the group name, and encryption is decided with chat
        // type "group".
        cm.setWith(group.getName());
        boolean needEncrypt = AkeyChatUtils.needEncryption("group", cm.getWith());
        cm.setType("ak_mcu_call");
        cm.setDestroy("never_burn");
        cm.setTimestamp(Long.toString(DateUtils.getRightTime()));
        cm.setChatType("group");
        cm.setCallInfo(callInfo);
        cm.setContent(AKCallInfo.convertCallInfoToJson(callInfo));
        cm.setUniqueId(StringUtils.genMessageUniqueId());
        cm.setmSeqNO(-1L);
        cm.setReadStatus("read");
        cm.setDir("send_message");
        cm.setFrom(UserManager.getInstance().getUserMe().getJID());
        cm.setDestroy("never_burn");
        cm.setUniqueId(StringUtils.genMessageUniqueId());
        cm.setSecurity(needEncrypt ? "encryption" : "plain");
        if (needEncrypt) {
            cm.setEncryptVer(1L);
        }
        setSecurity(cm, needEncrypt);
        return cm;
    }


    @Nullable
    public static ChatMessage generateOneCardMessage(ChatMessageBuilder builder) {
        JSONObject obj = new JSONObject();
        String cardName = builder.getCardName();
        ChatMessage replyMsg = builder.getReplyedMessage();
        ChatMessage cm = new ChatMessage();
        String content = builder.getContent();
        // A non-empty content from the builder is used as is. The card JSON is built only when
        // content is empty.
        if (TextUtils.isEmpty(content)) {
            User info;
            String name;
            // A cardName containing '@' is treated as a JID and resolved to a user name for the
            // lookup below.
            if (cardName.contains("@")) {
                String tmp = UserManager.getInstance().getUserNameByJid(cardName);
                name = tmp;
            } else {
                name = cardName;
            }
            if ("single".equals(builder.getCardType())) {
                // A card of the current account comes from getUserMe(). Any other user must be
                // found by getUserInfoByName; if not, a toast is shown and null is returned.
                if (AccountManager.getInstance().getUsername().equals(name)) {
                    info = UserManager.getInstance().getUserMe();
                    if (info == null) {
                        Log.w("MessageManager", "unknown error,send card failed");
                        return null;
                    }
                } else {
                    info = UserManager.getInstance().getUserInfoByName(name, false, false);
                    if (info == null) {
                        Log.w("MessageManager", "unknown error:" + name);
                        EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(StringUtils
                                .getStrByResId(R.string.not_friend_ship_snd_card_msg_failed)));
                        return null;
                    }
                }
                // split off the server id after '#'
                String serverGroupId = null;
                // Example: "alice#srv1" gives name "alice" and serverId "srv1". Without a second
                // part, cardName is kept whole and no serverId is written.
                if (!TextUtils.isEmpty(cardName) && cardName.contains("#")) {
                    String[] infos = cardName.split("#");
                    if (infos.length > 1) {
                        serverGroupId = infos[1];
                        cardName = infos[0];
                    }
                }
                obj.put("name", cardName);
                obj.put("nickname", info.getDisplayNickName());
                obj.put("akeyid", info.getAkeyId());
                obj.put("photo_thumb_url", info.getHeadImgThumb());
                obj.put("card_type", "single");
                if (!TextUtils.isEmpty(serverGroupId)) {
                    obj.put("serverId", serverGroupId);
                }
                // The builder is filled back with the resolved card fields so callers see the same
                // data as the JSON.
                builder.setCardAKeyID(info.getAkeyId()).setCardNickname(info.getNickName())
                        .setCardType("single").setCardAvatarUrl(info.getHeadImgThumb());
            } else if ("group".equals(builder.getCardType())){
                Group group = GroupManager.getInstance().getGroupBySimpleName(name);
                // If the group is not found locally, a toast is shown and no message is created.
                if(group==null || name == null){
                    EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(R.string.exclude_in_group_cannt_snd_card_msg)));
                    return null;
                }
                obj.put("name", name);
                obj.put("nickname", group.getNickName());
                obj.put("akeyid", group.getAkeyId());
                obj.put("photo_thumb_url", group.getAvatarUrl());
                obj.put("card_type", "group");
                builder.setCardAKeyID(group.getAkeyId()).setCardNickname(group.getNickName())
                        .setCardType("group").setCardAvatarUrl(group.getAvatarUrl());
            } else if ("channel".equals(builder.getCardType())) {
                // Channel and bot cards take their fields from the builder as given, with no
                // lookup.
                obj.put("name", cardName);
                obj.put("nickname", builder.getCardNickname());
                obj.put("akeyid", builder.getCardAKeyID());
                obj.put("photo_thumb_url", builder.getCardAvatarUrl());
                obj.put("card_type", "channel");
            } else if ("bot".equals(builder.getCardType())) {
                obj.put("name", cardName);
                obj.put("nickname", builder.getCardNickname());
                obj.put("akeyid", builder.getCardAKeyID());
                obj.put("photo_thumb_url", builder.getCardAvatarUrl());
                obj.put("card_type", "bot");
            }
            // An unrecognised card type leaves obj empty, so the content becomes "{}".
            content = obj.toString();
            Log.i("MessageManager", "content:" + content);
        }
        boolean needEncrypt = AkeyChatUtils.needEncryption(builder.getChatType(), builder.getWith());
        cm.setReadStatus("read");
        cm.setDir("send_message");
        cm.setFrom(UserManager.getInstance().getUserMe().getJID());
        cm.setType("card");
        cm.setDestroy("never_burn");
        cm.setmAttention(builder.getAttention());
        cm.setContent(content);
        cm.loadsCardInfo(content);
        cm.setTime(DateUtils.getDate(DateUtils.getRightTime()));
        cm.setTimestamp("" + DateUtils.getRightTime());
        cm.setSecurity(needEncrypt ? "encryption" : "plain");
        if (needEncrypt) {
            cm.setEncryptVer(1L);
        }
        setSecurity(cm, needEncrypt);
        cm.setChatType(builder.getChatType());
        cm.setWith(builder.getWith());
        cm.setUniqueId(StringUtils.genMessageUniqueId());
        // A reply attachment is added only when replying. Otherwise the card message has no
        // attachment.
        if (replyMsg != null) {
            Attachment attachment = new Attachment();
            inflateReplyContent(attachment, replyMsg);
            cm.setAttachment(attachment);
        }
        return cm;
    }


    public static ChatMessage generateOneShareWebMessage(ChatMessageBuilder builder) {
        ChatMessage replyMsg = builder.getReplyedMessage();
        ChatMessage cm = new ChatMessage();
        Akeychat.AKWebShare.Builder webShareBuilder = Akeychat.AKWebShare.newBuilder();
        webShareBuilder.setTitle(builder.getWebTitle());
        webShareBuilder.setDescription(builder.getWebDes());
        webShareBuilder.setWebUrl(builder.getWebUrl());
        webShareBuilder.setWebLogoUrl(builder.getWebThumbUrl());
        webShareBuilder.setAppId(builder.getAppId());
        webShareBuilder.setAppName(builder.getAppName());
        webShareBuilder.setAppSmallIcon(builder.getAppIcon());
        // The web share is sent as a Base64-encoded protobuf, which is then parsed back into the
        // message by loadShareInfoFromContent.
        String content = Base64Codec.encodeBytes(webShareBuilder.build().toByteArray());
        boolean needEncrypt = AkeyChatUtils.needEncryption(builder.getChatType(), builder.getWith());
        cm.setReadStatus("read");
        cm.setDir("send_message");
        cm.setFrom(UserManager.getInstance().getUserMe().getJID());
        cm.setType("webpage");
        cm.setDestroy("never_burn");
        cm.setmAttention(builder.getAttention());
        cm.setContent(content);
        cm.loadShareInfoFromContent(content);
        cm.setTime(DateUtils.getDate(DateUtils.getRightTime()));
        cm.setTimestamp("" + DateUtils.getRightTime());
        cm.setSecurity(needEncrypt ? "encryption" : "plain");
        if (needEncrypt) {
            cm.setEncryptVer(1L);
        }
        setSecurity(cm, needEncrypt);
        cm.setChatType(builder.getChatType());
        cm.setWith(builder.getWith());
        cm.setUniqueId(StringUtils.genMessageUniqueId());
        if (replyMsg != null) {
            Attachment attachment = new Attachment();
            inflateReplyContent(attachment, replyMsg);
            cm.setAttachment(attachment);
        }
        return cm;
    }



    @NonNull
    public static ChatMessage generateOneTextMessage(String content, String chatType, String with,
                                                     String destroy, ChatMessage replyMsg,
                                                     String attention) {
        ChatMessage cm = new ChatMessage();
        boolean needEncrypt = AkeyChatUtils.needEncryption(chatType, with);
        long ts = DateUtils.getRightTime();
        // For "unstable" chats an empty ChatMessage is returned so that the @NonNull contract
        // holds. No field is set on it, not even a unique id.
        if ("unstable".equals(chatType)) {
           return cm;
        }
        // The reply attachment is set before the other fields. Text messages without a reply have
        // no attachment.
        if (replyMsg != null) {
            Attachment attachment = new Attachment();
            inflateReplyContent(attachment, replyMsg);
            cm.setAttachment(attachment);
        }
        cm.setReadStatus("read");
        cm.setDir("send_message");
        cm.setFrom(UserManager.getInstance().getUserMe().getJID());
        cm.setType("text");
        cm.setDestroy(destroy);
        cm.setmAttention(attention);
        cm.setContent(content);
        cm.setTime(DateUtils.getDate(ts));
        cm.setTimestamp(ts + "");
        cm.setSecurity(needEncrypt ? "encryption" : "plain");
        if (needEncrypt) {
            cm.setEncryptVer(1L);
        }
        setSecurity(cm, needEncrypt);
        cm.setChatType(chatType);
        cm.setWith(with);
        cm.setUniqueId(StringUtils.genMessageUniqueId());
        return cm;
    }


    public static ChatMessage generateOneGenFileMsgWrapper(ChatMessage cm, String srcPath) {
        // Mutates and returns the same instance given.
        DLPManger.generateOneGenFileMsgExtra(cm, srcPath);
        return cm;
    }


    private void deleteMessageAttachments(ChatMessage chatMessage) {
        deleteAttachmentFiles(chatMessage);
    }


    private ChatMessage parseStanzaToChatMessage(Stanza packet) {
        ChatMessage cm;
        // Anything other than a Message is ignored and gives null.
        if (!(packet instanceof Message)) {
            Log.w("MessageManager", "packet is not message, don't parse this message.");
            return null;
        }
        Message message = (Message) packet;
        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        String uniqueId = (String) properties.get("message.prop.id");
        // If a message with this unique id is already stored, that stored copy is returned and the
        // stanza is not parsed again.
        cm = getOneMessageByUniqueId(uniqueId);
        if (cm != null) {
            return cm;
        }
        String ctrlType = (String)properties.get("message.prop.ctrl.msgtype");
        String chatType = (String)properties.get("message.prop.chattype");
        String rawType = (String)properties.get("message.prop.type");
        // Media control types split by chat type. Generalized single chats go through
        // parseRawMessage; all others go through parseChatMessage.
        if ("image".equals(ctrlType) || "audio".equals(ctrlType) ||
                "video".equals(ctrlType) || "file".equals(ctrlType)) {
            if (ChatMessage.isGeneralizedSingleMessage(chatType)) {
                // 一对一单发类型消息
                cm = parseRawMessage(message);
            } else {
                cm = parseChatMessage(message);
            }
        } else if ("message.prop.type.chat".equals(rawType)
                || "card".equals(ctrlType)
                || "redpocket".equals(ctrlType)
                || "articles".equals(ctrlType)) {
            cm = parseChatTypeMessage(message);
        } else {
            Log.w("MessageManager", "ctrlType:" + ctrlType + " chatType:" + chatType + " type:" + rawType);
            cm = null;
        }
        return cm;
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
            // the collector is made before the send, so a quick reply is not missed
            result = connection.createStanzaCollectorAndSend(new StanzaIdFilter(mStatusStanza.getStanzaId()), mStatusStanza)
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
                // A slow pull is reported only when a checkpoint action exists and its totalTime
                // exceeds 3000.
                if (action.totalTime() > 3000) {
                    AKCCheckPoint.reportException(AKCCheckPoint.AKCReportException.AKCReportException_PullMessageStatusWarnning.getValue(),
                            String.format("%s|%s|{%d:%d}|%d", pullID, sessionId, startSeqNo, endSeqNo, action.totalTime()));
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
            // This pull waits a fixed 30 * 1000 = 30000 ms instead of the default reply timeout
            // used by the status pulls; the collector is made before the send, so a quick reply
            // is not missed.
            result = connection.createStanzaCollectorAndSend(new StanzaIdFilter(mMessageStanza.getStanzaId()), mMessageStanza)
                    .nextResult(30 * 1000);

        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        CheckPointAction action = AKCCheckPoint.endCheckActionSinglePoint(pullID);
        if (result instanceof ChatSessionMessageStanza) {
            if (action != null) {
                if (action.totalTime() > 3000) {
                    AKCCheckPoint.reportException(AKCCheckPoint.AKCReportException.AKCReportException_PullMessageWarnning.getValue(),
                            String.format("%s|%s|{%d:%d}|%d", pullID, sessionId, startId, endId, action.totalTime()));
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
            pullChatMessageIfNecessary(msg, type);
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


    /**
     * Builds a "sign_in" ChatMessage from the packet's Jive properties. The body is expected to be
     * a Base64-encoded MucSignInInfo protobuf; if it fails to decode, the message is still
     * returned without sign-in info.
     */
    private static ChatMessage parseSignInMessage(Message param) {
        Message packet = (Message) param;
        Map<String, Object> properties = JivePropertiesManager.getProperties(packet);
        String from = getJid(packet, true);
        String name = from.split("@")[0];
        String time = (String) properties.get("message.prop.time");
        String deviceHD = (String) properties.get("message.prop.source_device");
        String uniqueId = (String) properties.get("message.prop.id");
        String msgType = (String) properties.get("message.prop.ctrl.msgtype");
        String destroy = (String) properties.get("message.prop.destroy");
        // A missing or empty destroy property means the message never burns.
        if(TextUtils.isEmpty(destroy))destroy = "never_burn";
        String dir;
        String with = (String) properties.get("message.prop.with");
        String attention = (String) properties.get("message.prop.attention");
        String atJids = (String) properties.get("message.prop.at");
        String security = (String) properties.get("message.prop.security");
        String chatType = (String) properties.get("message.prop.chattype");
        String timestamp = (String) properties.get("message.prop.timestamp");
        //get reply info
        String refUid = (String) properties.get("message.prop.ref_uid");
        String refSrc = (String) properties.get("message.prop.ref_src");
        String refBody = (String) properties.get("message.prop.ref_body");
        String refMsgHead = (String) properties.get("message.prop.ref_original_msg_head");
        String refMsgType = (String) properties.get("message.prop.ref_original_msg_type");

        String seqNo = (String) properties.get("message.prop.seqNo");
        long encryptVer = -1;
        Object object = properties.get("message.prop.encryptVer");
        // encryptVer may arrive as a Long or as a numeric String. Any other type, or none, leaves
        // it at -1.
        if (object instanceof Long){
            encryptVer = (Long) object;
        }else if(object instanceof String){
            encryptVer = Long.parseLong((String) object);
        }
        ChatMessage chatMessage = new ChatMessage();
        Log.i("MessageManager", "ctrl type:" + msgType+","+properties.get("message.prop.im.msgtype"+""));
        //set basic information of message
        chatMessage.setUniqueId(uniqueId);
        //设置发送方向
        boolean isMyMsg = false;
        // Direction comes from comparing the sender's local part with our username. Our own
        // messages, for example from another device, are stored as sent and already read.
        if (AccountManager.getInstance().getUsername().equals(name)){
            dir = "send_message";
            chatMessage.setDir(dir);
            chatMessage.setReadStatus("read");
            isMyMsg = true;
        }else{
            dir = "recv_message";
            chatMessage.setDir(dir);
        }
        long mSeqNo = -1;
        // A missing or non-numeric seqNo is logged and stored as -1 instead of dropping the
        // message.
        try {
            mSeqNo = Long.parseLong(seqNo);
        }catch (Exception e){
            e.printStackTrace();
            Log.w("MessageManager", "this message is:" + packet.toXML(null));
        }
        chatMessage.setmSeqNO(mSeqNo);
        chatMessage.setFrom(from);
        chatMessage.setWith(with);
        chatMessage.setDestroy(destroy);
        chatMessage.setmAttention(attention);
        chatMessage.setFromHD(deviceHD);
        // An "attention" message from someone else is treated as mentioning only us. Our own
        // attention messages keep the received at list.
        String finalAtJids = "attention".equals(attention) && !isMyMsg?
                "[\"" + AccountManager.getInstance().getUsername() + "\"]":atJids;
        try {
            JSONArray beAtJids = (JSONArray) JSON.parse(finalAtJids);
            chatMessage.setmBeAtJidsList(beAtJids);
        } catch (JSONException e) {
            Log.w("MessageManager", "recv one at_message,parse be at jids failed");
        }
        chatMessage.setChatType(chatType);
        // This uses contains, so any security value with "encryption" in it, "raw_encryption"
        // included, counts as encrypted here. parseChatMessage uses an exact match.
        boolean encrypt = security.contains("encryption");
        String content = packet.getBody();
        chatMessage.setSecurity(security);
        if (TextUtils.isEmpty(refBody)){
            refBody = null;
        }
        try {
            chatMessage.setInInfo(Akeychat.MucSignInInfo.parseFrom(Base64Codec.decode(packet.getBody())));
        }catch (Exception e){
            e.printStackTrace();
            Log.w("MessageManager","parse message body failed"+packet.toXML(null));
        }
        String beAtJids = chatMessage.getmBeAtJidsList()!=null?chatMessage.getmBeAtJidsList().toString():"";
        // This is a substring match on the list's JSON text. If our username appears anywhere in
        // it, the list is narrowed to just us.
        if (beAtJids.contains(AccountManager.getInstance().getUsername())){
            String atJid = "[\"" + AccountManager.getInstance().getUsername() + "\"]";
            JSONArray beAtJidsList;
            try {
                beAtJidsList = (JSONArray) JSON.parse(atJid);
                chatMessage.setmBeAtJidsList(beAtJidsList);
            } catch (JSONException e) {
                Log.w("MessageManager", "recv one at_message,parse be at jids failed");
            }
        }
        chatMessage.setContent(content);
        chatMessage.setType("sign_in");
        setSecurity(chatMessage, encrypt);
        // A reply is attached only when uid, source and body are all present. The body was set to
        // null above if it was empty.
        if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc) && !TextUtils.isEmpty(refBody)) {//reply a message
            Log.i("MessageManager", "recv reply-message and package local message.");
            if (AccountManager.getInstance().getUsername().equals(refSrc.split("@")[0])){
                chatMessage.setReplyInfo("replyMe");
            }
            attachReplyReference(chatMessage,refUid,refSrc,refBody,refMsgType,null);
        }
        chatMessage.setStatus("success");

        // With no sender time, the local clock is used. The timestamp is then derived from that
        // time.
        if (time == null || time.length() == 0){
            time = DateUtils.getCurDateStr();
            Log.e("MessageManager","time is error!  local time:"+time);
        }
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp=DateUtils.dateToStr(time);
        }

        chatMessage.setTime(time);
        chatMessage.setTimestamp(timestamp);
        getInstance().handleTopicInText(chatMessage.getContent(),chatMessage.getWith(),chatMessage.getChatType());
        return chatMessage;
    }

    /**
     * Parses a chat message whose body is an Attachment. It returns null when the sender or group
     * is unknown, when decryption fails or throws, or when the body does not load as an
     * Attachment. The displayed content is then replaced with a localized placeholder for each
     * media type.
     */
    private static ChatMessage parseChatMessage(Message param) {
        Message packet = (Message) param;
        Map<String, Object> properties = JivePropertiesManager.getProperties(packet);
        String from = getJid(packet, true);
        String name = from.split("@")[0];
        String username = AccountManager.getInstance().getUsername();
        String time = (String) properties.get("message.prop.time");
        String with = (String) properties.get("message.prop.with");
        String destroy = (String) properties.get("message.prop.destroy");
        String attention = (String) properties.get("message.prop.attention");
        String security = (String) properties.get("message.prop.security");
        String chatType = (String) properties.get("message.prop.chattype");
        String msgType = (String) properties.get("message.prop.ctrl.msgtype");
        String uniqueId = (String) properties.get("message.prop.id");
        String akey = (String) properties.get("message.prop.akey");

        String timestamp = (String) properties.get("message.prop.timestamp");
        String atJids = (String) properties.get("message.prop.at");
        String deviceHD = (String) properties.get("message.prop.source_device");
        //get reply info
        String refUid = (String) properties.get("message.prop.ref_uid");
        String refSrc = (String) properties.get("message.prop.ref_src");
        String refBody = (String) properties.get("message.prop.ref_body");
        String refMsgHead = (String) properties.get("message.prop.ref_original_msg_head");
        String refMsgType = (String) properties.get("message.prop.ref_original_msg_type");
        String seqNo = (String) properties.get("message.prop.seqNo");
        String msgStorage = (String)properties.get("message.prop.storage");
        long encryptVer = -1;
        Object object = properties.get("message.prop.encryptVer");
        if (object instanceof Long){
            encryptVer = (Long) object;
        }else if(object instanceof String){
            encryptVer = Long.parseLong((String) object);
        }
        ChatMessage chatMessage = new ChatMessage();
        //set basic information of message
        chatMessage.setUniqueId(uniqueId);
        // who may open the file (DLP): absent = everyone
        String dlp = (String) properties.get("message.prop.dlp");
        if (dlp != null) {
            DLPManger.putMsgDLPInfo(uniqueId, JSON.parseArray(dlp, String.class));
        }
        //设置发送方向
        String dir;
        boolean isMyMsg = false;
        if (username.equals(name)){
            dir = "send_message";
            chatMessage.setDir(dir);
            chatMessage.setReadStatus("read");
            isMyMsg = true;
        }else{
            dir = "recv_message";
            chatMessage.setDir(dir);
        }
        long mSeqNo = -1;
        try {
            mSeqNo = Long.parseLong(seqNo);
        }catch (Exception e){
            e.printStackTrace();
            Log.w("MessageManager", "this message is:" + packet.toXML(null));
        }
        chatMessage.setmSeqNO(mSeqNo);
        chatMessage.setFrom(from);
        chatMessage.setWith(with);
        chatMessage.setDestroy(destroy);
        chatMessage.setmAttention(attention);
        chatMessage.setFromHD(deviceHD);
        chatMessage.setMsgStorage(msgStorage);
        // Unlike the sign-in path, this does not exclude our own messages: any "attention" message
        // gets an at list of just us.
        String finalAtJids = "attention".equals(attention)?
                "[\"" + AccountManager.getInstance().getUsername() + "\"]":atJids;
        try {
            JSONArray beAtJids = (JSONArray) JSON.parse(finalAtJids);
            chatMessage.setmBeAtJidsList(beAtJids);
        } catch (JSONException e) {
            Log.w("MessageManager", "receive one at_message,parse be at jids failed");
        }
        chatMessage.setChatType(chatType);
        chatMessage.setSecurity(security);
        boolean encrypt = "encryption".equals(chatMessage.getSecurity());
        setSecurity(chatMessage, encrypt);
        // Content starts empty and is set only after decryption succeeds.
        chatMessage.setContent("");

        if(time == null||time.length()==0){
            time = DateUtils.getCurDateStr();
            Log.e("MessageManager","time is error!  local time:"+time);
        }
        if (timestamp==null||timestamp.isEmpty())timestamp=DateUtils.dateToStr(time);

        chatMessage.setTime(time);
        chatMessage.setTimestamp(timestamp);
        chatMessage.setType(msgType);
        String content = "";
        // decrypted header of the referenced message, only set for new group encryption
        String decryptedRefMsgHead = null;
        if(security == null){
            Log.w("MessageManager","this illegal message" + packet.toXML(null));
        }
        if (encrypt) {
            try {
                // Versions recognized by AKeyManager use the group E2E format. Other encrypted
                // messages fall back to the working key and the per-message akey.
                boolean newEncMsg = AKeyManager.getInstance().isIncluded(encryptVer);
                User p = null;
                if (isMyMsg){
                    p = UserManager.getInstance().getUserMe();
                }else {
                    // The last two flags depend on whether the message uses the new format. Their
                    // meaning lives in UserManager.
                    p = UserManager.getInstance().getUserInfoByName(name,newEncMsg,!newEncMsg);
                }
                Group g = GroupManager.getInstance().getGroupBySimpleName(with.split("@")[0]);
                if (p == null){
                    Log.w("MessageManager","this guy do not in this group,ignore this message"+packet.toXML(null));
                    return null;
                }
                if (g == null){
                    Log.w("MessageManager","g is null so will ignore this msg");
                    return null;
                }
                chatMessage.setSecurity(security);
                if (newEncMsg){
                    chatMessage.setEncryptVer(encryptVer);
                    chatMessage.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(packet.getBody())));
                    // The result holds the content first, then optionally the decrypted reply body
                    // and the decrypted reply header. A null result drops the message.
                    String []tmp = AKeyManager.getInstance().decryptGroup(g,chatMessage,refBody,refMsgHead);
                    if (tmp == null){
                        Log.w("MessageManager","encrypted data is null so ignore this msg");
                        return null;
                    }else {
                        content = tmp[0];
                        refBody = tmp.length>1 ? tmp[1] : null;
                        decryptedRefMsgHead = tmp.length>2 ? tmp[2] : null;
                    }
                }else if (AKeyManager.getInstance().getWorkingAKey()!=null) {
                    // The reply body is decrypted with the same sender and akey as the main
                    // content.
                    content = AKeyManager.getInstance().decryptData(p,packet.getBody(),akey).trim();
                    if (!TextUtils.isEmpty(refBody)){
                        refBody = AKeyManager.getInstance().decryptData(p,refBody,akey).trim();
                    }
                }else {
                    // With no working key the body stays ciphertext and the message is marked
                    // hidden.
                    Log.w("MessageManager", "working key is null parse g file");
                    content = packet.getBody();
                    chatMessage.setSecurity("raw_encryption");
                    chatMessage.setStatus("hide");
                    if (TextUtils.isEmpty(refBody)){
                        refBody = null;
                    }
                }
            } catch (Exception   e) {
                e.printStackTrace();
                return null;
            }
        }else{
            content = packet.getBody();
            Log.i("MessageManager", "not encryption");
            chatMessage.setSecurity(security);
            if (TextUtils.isEmpty(refBody)){
                refBody = null;
            }
        }
        chatMessage.setContent(content);
        Attachment att = null;
        // A message marked raw_encryption (received so, or kept encrypted for want of a working
        // key) is returned with its body as content and no attachment.
        if("raw_encryption".equals(chatMessage.getSecurity())){
            return chatMessage;
        }else {
            att = Attachment.loads(content);
            if (att == null){
                Log.w("MessageManager","att is null");
                return null;
            }
        }
        boolean readOnly = att.isReadOnly();
        // decryptedRefMsgHead is non-null only on the new group-encryption path.
        if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc) && !TextUtils.isEmpty(refBody)){//reply a message
            if (AccountManager.getInstance().getUsername().equals(refSrc.split("@")[0])){
                chatMessage.setReplyInfo("replyMe");
            }
            attachReplyReference(chatMessage,att,refUid,refSrc,refBody,refMsgType,decryptedRefMsgHead);
        }
        if("image".equals(msgType)||"video".equals(msgType)){
            // The original URI is kept only for anti-shot media (antiShot == 1).
            if(att.getAntiShot() != 1)
                att.setOriginUri("");
            String parentSrcUri;
            if("video".equals(msgType)){
                parentSrcUri = FileUtil.getVideoPathByWith(with);
                if("recv_message".equals(chatMessage.getDir()))
                    chatMessage.setContent(StringUtils.getStrByResId(R.string.get_a_video));
                else
                    chatMessage.setContent(StringUtils.getStrByResId(R.string.you_send_a_video));
                // Video source files always get the ".decr" suffix, whatever the security type.
                String fullName = FileUtil.getVideoPathByWith(with)+att.getKey() + ".decr";
                att.setSrcUri(fullName);
            }else{
                parentSrcUri = FileUtil.getImagePathByWith(with,readOnly);
                // A non-zero original text length marks a burn-after-reading image, which gets its
                // own placeholder text.
                if(att.getOriginTextLen() != 0){
                    if("recv_message".equals(chatMessage.getDir()))
                        chatMessage.setContent(StringUtils.getStrByResId(R.string.get_a_burn_message));
                    else
                        chatMessage.setContent(StringUtils.getStrByResId(R.string.you_send_a_burn));
                }else{
                    if("recv_message".equals(chatMessage.getDir()))
                        chatMessage.setContent(StringUtils.getStrByResId(R.string.get_a_picture));
                    else
                        chatMessage.setContent(StringUtils.getStrByResId(R.string.you_send_a_picture));
                }
                // For anti-shot images the local source file is named from the original key, not
                // the attachment key.
                String srcKey = att.getAntiShot() == 1 ? att.getOriginKey() : att.getKey();
                String srcImageName = BitmapUtil.getLocalSrcImageNameByKey(srcKey);
                // With readOnly the image directory may differ. parentSrcUri above was built with
                // the same flag, so the thumbnail sits beside the source.
                String fullName = FileUtil.getImagePathByWith(with,readOnly)+srcImageName;
                att.setSrcUri(fullName);
            }
            String thumbImageName = BitmapUtil.getLocalSrcImageNameByKey(att.getThumbKey());
            String thumbFullName=parentSrcUri+thumbImageName;
            att.setThumbUri(thumbFullName);
            chatMessage.setAttachment(att);
            chatMessage.setStatus("success");
            return chatMessage;
        }else if("audio".equals(msgType)){
            if("recv_message".equals(chatMessage.getDir()))
                chatMessage.setContent(StringUtils.getStrByResId(R.string.get_a_voice));
            else
                chatMessage.setContent(StringUtils.getStrByResId(R.string.you_send_a_voice));
            // Encrypted audio gets the ".decr" suffix, plain audio does not. Any other security
            // value leaves the source URI unset.
            if("encryption".equals(security)) {
                String srcAudioName = BitmapUtil.getLocalSrcImageNameByKey(att.getKey());
                String fullName = FileUtil.getAudioPathByWith(with)+srcAudioName+ ".decr";
                att.setSrcUri(fullName);
            }
            else if("plain".equals(security)) {
                String srcAudioName = BitmapUtil.getLocalSrcImageNameByKey(att.getKey());
                String fullName = FileUtil.getAudioPathByWith(with)+srcAudioName;
                att.setSrcUri(fullName);
            }
            else {
                Log.w("MessageManager", "other security type:" + security);
            }
        }
        else if("file".equals(msgType)){
            if("recv_message".equals(chatMessage.getDir()))
                chatMessage.setContent(StringUtils.getStrByResId(R.string.get_a_file));
            else
                chatMessage.setContent(StringUtils.getStrByResId(R.string.you_send_a_file));
            // New file messages always start as not downloaded. Their thumbnail path is the same
            // for encrypted and plain messages.
            att.setFileStatus("undownload");
            if(!TextUtils.isEmpty(att.getThumbKey())){
                String srcAudioName = BitmapUtil.getLocalSrcImageNameByKey(att.getThumbKey());
                if("encryption".equals(security)) {
                    String fullName = FileUtil.getUserFilePath()+srcAudioName;
                    att.setThumbUri(fullName);
                }else if("plain".equals(security)) {
                    String fullName = FileUtil.getUserFilePath()+srcAudioName;
                    att.setThumbUri(fullName);
                }
            }
        }
        chatMessage.setAttachment(att);
        if (!"raw_encryption".equals(chatMessage.getSecurity())){
            chatMessage.setStatus("success");
        }
        return chatMessage;
    }


    private static ObservableSource createOneImageMessageObservable(ChatMessageBuilder builder) throws Exception {
        return Observable.just(generateOneImageMessage(builder));
    }


    /**
     * Acts only on messages pending in the collect map. Others are ignored. seqNoStr must be
     * numeric, or Long.parseLong throws.
     */
    public static void handleAKCloudFavoriteEvent(String msgUniqueId,String seqNoStr) {
        Map<String,String> map = getInstance().getCollectMsg();
        if(map.get(msgUniqueId)==null)
            return;

        Log.i("MessageManager", "collect msg " + msgUniqueId + " to collection");
        List<Long> ls = new ArrayList<>();
        ls.add(Long.parseLong(seqNoStr));
        // Moves the message into directory 1 and updates the local counters of directories 0 and 1
        // to match.
        getInstance().resetMsgsDirectory(1L,ls)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(new BaseObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        if (aBoolean){
                            AsimMiYunClassifyItem noclass = getInstance().getClassifyItem(0L);
                            AsimMiYunClassifyItem shoucang = getInstance().getClassifyItem(1L);
                            if(noclass!=null){
                                noclass.setCount(noclass.getCount()-1);
                            }
                            if(shoucang!=null){
                                shoucang.setCount(shoucang.getCount()+1);
                            }
                            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(R.string.collect_success)));
                        }else {
                            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(R.string.collect_fail)));
                        }
                        // The pending entry is removed only after a result arrives. On error it
                        // stays in the map.
                        getInstance().getCollectMsg().remove(msgUniqueId);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // CollectFinishedEvent is sent on both error and completion, so listeners
                        // always learn when the attempt ends.
                        EventBusHelper.sendEvent(new CollectFinishedEvent());
                    }

                    @Override
                    public void onComplete() {
                        EventBusHelper.sendEvent(new CollectFinishedEvent());
                    }
                });
    }


    /**
     * Emits exactly one message, then completes the emitter.
     */
    private void emitOneImageMessage(Uri uri, String with, String text, String thumbKey, String srcKey, int antiShot, String uniqueId, ChatMessage replyMsg, ObservableEmitter<ChatMessage> emitter)throws Exception {
        ChatMessage message;
        message = generateOneImageMessage(uri,with,text,thumbKey,srcKey,antiShot,uniqueId,replyMsg,null);
        emitter.onNext(message);
        emitter.onComplete();
    }


    /**
     * Copies reply-reference fields from replyToMsg into the outgoing attachment. A null
     * replyToMsg leaves it unchanged.
     */
    public static void inflateReplyContent(Attachment message, ChatMessage replyToMsg) {
        if (replyToMsg != null){
            message.setRefUid(replyToMsg.getUniqueId());
            // For feedback chats the reference source is mapped through UserManager instead of
            // using the raw sender.
            message.setRefSrc("feedback".equals(replyToMsg.getChatType())?
                    UserManager.getFeedBackWithByJid(replyToMsg.getFrom()):replyToMsg.getFrom());
            message.setRefBody(replyToMsg.getContent());
            message.setRefMsgType(replyToMsg.getType());
            if ("image".equals(replyToMsg.getType())|"video".equals(replyToMsg.getType())
                    |"audio".equals(replyToMsg.getType())|"file".equals(replyToMsg.getType())){
                Attachment att = replyToMsg.getAttachment();
                if (att!=null){
                    // For media, the reference body becomes the attachment's dump, but only if
                    // that dump loads back. The E2E head is copied alongside it. Otherwise the
                    // text content set above remains.
                    String data = att.dumps(false);
                    Attachment or = Attachment.loads(data);
                    if (or!=null){
                        message.setRefBody(data);
                        message.setRefMsgHead(replyToMsg.getE2EHead().toByteArray());
                    }
                }
            }
        }
    }


    /**
     * 初始化消息处理worker
     * */
    public static void initWorker(){
        if(sendWorker==null){
            sendWorker = new HandlerDispatcher();
            sendWorker.initilize("XMPP-SENDER");
        }
        if(receiveWorker==null){
            receiveWorker = new HandlerDispatcher();
            receiveWorker.initilize("XMPP-RECVER");
        }
        if(reliabilityManager==null){
            reliabilityManager = MessageReliabilityManager.getInstance();
            reliabilityManager.initialize("message reliability");
        }


    }


    public static boolean isFromOtherBox(String sender){
        // A sender counts as from another box whenever a server id is known for its jid.
        return !TextUtils.isEmpty(AccountManager.getInstance().getServerIdByJid(sender));
    }

    /**
     * 是否正在销毁中
     * */
    public static boolean isInDestroy(String uniqueid){
        // With no destroy map yet, or an empty id, nothing is being destroyed.
        if (destroyJids == null)
            return false;
        if(TextUtils.isEmpty(uniqueid))
            return false;
        if(destroyJids.containsKey(uniqueid))
            return true;
        return false;
    }




    /**
     * 判断是否为新返回的加密消息
     * */
    public static boolean isNewEncMsg(Attachment att){
        // Only attachment version 1 counts as the new encrypted format. A null attachment does
        // not.
        return att!=null && att.getVerson() == 1;
    }


    public static boolean isPreloadSessionMessage(String session){
        if(preloadQueue==null){
            Log.w("MessageManager", "preload queue is empty");
            return false;
        }
        // Only the first task found for the session is checked. PriorityBlockingQueue's iterator
        // does not follow priority order. The result is true only while that task is fetching.
        for (MessageManager.PreloadTask task:preloadQueue){
            if(task.sessionInfo.getSessionId().equals(session)){
                return MessageManager.PreloadTask.stateFetching.equals(task.state);
            }
        }
        return false;
    }




    public static boolean isTxtMsg(String t){
        boolean rst = false;
        // These are the text-like types. A null or unknown type gives false.
        rst = "text".equals(t)|
                "card".equals(t)|
                "ak_call".equals(t)|
                "articles".equals(t)|
                "webpage".equals(t)|
                "redpocket".equals(t)|
                "tips_redpocket".equals(t);
        return rst;
    }


    //读取字段
    private static String getWithFromCursor(Cursor cursor, int idx) {
        return cursor.getString(cursor.getColumnIndex("with"));
    }


    /**
     * A null response returns null; otherwise the messages are parsed for the given session type.
     */
    private static List<ChatMessage> parseSessionMessages(Akeychat.ChatSessionMessageGetResponse getResponse, String sessionType) {
        if (getResponse == null) {
            Log.w("MessageManager", "response is null parse session message failed");
            return null;
        }
        return parseIMMessages(getResponse.getMsgsList(), sessionType);
    }


    /**
     * Emits exactly one value and then completes.
     */
    private static void emitPureLinkInfo(PureLinkInfo pureLinkInfo, ObservableEmitter emitter) throws Exception {
        emitter.onNext(pureLinkInfo);
        emitter.onComplete();
    }



    /**
     * A null list returns null, not an empty list; null entries and messages that fail to parse
     * are skipped.
     */
    private static List<ChatMessage> parseIMMessages(List<Akeychat.IMMessage> msgs, String sessionType) {
        if (msgs == null) {
            Log.w("MessageManager", "we query nothing message");
            return null;
        }
        List<ChatMessage> retData = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        for (Akeychat.IMMessage imMessage : msgs) {
            if (imMessage == null) {
                Log.w("MessageManager", "im msg is null skip it");
                continue;
            }
            // Content is trimmed before it is parsed as a packet.
            Message imsg = MessageManager.parsePacket(imMessage.getContent().trim());
            ChatMessage chatMessage = null;
            if ("single".equals(sessionType)
                    || "channel".equals(sessionType)
                    || "bot".equals(sessionType)
                    || "approval_notice".equals(sessionType)
                    || "session_type_notification".equals(sessionType)
                    || "feedback".equals(sessionType)) {
                Log.debug("lwxfeed", "msg is " + imsg.toXML(null));
                chatMessage = MessageManager.parseSingleChatMessage(imsg, false);
            } else if ("group".equals(sessionType)) {
                chatMessage = MessageManager.parseGroupChatMessage(imsg, false);
                // the owner's clear of the group's messages (AkeyChatUtils.destroyGroupAllMsgs): kept hidden in the group,
                // handled once (it carries no unique id; its seq finds it stored)
                if ("muc_room_remote_destroy".equals(getStringProperty(imsg, "message.prop.sys.msgtype"))) {
                    if (getInstance().getOneMsgByWithAndSeqNo(imsg.getBody(), chatMessage.getmSeqNO()) == null)
                        getInstance().addDBHandler(new MucRoomRemoteDestroyHandler(imsg.getBody(), getStringProperty(imsg, "message.prop.time")));
                    chatMessage.setWith(imsg.getBody());
                    chatMessage.setChatType("group");
                    chatMessage.setStatus("hide");
                }
            }
            // A session type outside the listed ones also leaves this null, so such messages are
            // skipped.
            if (chatMessage == null) {
                Log.w("MessageManager", "after parse content ,chat message is null,seqNO:" + imMessage.getSeqNo() + ",im msg:" + imMessage.toString());
                continue;
            }
            long seqNO = chatMessage.getmSeqNO();


            //将msg的状态转化为内部使用的状态

            chatMessage.setReadStatus(transformMessageStatus(imMessage.getStatus(), "send_message".equals(chatMessage.getDir())));
            // a received message its reader burnt comes back hidden and read, as the status pull keeps it
            if ("recv_message".equals(chatMessage.getDir()) && imMessage.getStatus() == Akeychat.MessageStatus.Destroyed) {
                chatMessage.setStatus("hide");
                chatMessage.setReadStatus("read");
            }

            // A message without a sequence number is still kept; it is only logged.
            if (-1 == seqNO) {
                Log.w("MessageManager", "this message seqNO is empty," + imsg.toXML(null));
            }
            retData.add(chatMessage);
        }
        long endTime = System.currentTimeMillis();
        long consumeTimeMS = endTime - startTime;
        Log.i("MessageManager", "check parse msg,consume time:" + consumeTimeMS + ",count:" + retData.size());
        return retData;
    }



    private static ChatMessage buildChatMessage(Message imsg)
    {
        Map<String, Object> properties = JivePropertiesManager.getProperties(imsg);
        String from = MessageManager.getJid(imsg,true);
        // Only the local part before "@" is compared with the username; a JID without "@" is
        // compared whole.
        String jid = from.split("@")[0];
        String timestamp = (String) properties.get("message.prop.time");
        String with = (String) properties.get("message.prop.with");
        String msgType = (String) properties.get("message.prop.ctrl.msgtype");
        String destroy = (String) properties.get("message.prop.destroy");
        String attention = (String) properties.get("message.prop.attention");
        String beAtJids = (String) properties.get("message.prop.at");
        String security = (String) properties.get("message.prop.security");
        String chatType = (String) properties.get("message.prop.chattype");
        String uniqueID = (String) properties.get("message.prop.id");
        String serverReceiveTime = (String) properties.get("message.prop.timestamp");
        String from_hd = (String) properties.get("message.prop.source_device");
        String refUniqueID = (String) properties.get("message.prop.ref_uid");
        String refSource = (String) properties.get("message.prop.ref_src");
        String refContent = (String) properties.get("message.prop.ref_body");
        String refImMsgHead = (String) properties.get("message.prop.ref_original_msg_head");
        String refImMsgType = (String) properties.get("message.prop.ref_original_msg_type");
        String seqNO = (String) properties.get("message.prop.seqNo");
        Object version = properties.get("message.prop.encryptVer");
        long encryptVer;
        // encryptVer may arrive as a Long or a String; anything else gives -1, while a non-numeric
        // String throws.
        if (version instanceof Long) {
            encryptVer = (Long) version;
        } else if (version instanceof String) {
            encryptVer = Long.parseLong((String) version);
        } else {
            encryptVer = -1;
        }
        ChatMessage message = new ChatMessage();
        Log.i("MessageManager", "ctrl type:" + msgType + "," + properties.get("message.prop.im.msgtype"));
        message.setUniqueId(uniqueID);
        boolean isSendMessage;
        // Messages from this account are outgoing and start as read.
        if (AccountManager.getInstance().getUsername().equals(jid)) {
            message.setDir("send_message");
            message.setReadStatus("read");
            isSendMessage = true;
        } else {
            message.setDir("recv_message");
            isSendMessage = false;
        }
        long seqNOInLong;
        String body;
        String refContentWithNoDecrypt = null;

        // A missing or non-numeric seqNo becomes -1.
        try {
            seqNOInLong = Long.parseLong(seqNO);
        } catch (Exception e) {
            e.printStackTrace();
            seqNOInLong = -1;
            Log.w("MessageManager", "this message is:" + imsg.toXML(null));
        }
        message.setmSeqNO(seqNOInLong);
        message.setFrom(from);
        message.setWith(with);
        message.setDestroy(destroy);
        message.setmAttention(attention);
        message.setFromHD(from_hd);
        //这里末尾@的人是我，客户端伪造一个，
        if ("attention".equals(attention) && !isSendMessage) {
            beAtJids = "[\"" + AccountManager.getInstance().getUsername() + "\"]";
        }
        try {
            message.setmBeAtJidsList((JSONArray) JSON.parse(beAtJids));
        } catch (JSONException e) {
            Log.w("MessageManager", "recv one at_message,parse be at jids failed");
        }
        message.setChatType(chatType);
        // The security property must be present; a missing value throws here, outside the try
        // below, so the whole call fails rather than returning null.
        boolean isEncryptionType = security.contains("encryption");
        boolean isMsgHiden = false;
        if (isEncryptionType) {//如果是加密
            Group group;
            User messageUserInfo;
            try {
                GroupManager groupManager = GroupManager.getInstance();
                // Encrypted messages need their group, found through the with property; without it
                // the message is dropped.
                group = groupManager.getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(with));
                if (group != null) {
                    if (!isSendMessage) {
                        UserManager userManager = UserManager.getInstance();
                        messageUserInfo = userManager.getUserInfoByName(jid, AKeyManager.getInstance().isIncluded(encryptVer),
                                !AKeyManager.getInstance().isIncluded(encryptVer));
                    } else {
                        messageUserInfo = UserManager.getInstance().getUserMe();
                    }

                    String akey = (String) properties.get("message.prop.akey");
                    // An absent akey, or one containing "null", takes the else branch, which keeps
                    // the body as sent.
                    if ((akey != null) && (!akey.contains("null"))) {
                        Log.i("MessageManager", "recv encryption  message and akey online, decrypt it.");
                        //数据被akey加密，使用akey解密
                        if (AKeyManager.getInstance().isIncluded(encryptVer)) {
                            // The body is a Base64 protobuf E2EMessage; it and encryptVer are set
                            // on the message before decryptGroup, which receives that message.
                            message.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(imsg.getBody())));
                            message.setEncryptVer(encryptVer);
                            String[] originalContent = AKeyManager.getInstance().decryptGroup(group, message, refContent, refImMsgHead);
                            if (originalContent == null) {
                                Log.w("MessageManager", "decrypt group text failed");
                                return null;
                            }
                            // decryptGroup's result holds the body at index 0, the decrypted reply
                            // text at 1 and the reference content at 2; missing entries become
                            // null.
                            body = originalContent[0];
                            refContentWithNoDecrypt = (originalContent.length > 1) ? originalContent[1] : null;
                            refContent = (originalContent.length > 2) ? originalContent[2] : null;
                        } else if (AKeyManager.getInstance().getWorkingAKey() == null) {
                            Log.i("MessageManager", "recv encryption file message and akey offline, save the raw data.");
                            isMsgHiden = true;
                            body = imsg.getBody();
                            message.setSecurity("raw_encryption");
                            if (!TextUtils.isEmpty(refContent)) {
                                refContentWithNoDecrypt = refContent;
                                refContent = null;
                            }
                        } else {
                            body = AKeyManager.getInstance().decryptData(messageUserInfo, imsg.getBody(), akey);
                            body = body.trim();
                            message.setSecurity(security);
                            if (!TextUtils.isEmpty(refContent)) {
                                refContentWithNoDecrypt = AKeyManager.getInstance().decryptData(messageUserInfo, refContent, akey);
                                refContentWithNoDecrypt = refContentWithNoDecrypt.trim();
                                refContent = null;
                            }
                        }
                    } else {
                        Log.i("MessageManager", "recv encr file message from old app ver " + messageUserInfo.getAppVer() + " user");
                        body = imsg.getBody();
                        message.setSecurity(security);
                        if (!TextUtils.isEmpty(refContent)) {
                            refContentWithNoDecrypt = refContent;
                            refContent = null;
                        }
                    }
                } else {
                    Log.w("MessageManager", "group is null maybe lost message:" + with);
                    return null;
                }

            } catch (AKeyManager.NoWorkingAKey e) {
                e.printStackTrace();
                isMsgHiden = true;
                body = imsg.getBody();
                message.setSecurity("raw_encryption");
                refContentWithNoDecrypt = null;
                refContent = null;
            } catch (AKeyManager.NoUser noUser) {
                noUser.printStackTrace();
                isMsgHiden = true;
                body = imsg.getBody();
                message.setSecurity("raw_encryption");
                refContentWithNoDecrypt = null;
                refContent = null;
            } catch (Exception e) {
                Log.e("MessageManager", "decrypt the received g-t message error:" + imsg.toXML(null));
                AkeyChatUtils.logException(e);
                return null;
            }

        } else {
            // Unencrypted path: the reply text is used as-is, so refContent moves into
            // refContentWithNoDecrypt and refContent is cleared.
            body = imsg.getBody();
            message.setSecurity(security);
            refContentWithNoDecrypt = refContent;
            refContent = null;
        }
        //被@列表中包含自己时，只保留自己
        String atjsonString = (message.getmBeAtJidsList() != null) ? message.getmBeAtJidsList().toString() : "";
        if (atjsonString.contains(AccountManager.getInstance().getUsername())) {
            beAtJids = "[\"" + AccountManager.getInstance().getUsername() + "\"]";
            try {
                message.setmBeAtJidsList((JSONArray) JSON.parse(beAtJids));
            } catch (JSONException e) {
                Log.w("MessageManager", "recv one at_message,parse be at jids failed");
            }
        }


        // Content is set before the type switch because the webpage and tips_redpocket branches
        // read it back through getContent().
        message.setContent(body);
        if ("card".equals(msgType)) {//名片类型
            message.setType("card");
            message.loadsCardInfo(body);
        }else if("articles".equals(msgType)){//文章类型
            message.setType("articles");
        } else if ("webpage".equals(msgType)) {//丰富分享连接
            message.loadShareInfoFromContent(message.getContent());
            message.setType(msgType);
        } else if ("redpocket".equals(msgType)) {//红包消息
            message.setType(msgType);
            message.setRedPacketMessageBody(GsonUtil.akGson().fromJson(body, RedPacketMessageBody.class));
        } else if ("ak_mcu_call".equals(msgType)) {//多人通话消息
            message.setType("ak_mcu_call");
            message.setCallInfo(GsonUtil.akGson().fromJson(body, AKCallInfo.class));
        } else if ("tips_redpocket".equals(msgType)) {//红包提醒消息
            message.setRedPacketTipsBody(RedPacketManager.newInstance().parseTips(message.getContent()));
            message.setType(msgType);
        } else {
            message.setType("text");
        }
        setSecurity(message, isEncryptionType);
        // A reply reference is attached only when its id, source and reply text are all non-empty.
        if (!TextUtils.isEmpty(refUniqueID) && !TextUtils.isEmpty(refSource) && !TextUtils.isEmpty(refContentWithNoDecrypt)) {
            //需要处理消息引用
            Log.i("MessageManager", "recv reply-message and package local message.");
            // Marks replies whose quoted source is the current user.
            if (AccountManager.getInstance().getUsername().equals(refSource.split("@")[0])) {
                message.setReplyInfo("replyMe");
            }

            attachReplyReference(message, refUniqueID, refSource, refContentWithNoDecrypt, refImMsgType, refContent);
        }
        // Hidden means ciphertext was kept instead of plain text.
        if (isMsgHiden) {
            message.setStatus("hide");
        } else {
            message.setStatus("success");
        }


        // A missing send time falls back to the local current time.
        if (timestamp == null || timestamp.length() == 0) {
            timestamp = DateUtils.getCurDateStr();
            Log.e("MessageManager", "time is error!  local time:" + timestamp);
        }
        // The server time falls back to the send time, which is always set by now.
        if (serverReceiveTime == null || serverReceiveTime.isEmpty()) {
            serverReceiveTime = DateUtils.dateToStr(timestamp);
        }
        message.setTime(timestamp);
        message.setTimestamp(serverReceiveTime);
        // Runs last so it sees the final content, with and chat type.
        getInstance().handleTopicInText(message.getContent(), message.getWith(), message.getChatType());
        return message;
    }


    /**
     * Caches the link info under jid. Without an article, it returns the message for id unchanged.
     * Otherwise it fills the article fields into the first message mapped to the content URL that
     * has no article yet, and returns null if every mapped message already has one.
     */
    private ChatMessage attachArticleInfo(String jid, String id, HashMap<String, List<String>> mappings, PureLinkInfo info) throws Exception {
        pureLinkInfos.put(jid, info);
        PureLinkInfo.Article article = info.getArticleInfo();
        if (article == null) {
            return getOneMessageByUniqueId(id);
        }
        Log.w("MessageManager", article.toString());
        List<String> msgIds = mappings.get(article.getContent_url());
        // The loop works on a copy because msgIds is changed inside it. Removing from the list
        // being iterated would throw ConcurrentModificationException.
        List<String> copyMsgIds = new ArrayList<>();
        copyMsgIds.addAll(msgIds);
        for (String msgId : copyMsgIds) {
            ChatMessage msg = getOneMessageByUniqueId(msgId);
            Attachment weburl = msg.getAttachment();
            if (weburl == null) {
                weburl = new Attachment();
                msg.setAttachment(weburl);
            } else if (ChatMessage.isArticle(weburl)) {
                continue;
            }
            // The id leaves the mapping once it gets the article, so a later call for the same
            // content URL moves on to the next waiting message.
            msgIds.remove(msgId);
            weburl.setArticleTitle(article.getTitle());
            weburl.setArticleTitleImg(article.getTitle_img_url());
            weburl.setArticleDescription(article.getDescription());
            weburl.setArticleContentUrl(article.getContent_url());
            MessageManager.getInstance().updateIMMessage(msg);
            // Only one message is filled per call, even when several messages share the same
            // content URL.
            return msg;
        }
        return null;
    }


    /**
     * Builds partial updates from the server status list: only uniqueId, seqNo, status, readStatus
     * and the @-list are set. Ids with no local message are skipped. A null response or a null
     * list gives null, not an empty list.
     */
    private static List<ChatMessage> parseMessageStatuses(Akeychat.ChatSessionMessageStatusGetResponse chatSessionMessageStatusGetResponse) {
        if (chatSessionMessageStatusGetResponse == null) {
            Log.w("MessageManager", "response is null parse session message failed");
            return null;
        }
        List<Akeychat.IMMessageStatus> list = chatSessionMessageStatusGetResponse.getMsgsList();
        if (list == null) {
            Log.w("MessageManager", "we query nothing message");
            return null;
        }
        List<ChatMessage> res = new ArrayList<>();
        for (Akeychat.IMMessageStatus status : list) {
            if (status == null) {
                Log.w("MessageManager", "im msg is null skip it");
                continue;
            }
            ChatMessage old = MessageManager.getInstance().getOneMessageByUniqueId(status.getId());
            if (old == null) {
                continue;
            }
            ChatMessage msg = new ChatMessage();
            msg.setReadStatus(old.getReadStatus());
            // The sequence number is taken from the server only when the local copy has none (-1).
            // An existing one is never overwritten.
            if (old.getmSeqNO() == -1L) {
                msg.setmSeqNO(status.getSeqNo());
            }
            if ("send_message".equals(old.getDir())) {
                if ("hide".equals(old.getStatus()) || "on_destroy".equals(old.getStatus())) {
                    msg.setStatus(null);
                } else {
                    msg.setStatus("success");
                }

                if ("group".equals(old.getChatType())) {
                    if (status.getStatus() == Akeychat.MessageStatus.Deleted) {
                        msg.setStatus("hide");
                        msg.setReadStatus(null);
                    } else if (status.getStatus() == Akeychat.MessageStatus.SomeReaded) {
                        if ("all_read".equals(old.getReadStatus())
                                || "someone_destroyed".equals(old.getReadStatus())
                                || "all_destroyed".equals(old.getReadStatus())
                                || "on_destroy".equals(old.getStatus())) {
                            msg.setReadStatus(null);
                        } else {
                            msg.setReadStatus("someone_read");
                        }
                    } else if (status.getStatus() == Akeychat.MessageStatus.AllReaded) {
                        if ("someone_destroyed".equals(old.getReadStatus())
                                || "all_destroyed".equals(old.getReadStatus())
                                || "on_destroy".equals(old.getStatus())) {
                            msg.setReadStatus(null);
                        } else {
                            msg.setReadStatus("all_read");
                        }
                    } else if (status.getStatus() == Akeychat.MessageStatus.SomeDestroyed) {
                        if ("all_destroyed".equals(old.getReadStatus())
                                || "on_destroy".equals(old.getStatus())) {
                            msg.setReadStatus(null);
                        } else {
                            msg.setReadStatus("someone_destroyed");
                        }
                    } else if (status.getStatus() == Akeychat.MessageStatus.AllDestroyed) {
                        // AllDestroyed hides the message unless it is already being destroyed
                        // locally.
                        if (!"on_destroy".equals(old.getStatus())) {
                            msg.setStatus("hide");
                            msg.setReadStatus("all_destroyed");
                        } else {
                            msg.setReadStatus(null);
                        }
                    } else {
                        msg.setReadStatus(null);
                    }
                } else if ("single".equals(old.getChatType()) || "channel".equals(old.getChatType())
                        || "bot".equals(old.getChatType()) || "feedback".equals(old.getChatType())) {
                    if (status.getStatus() == Akeychat.MessageStatus.Deleted) {
                        msg.setStatus("delete");
                        msg.setReadStatus(null);
                    } else if (status.getStatus() == Akeychat.MessageStatus.Received) {
                        if ("peer_read".equals(old.getReadStatus())
                                || "peer_destroyed".equals(old.getReadStatus())
                                || "on_destroy".equals(old.getStatus())) {
                            msg.setReadStatus(null);
                        } else {
                            msg.setReadStatus("peer_received");
                        }
                    } else if (status.getStatus() == Akeychat.MessageStatus.Readed) {
                        if ("peer_destroyed".equals(old.getReadStatus())
                                || "on_destroy".equals(old.getStatus())) {
                            msg.setReadStatus(null);
                        } else {
                            msg.setReadStatus("peer_read");
                        }
                    } else if (status.getStatus() == Akeychat.MessageStatus.Destroyed) {
                        // Destroyed hides only burn_after_read messages. For the others it sets
                        // readStatus to null.
                        if ("burn_after_read".equals(old.getDestroy())) {
                            msg.setStatus("hide");
                        } else {
                            msg.setReadStatus(null);
                        }
                    } else {
                        msg.setReadStatus(null);
                    }
                }
            } else {
                // A received message that is already hidden stays hidden and read on Deleted,
                // instead of being marked delete.
                if (status.getStatus() == Akeychat.MessageStatus.Deleted) {
                    if ("hide".equals(old.getStatus())) {
                        msg.setStatus("hide");
                        msg.setReadStatus("read");
                    } else {
                        msg.setStatus("delete");
                        msg.setReadStatus(null);
                    }
                } else if (status.getStatus() == Akeychat.MessageStatus.Destroyed) {
                    msg.setStatus("hide");
                    msg.setReadStatus("read");
                }else if("hide".equals(old.getStatus())){
                    msg.setStatus("hide");
                    msg.setReadStatus("read");
                }else {
                    msg.setStatus("success");
                    if (status.getStatus() == Akeychat.MessageStatus.Readed) {
                        msg.setReadStatus("read");
                    } else if ("group".equals(old.getChatType()) && (status.getStatus() == Akeychat.MessageStatus.Sended)) {
                        // A group Sended status for a received message is left out of the result
                        // entirely when the account has no group receipt support.
                        if (!AccountManager.getInstance().isSupportGroupReceipt()) {
                            continue;
                        }
                    } else if (status.getStatus() == Akeychat.MessageStatus.Confirmed) {
                        // Confirmed clears the @-mention list by setting an empty array.
                        msg.setmBeAtJidsList(new JSONArray());
                    }
                }
            }
            msg.setUniqueId(status.getId());
            res.add(msg);
        }
        return res;
    }


    /**
     * 从游标当前行的value列解析出JSONArray对象
     */
    private static JSONArray parseJsonArrayFromCursor(Cursor cursor, int columnIdx) {
        if (cursor != null) {
            return JSON.parseArray(cursor.getString(cursor.getColumnIndex("value")));
        } else {
            return null;
        }
    }


    /**
     * Converts a Smack message into a ChatMessage. It returns null for a null message, a failed
     * decryption, an attachment that cannot be loaded, or a type other than image, video, audio or
     * file.
     */
    private static ChatMessage parseRawMessage(Message message) {
        if (message == null) {
            Log.w("MessageManager", "raw message is null ,cancel parse");
            return null;
        }
        String from = getJid(message, true);
        String fromHD = null;
        // For customer service senders the resource is not used as the device, and from is
        // normalised to the single customerservice jid.
        if (!from.contains("customerservice")) {
            fromHD = getResource(message);
        }
        if (from.contains("customerservice")){
            from = StringUtils.getJidByName("customerservice");
        }
        Map<String, Object> customProperties = JivePropertiesManager
                .getProperties(message);
        String time = (String) customProperties.get("message.prop.time");
        String destroy = (String) customProperties.get("message.prop.destroy");
        String security = (String) customProperties.get("message.prop.security");
        String chattype = (String) customProperties.get("message.prop.chattype");
        String type = (String) customProperties.get("message.prop.ctrl.msgtype");
        String uniqueId = (String) customProperties.get("message.prop.id");
        String timestamp = (String) customProperties.get("message.prop.timestamp");
        String sourceDevice = (String) customProperties.get("message.prop.source_device");
        String refUid = (String) customProperties.get("message.prop.ref_uid");
        String refSrc = (String) customProperties.get("message.prop.ref_src");
        String refBody = (String) customProperties.get("message.prop.ref_body");
        String refMsgHead = (String) customProperties.get("message.prop.ref_original_msg_head");
        String refOriginalMsgType = (String) customProperties.get("message.prop.ref_original_msg_type");

        String seqNo = (String) customProperties.get("message.prop.seqNo");
        String with = (String) customProperties.get("message.prop.with");
        String storage = (String) customProperties.get("message.prop.storage");
        // With no resource, the source_device property names the device, except for the assistant
        // account.
        if ((fromHD == null || fromHD.equals("")) && !AkeyChatUtils.isAKeyAssistant(from)) {
            fromHD = sourceDevice;
        }
        Object rawEncryptVer = customProperties.get("message.prop.encryptVer");
        long encVer = -1L;
        // encryptVer may arrive as a Long or a String. If it is absent or of any other type,
        // encVer stays -1.
        if (rawEncryptVer instanceof Long)
            encVer = (Long) rawEncryptVer;
        else if (rawEncryptVer instanceof String) {
            encVer = Long.parseLong((String) rawEncryptVer);
        }
        final ChatMessage chatMessage = new ChatMessage();
        final String localUserName = AccountManager.getInstance().getUsername();
        String userName = UserManager.getInstance().getUserNameByJid(from);
        String to = message.getTo().toString();
        // A message counts as sent when its sender is the local account. In feedback chats on a
        // master account, messages from operator count as sent instead.
        boolean isSentMessage = localUserName.equals(userName);
        if ("feedback".equals(chattype) && AccountManager.getInstance().isFeedBackMaster()) {
            isSentMessage = "operator".equals(userName);
        }
        if (isSentMessage) {
            chatMessage.setDir("send_message");
            //always read
            chatMessage.setReadStatus("read");
        } else {
            chatMessage.setDir("recv_message");
        }
        // For received messages the conversation partner is the sender, replacing the with
        // property.
        if (!isSentMessage) {
            with = from;
        }
        Log.debug("MessageManager", "zqyfeed before with is " + with + ",from " + from + ",to " + to + ",chattype " + chattype + ",from name is " + userName);
        if ("feedback".equals(chattype)) {
            boolean isFeedBackMsgFromEmployee = from.contains("operator");
            if (!isSentMessage) {
                // Master accounts key the conversation on the sender unless it is an operator, in
                // which case they use the recipient. Other accounts key on the sender only when it
                // is an operator.
                if (AccountManager.getInstance().isFeedBackMaster()) {
                    with = UserManager.getFeedBackWithByJid(!isFeedBackMsgFromEmployee ? from : to);
                } else {
                    with = UserManager.getFeedBackWithByJid(isFeedBackMsgFromEmployee ? from : to);
                }

            }
            Log.debug("MessageManager", "zqyfeed with is " + with);
        }
        chatMessage.setUniqueId(uniqueId);
        chatMessage.setFrom(from);
        chatMessage.setFromHD(fromHD);
        chatMessage.setWith(with);
        chatMessage.setDestroy(destroy);
        chatMessage.setChatType(chattype);
        chatMessage.setMsgStorage(storage);
        long seqNoLong = -1L;
        try {
            // unstable chats carry no seqNo and keep -1. A seqNo that cannot be parsed also leaves
            // -1 and logs the raw XML rather than dropping the message.
            if (!"unstable".equals(chattype)) {
                seqNoLong = Long.parseLong(seqNo);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.w("MessageManager", "this message is:" + message.toXML(null));
        }
        chatMessage.setmSeqNO(seqNoLong);

        String content;
        String refContent = null;
        String refHead = null;
        // Decryption takes one of four paths. With no akey, or an akey containing "null", the body
        // is kept as is. With a known encVer, the body is a Base64 protobuf E2E message. Otherwise
        // the working key decrypts with the per-message akey. With no working key, the raw body is
        // stored hidden.
        setSecurity(chatMessage, "encryption".equals(security));
        if (security.contains("encryption")) {
            try {
                String akey = (String) customProperties.get("message.prop.akey");
                if (akey == null || akey.contains("null")) {
                    Log.i("MessageManager", "recv encr file message from old app ver user");
                    content = message.getBody();
                    if(!TextUtils.isEmpty(refBody)){
                        refContent = refBody;
                    }
                } else {//pb msg
                    Log.i("MessageManager", "recv encryption file message and akey online, decrypt it.");
                    if (AKeyManager.getInstance().isIncluded(encVer)) {
                        chatMessage.setEncryptVer(encVer);
                        chatMessage.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(message.getBody())));
                        User u = UserManager.getInstance().getUserInfoByName(UserManager.getInstance().getUserNameByJid(with), true, false);
                        String[] ret = AKeyManager.getInstance().decryptSingle(u, chatMessage, refBody, refMsgHead);
                        if (ret != null) {
                            content = ret[0];
                            // decryptSingle returns the content first, then optionally the quoted
                            // content and the quoted head.
                            if (ret.length > 1) {
                                refContent = ret[1];
                            }
                            if (ret.length > 2) {
                                refHead = ret[2];
                            }
                        } else {
                            Log.w("MessageManager", "we get attach single msg but decrypt failed");
                            // A failed decryption, here or through any exception below, drops the
                            // message.
                            return null;
                        }
                    } else if (AKeyManager.getInstance().getWorkingAKey() != null) {
                        User user;
                        if (!isSentMessage) {
                            user = UserManager.getInstance().getUserInfoByName(userName);
                        } else {
                            user = UserManager.getInstance().getUserMe();
                        }
                        content = AKeyManager.getInstance().decryptData(user, message.getBody(), akey);
                        if (!TextUtils.isEmpty(refBody)) {
                            refContent = AKeyManager.getInstance().decryptData(user, refBody, akey);
                        }
                    } else {
                        Log.i("MessageManager", "recv encryption file message and akey offline, save the raw data.");
                        content = message.getBody();
                        chatMessage.setSecurity("raw_encryption");
                        chatMessage.setStatus("hide");
                        if (!TextUtils.isEmpty(refBody)) {
                            refContent = refBody;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("MessageManager", "decrypt the received s-file message error.");
                e.printStackTrace();
                return null;
            }
        } else {
            content = message.getBody();
            if (!TextUtils.isEmpty(refBody)) {
                refContent = refBody;
            }
        }
        chatMessage.setContent(content);
        // A missing time falls back to the local clock. A missing timestamp is then derived from
        // that time.
        if (time == null || time.length() == 0) {
            time = DateUtils.getCurDateStr();
            Log.e("MessageManager", "time is error!  local time:" + time);
        }
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = DateUtils.dateToStr(time);
        }
        chatMessage.setTime(time);
        chatMessage.setTimestamp(timestamp);
        chatMessage.setType(type);
        // Attachments are parsed only when security is not raw_encryption. In that case the
        // content stays as decrypted and the status is not forced to success.
        if (!"raw_encryption".equals(chatMessage.getSecurity())) {
            Attachment att = Attachment.loads(content);
            if (att == null) {
                Log.w("MessageManager", "att is null");
                return null;
            }
            boolean isReadonly = att.isReadOnly();
            attachReplyReference(chatMessage, att, refUid, refSrc, refContent, refOriginalMsgType,refHead);

            if ("image".equals(type) || "video".equals(type)) {
                // originUri is cleared unless anti-screenshot is 1.
                if(att.getAntiShot()!=1){
                    att.setOriginUri("");
                }
                String pathname;
                String dir = chatMessage.getDir();
                if ("video".equals(type)) {
                    pathname = FileUtil.getVideoPathByWith(with, isReadonly);
                    if ("recv_message".equals(dir)) {
                        // For media, the content is replaced by a localised summary text. The data
                        // itself lives in the attachment.
                        chatMessage.setContent(StringUtils.getStrByResId(R.string.get_a_video));
                    } else {
                        chatMessage.setContent(StringUtils.getStrByResId(R.string.you_send_a_video));
                    }
                    // The local video file is the key plus ".decr", under the per-conversation
                    // video directory.
                    att.setSrcUri(pathname + att.getKey() + ".decr");
                } else {
                    pathname = FileUtil.getImagePathByWith(with, isReadonly);
                    // An image with a nonzero originTextLen is shown as a burn message.
                    if (att.getOriginTextLen() != 0) {
                        if ("recv_message".equals(dir)) {
                            chatMessage.setContent(StringUtils.getStrByResId(R.string.get_a_burn_message));
                        } else {
                            chatMessage.setContent(StringUtils.getStrByResId(R.string.you_send_a_burn));
                        }
                    } else {
                        if ("recv_message".equals(dir)) {
                            chatMessage.setContent(StringUtils.getStrByResId(R.string.get_a_picture));
                        } else {
                            chatMessage.setContent(StringUtils.getStrByResId(R.string.you_send_a_picture));
                        }
                    }
                    // With anti-screenshot on, the local image is named from originKey rather than
                    // key.
                    att.setSrcUri(pathname+BitmapUtil.getLocalSrcImageNameByKey(att.getAntiShot()==1?att.getOriginKey():att.getKey()));
                }
                att.setThumbUri(pathname+BitmapUtil.getLocalSrcImageNameByKey(att.getThumbKey()));
                Log.i("MessageManager", "att is " + att);
                chatMessage.setAttachment(att);
                chatMessage.setStatus("success");
                // Image and video return here, marked success.
                return chatMessage;
            } else if ("audio".equals(type)) {
                if (isSentMessage) {
                    chatMessage.setContent(StringUtils.getStrByResId(R.string.you_send_a_voice));
                } else {
                    chatMessage.setContent(StringUtils.getStrByResId(R.string.get_a_voice));
                }
            } else if ("file".equals(type)) {
                if ("recv_message".equals(chatMessage.getDir())) {
                    chatMessage.setContent(StringUtils.getStrByResId(R.string.get_a_file));
                } else {
                    chatMessage.setContent(StringUtils.getStrByResId(R.string.you_send_a_file));
                }
                // Files start as undownload. Their thumbnail sits in the user file directory, not
                // a per-conversation one.
                att.setFileStatus("undownload");
                String thumbKey = att.getThumbKey();
                if (!TextUtils.isEmpty(thumbKey)) {
                    String fileName = BitmapUtil.getLocalSrcImageNameByKey(thumbKey);
                    final String basePath = FileUtil.getUserFilePath();
                    att.setThumbUri(basePath + fileName);
                }
            } else {
                Log.i("MessageManager", "RECV A UNKWON");
                return null;
            }
            chatMessage.setAttachment(att);
        }
        if (!"raw_encryption".equals(chatMessage.getSecurity())) {
            chatMessage.setStatus("success");
        }
        return chatMessage;
    }


    /**
     * 将topic缓存
     */
    private void cacheTopic(AKTopic topic) {
        if (topic == null) {
            return;
        }
        // The map is created on first use.
        if (topicMap == null) {
            topicMap = new ConcurrentHashMap<>();
        }
        // A topic with the same key replaces the cached one.
        topicMap.put(topicToKey(topic), topic);
    }



    /**
     * 加载广播消息
     */
    private  BroadcastBaseMessage loadBroadcastMessage(Cursor c,int pos){
        return assembleBroadcastMessage(c);
    }


    /**
     * Builds a ChatMessage from a single-chat style stanza. Returns null for a null stanza, a
     * failed decryption or any exception during parsing.
     */
    private static ChatMessage parseChatTypeMessage(Message stanza) {
        if (stanza == null) {
            Log.w("MessageManager", "raw message is null ,cancel parse");
            return null;
        }
        try {
            String from = getJid(stanza, true);
            String fromHD = getResource(stanza);
            // Every sender whose jid contains "customerservice" is folded into one jid, so all
            // such agents share one conversation.
            if (from.contains("customerservice")) {
                from = StringUtils.getJidByName("customerservice");
            }
            Map<String, Object> properties = JivePropertiesManager.getProperties(stanza);
            String id = (String) properties.get("message.prop.id");
            ChatMessage chatMessage = new ChatMessage();
            String type = (String) properties.get("message.prop.type");
            String ctrlMsgType = (String) properties.get("message.prop.ctrl.msgtype");
            String time = (String) properties.get("message.prop.time");
            String destroy = (String) properties.get("message.prop.destroy");
            String security = (String) properties.get("message.prop.security");
            String chatType = (String) properties.get("message.prop.chattype");
            String timestamp = (String) properties.get("message.prop.timestamp");
            String srcDevice = (String) properties.get("message.prop.source_device");
            String refUid = (String) properties.get("message.prop.ref_uid");
            String refSrc = (String) properties.get("message.prop.ref_src");
            String refBody = (String) properties.get("message.prop.ref_body");
            String oriMsgHead = (String) properties.get("message.prop.ref_original_msg_head");
            String oriMsgType = (String) properties.get("message.prop.ref_original_msg_type");
            String seqStr = (String) properties.get("message.prop.seqNo");
            String mimoChatType = (String) properties.get("message.prop.type.mimoTalk");
            String mimoAddress = (String) properties.get("message.prop.type.mimoAddress");
            if (properties.containsKey("message.prop.bot_msgtype")) {
                chatMessage.setBot_type((String) properties.get("message.prop.bot_msgtype"));
            } else {
                chatMessage.setBot_type("");
            }
            if (properties.containsKey("message.prop.bot_original_msgid")) {
                chatMessage.setBot_original_msg((String) properties.get("message.prop.bot_original_msgid"));
            } else {
                chatMessage.setBot_original_msg("");
            }
            // A missing seqNo becomes "-1", the same value used below when parsing fails, so -1
            // marks an unknown sequence.
            String seqNo;
            if (seqStr == null) {
                seqNo = "-1";
            } else {
                seqNo = seqStr;
            }

            // encryptVer may arrive as Long or String; absence or any other type leaves -1. A
            // non-numeric string throws, and the outer catch then drops the message.
            Object verStr = properties.get("message.prop.encryptVer");
            long encryptVer = -1;
            if (verStr instanceof Long) {
                encryptVer = (long) verStr;
            } else if (verStr instanceof String) {
                encryptVer = Long.parseLong((String) verStr);
            }


            // A missing send time falls back to the local current time, and a missing timestamp is
            // derived from that time, so both are always set.
            if (time == null || time.length() == 0) {
                time = DateUtils.getCurDateStr();
            }
            if (timestamp == null || timestamp.isEmpty()) {
                timestamp = DateUtils.dateToStr(time);
            }
            chatMessage.setMimoTalkChatType(mimoChatType);
            chatMessage.setMimoTalkAddress(mimoAddress);
            chatMessage.setTime(time);
            chatMessage.setTimestamp(timestamp);

            String with = (String) properties.get("message.prop.with");
            String to = stanza.getTo().toString();
            String userName = UserManager.getInstance().getUserNameByJid(from);
            // A message whose sender is the logged-in account is an echo of the user's own
            // message, so it is stored as sent and already read.
            boolean isReadOnly = AccountManager.getInstance().getUsername().equals(userName);
            // On the feedback-master account the rule changes: only messages from "operator" count
            // as the user's own.
            if ("feedback".equals(chatType) && AccountManager.getInstance().isFeedBackMaster()) {
                isReadOnly = "operator".equals(userName);
            }

            if (isReadOnly) {
                chatMessage.setDir("send_message");
                chatMessage.setReadStatus("read");

            } else {
                chatMessage.setDir("recv_message");
            }
            // For received messages the conversation peer is the sender; for the user's own echoes
            // it comes from message.prop.with.
            if (!isReadOnly)
                with = from;

            Log.debug("MessageManager", "lwxfeed before with is " + with + ",from " + from +
                    ",to " + to + ",chattype " + chatType + ",from name is " + userName);
            // The master side files a feedback message under the non-operator party, every other
            // account under the operator party.
            if ("feedback".equals(chatType)) {
                boolean isMsgFromOperator = from.contains("operator");
                if (!isReadOnly) {
                    if (AccountManager.getInstance().isFeedBackMaster()) {
                        with = UserManager.getFeedBackWithByJid(isMsgFromOperator ? to : from);
                    } else {
                        with = UserManager.getFeedBackWithByJid(isMsgFromOperator ? from : to);
                    }
                }
                Log.debug("MessageManager", "lwxfeed with is " + with);
            }
            // Without a resource the device comes from the source_device property; the assistant
            // account always gets an empty device.
            if (fromHD == null || fromHD.equals("")) {
                if (AkeyChatUtils.isAKeyAssistant(from)) {
                    fromHD = "";
                } else {
                    fromHD = srcDevice;
                }
            }

            chatMessage.setUniqueId(id);
            chatMessage.setFrom(from);
            chatMessage.setFromHD(fromHD);
            chatMessage.setWith(with);
            chatMessage.setDestroy(destroy);
            chatMessage.setChatType(chatType);
            long seq;
            // A bad seqNo is logged and stored as -1 instead of dropping the message.
            try {
                seq = Long.parseLong(seqNo);
            } catch (Exception e) {
                seq = -1;
                e.printStackTrace();
                Log.w("MessageManager", "seq no is illegal this message is:" + stanza.toXML(null));
            }
            chatMessage.setmSeqNO(seq);

            // Any security value containing "encryption" takes the decryption branch.
            boolean needDecrypted = security.contains("encryption");
            setSecurity(chatMessage, needDecrypted);
            String content;
            String refAttachmentSource = null;
            // Three decryption paths follow. Without a usable akey property the body is kept as
            // sent, which covers older app versions. An encryptVer known to AKeyManager means a
            // Base64 E2E protobuf. Otherwise a working AKey decrypts the body with the akey
            // property. With no working AKey the ciphertext is stored hidden.
            if (needDecrypted) {
                String aKey = (String) properties.get("message.prop.akey");
                // An akey that reads as the text "null" is handled the same as a missing one.
                if (aKey == null || aKey.contains("null")) {
                    Log.i("MessageManager", "recv encr message from old app ver  user");
                    content = stanza.getBody();
                    chatMessage.setSecurity(security);
                    if (TextUtils.isEmpty(refBody)) {
                        refBody = null;
                    }
                } else {
                    chatMessage.setSecurity(security);
                    Log.i("MessageManager", "receive encryption message and aKey online, decrypt it,ver:" + encryptVer);
                    if (AKeyManager.getInstance().isIncluded(encryptVer)) {
                        byte[] buf = Base64Codec.decode(stanza.getBody());
                        chatMessage.setE2EMessage(Akeychat.E2EMessage.parseFrom(buf));
                        chatMessage.setEncryptVer(encryptVer);
                        User withUser = UserManager.getInstance().getUserInfoByName(UserManager.getInstance().getUserNameByJid(with), true, false);
                        // decryptSingle returns content first, then an optional reply body, then
                        // an optional reply attachment source; a null result drops the whole
                        // message.
                        String[] contents = AKeyManager.getInstance().decryptSingle(withUser, chatMessage, refBody, oriMsgHead);
                        if (contents == null) {
                            Log.w("MessageManager", "decrypt msg failed or exception");
                            return null;
                        }

                        content = contents[0];
                        // A one-element result clears refBody, so a stale encrypted reference is
                        // never shown; three elements also fill refAttachmentSource.
                        if (contents.length > 1) {
                            refBody = contents[1];
                        } else {
                            refBody = null;
                        }
                        if (contents.length > 2)
                            refAttachmentSource = contents[2];
                    } else if (AKeyManager.getInstance().getWorkingAKey() != null) {
                        User fromUser;
                        if (!isReadOnly) {
                            fromUser = UserManager.getInstance().getUserInfoByName(userName);
                        } else {
                            fromUser = UserManager.getInstance().getUserMe();
                        }
                        content = AKeyManager.getInstance().decryptData(fromUser, stanza.getBody(), aKey).trim();
                        if (!TextUtils.isEmpty(refBody)) {
                            refBody = AKeyManager.getInstance().decryptData(fromUser, refBody, aKey).trim();
                        } else {
                            refBody = null;
                        }
                    } else {
                        Log.i("MessageManager", "receive encryption message and aKey offline, save the raw data.");
                        content = stanza.getBody();
                        chatMessage.setSecurity("raw_encryption");
                        chatMessage.setStatus("hide");
                        if (TextUtils.isEmpty(refBody)) {
                            refBody = null;
                        }
                    }
                }

            } else {
                content = stanza.getBody();
                chatMessage.setSecurity(security);
                if (TextUtils.isEmpty(refBody)) {
                    refBody = null;
                }
            }
            chatMessage.setContent(content);

            // ctrlMsgType selects the display type. Notifications are matched by property type
            // plus sender prefix instead, and anything unmatched is plain text.
            if ("card".equals(ctrlMsgType)) {
                chatMessage.setType("card");
                chatMessage.loadsCardInfo(content);
            } else if ("articles".equals(ctrlMsgType)) {
                chatMessage.setType("articles");
            } else if ("ak_call".equals(ctrlMsgType)) {
                chatMessage.setType("ak_call");
                // Content is expected to be AKCallInfo JSON; malformed JSON throws and the outer
                // catch returns null.
                AKCallInfo callInfo = GsonUtil.akGson().fromJson(content, AKCallInfo.class);
                chatMessage.setCallInfo(callInfo);
            } else if ("webpage".equals(ctrlMsgType)) {
                chatMessage.loadShareInfoFromContent(chatMessage.getContent());
                chatMessage.setType(ctrlMsgType);
            } else if ("message.prop.type.notification".equals(type) && from.startsWith("notification_workflow")) {
                //表示是审批的提醒消息，需要单独处理
                chatMessage.setChatType("approval_notice");
                chatMessage.setType("notification");//表示是通知消息，而不是聊天类型的消息
                chatMessage.setApprovalNoticeInfo(content);
            } else if ("message.prop.type.notification".equals(type) && from.startsWith("notification_friendsandmucrooms")) {
                //好友与群组相关的通知消息
                chatMessage.setChatType("session_type_notification");
                String rawNotifyType = (String) properties.get("message.prop.notification.msgtype");
                chatMessage.setType(rawNotifyType);
                chatMessage.setNotificationBean(content, rawNotifyType);
            } else if ("redpocket".equals(ctrlMsgType)) {
                chatMessage.setType("redpocket");
                chatMessage.setRedPacketMessageBody(GsonUtil.akGson().fromJson(content, RedPacketMessageBody.class));
            } else if ("tips_redpocket".equals(ctrlMsgType)) {
                chatMessage.setRedPacketTipsBody(RedPacketManager.newInstance().parseTips(chatMessage.getContent()));
                chatMessage.setType("tips_redpocket");
            } else {
                chatMessage.setType("text");
            }
            if(!"raw_encryption".equals(chatMessage.getSecurity())) {
                chatMessage.setStatus("success");
                Log.i("MessageManager","get message status success");
            }
            attachReplyReference(chatMessage, refUid, refSrc, refBody, oriMsgType, refAttachmentSource);
            // Topics are extracted from the final content, after decryption and type handling.
            getInstance().handleTopicInText(chatMessage.getContent(), chatMessage.getWith(), chatMessage.getChatType());
            return chatMessage;
        } catch (Exception e) {
            Log.e("MessageManager", "parse received txt-like message error.");
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Maps one broadcast-table row to the subclass chosen by msg_content_type.
     */
    private BroadcastBaseMessage assembleBroadcastMessage(Cursor queryCursor) {
        if (queryCursor == null) {
            new Exception("cursor is null assemble chat-msg failed").printStackTrace();
            return null;
        }
        // Column indexes are resolved from the first cursor only, so every cursor passed here must
        // share that column layout.
        if (!CursorColumns.isInilize) {
            CursorColumns.initColumns((short) queryCursor.getColumnIndex("_id"),
                    (short) queryCursor.getColumnIndex("msg_content_type"),
                    (short) queryCursor.getColumnIndex("timestamp"),
                    (short) queryCursor.getColumnIndex("destroy"),
                    (short) queryCursor.getColumnIndex("broadcast_attach"),
                    (short) queryCursor.getColumnIndex("targets"));

        }
        BroadcastBaseMessage base = null;
        long id = queryCursor.getLong(CursorColumns.ID);
        String contentType = queryCursor.getString(CursorColumns.MSG_CONTENT_TYPE);
        long timestamp = queryCursor.getLong(CursorColumns.TIMESTAMP);
        String destroy = queryCursor.getString(CursorColumns.DESTROY);
        String attach = queryCursor.getString(CursorColumns.ATTACH);
        String targets = queryCursor.getString(CursorColumns.TARGETS);
        if ("text".equals(contentType)) {
            base = new BroadcastTxtMessage(contentType, timestamp, destroy, attach, targets);

        } else if ("image".equals(contentType)) {
            base = new BroadcastImageMessage(contentType, timestamp, destroy, attach, targets);

        } else if ("video".equals(contentType)) {
            base = new BroadcastVideoMessage(contentType, timestamp, destroy, attach, targets);
        } else if ("audio".equals(contentType)) {
            base = new BroadcastAudioMessage(contentType, timestamp, destroy, attach, targets);
        } else if ("file".equals(contentType)) {
            base = new BroadcastFileMessage(contentType, timestamp, destroy, attach, targets);
        } else if ("card".equals(contentType)) {
            base = new BroadcastCardMessage(contentType, timestamp, destroy, attach, targets);
        }
        base.setId(id);
        return base;

    }


    /**
     * The whole list is emitted as a single item, then the stream completes.
     */
    private void emitBroadcastMessages(ObservableEmitter emitter) throws Exception {
        List<BroadcastBaseMessage> ret = getBroadcastMessageList();
        emitter.onNext(ret);
        emitter.onComplete();
    }


    /**
     * Returns null when the request throws. A parsed list is saved together with the requested
     * range before it is returned.
     */
    private static List<ChatMessage> pullGroupMessages(String with, long startSeq, long count) {
        Log.i("MessageManager", "start pull group message,session id:" + with + ",startSeqNO:" + startSeq + ",offset:" + count);
        List<ChatMessage> msgList = null;
        Akeychat.ChatSessionMessageGetResponse response = null;
        try {
            response = getChatSessionResponse(with, startSeq, count);
        } catch (Exception e) {
            Log.w("MessageManager", "get response is null");
            e.printStackTrace();
            return null;
        }
        msgList = parseSessionMessages(response, "group");
        if (msgList != null) {
            batchSaveMessages(msgList, startSeq, count);
        }
        Log.i("MessageManager", "pull message count:" + (msgList == null ? 0 : msgList.size()));
        return msgList;
    }


    /**
     * 解析群组聊天的消息
     *
     * @param download true表示下载附件,false表示不下载附件
     */
    public static ChatMessage parseGroupChatMessage(Stanza packet, boolean download) {

        if (!(packet instanceof Message)) {
            Log.w("MessageManager", "packet is not message cancel parse single message");
            return null;
        }
        Message message = (Message) packet;
        ChatMessage chatMessage = null;
        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        String type = (String) properties.get("message.prop.type");
        String ctrlMsgType = (String) properties.get("message.prop.ctrl.msgtype");
        // Each equals is null-safe, so missing properties fall through to later branches. Group
        // calls use ak_mcu_call, while single chats use ak_call.
        if ("message.prop.type.chat".equals(type) | "card".equals(ctrlMsgType)
                | "articles".equals(ctrlMsgType) |
                "webpage".equals(ctrlMsgType) | "redpocket".equals(ctrlMsgType)
                | "tips_redpocket".equals(ctrlMsgType) | "ak_mcu_call".equals(ctrlMsgType)) {
            //如果是一般的消息
            chatMessage = buildChatMessage(message);

        } else if ("muc_signin".equals(ctrlMsgType)) {
            //签到类型的消息
            chatMessage = parseSignInMessage(message);
        } else if ("screenshot".equals(ctrlMsgType)) {
            //截屏类型的消息
            chatMessage = parseGroupScreenShotMessage(message);

        } else if ("image".equals(ctrlMsgType) | "audio".equals(ctrlMsgType)
                | "video".equals(ctrlMsgType) | "file".equals(ctrlMsgType)) {
            //如果是文件类型的消息
            chatMessage = parseChatMessage(message);
            // The attachment is fetched synchronously on the calling thread, and only when
            // download is true.
            if (download) {
                FileUtil.downloadMessageAttachmentSync(chatMessage);
            }

        } else if ("muc_vote".equals(ctrlMsgType) | "muc_review".equals(ctrlMsgType)) {
            //如果是投票，评审类型消息
            chatMessage = parseSelroZaReviewMessage(message);
        } else {
            chatMessage = parseUnknownMessage(message);
            Log.w("MessageManager", "unknown mesage:" + message.toXML(null));
        }

        // Any branch that yields null falls back to parseUnknownMessage, so the caller still gets
        // a representation of the packet.
        if (chatMessage == null) {
            chatMessage = parseUnknownMessage(message);
            Log.w("MessageManager", "unknown mesage:" + message.toXML(null));
        }
        return chatMessage;
    }


    /**
     * 这个方法用于解析群组消息中的截屏消息
     */
    public static ChatMessage parseGroupScreenShotMessage(Message message) {
        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        String from = getJid(message, true);
        String time = (String) properties.get("message.prop.time");
        String with = (String) properties.get("message.prop.with");
        String chatType = (String) properties.get("message.prop.chattype");
        String id = (String) properties.get("message.prop.id");
        String timestamp = (String) properties.get("message.prop.timestamp");
        String seqNo = (String) properties.get("message.prop.seqNo");
        String body = message.getBody();
        long seqNOLong;
        try {
            seqNOLong = Long.parseLong(seqNo);
        } catch (Exception e) {
            e.printStackTrace();
            seqNOLong = -1;
            Log.w("MessageManager", "this message is:" + message.toXML(null));
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setmSeqNO(seqNOLong);
        chatMessage.setUniqueId(id);
        chatMessage.setDir("recv_message");
        chatMessage.setFrom(from);
        chatMessage.setWith(with);
        chatMessage.setType("tips");
        chatMessage.setDestroy("never_burn");
        chatMessage.setChatType(chatType);
        chatMessage.setSecurity("plain");
        // Only the bodies "group_chat" and "burn_message" produce text and force the group chat
        // type; other bodies leave the content unset.
        if ("group_chat".equals(body)) {
            chatMessage.setChatType("group");
            chatMessage.setContent(StringUtils.getStrByResId(R.string.you_recv_a_screenshot_group));
        } else if ("burn_message".equals(body)) {
            chatMessage.setChatType("group");
            chatMessage.setContent(StringUtils.getStrByResId(R.string.you_recv_a_screenshot_burn));
        }
        chatMessage.setStatus("success");

        // The same time fallback as single chat, but logged as an error here.
        if (time == null || time.length() == 0) {
            time = DateUtils.getCurDateStr();
            Log.e("MessageManager", "time is error!  local time:" + time);
        }
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = DateUtils.dateToStr(time);
        }
        chatMessage.setTime(time);
        chatMessage.setTimestamp(timestamp);
        return chatMessage;
    }



    /**
     * 解析群聊天服务器发送过来的评审（包括投票类型的）消息
     */
    public static ChatMessage parseSelroZaReviewMessage(Message packet) {
        String content = packet.getBody();
        ChatMessage chatMessage = new ChatMessage();
        try {
            Map<String, Object> properties = JivePropertiesManager.getProperties(packet);
            String from = getJid(packet, true);
            // The user name is the part before "@", e.g. "u1@host" gives "u1".
            String userName = from.split("@")[0];
            String with = (String) properties.get("message.prop.with");
            String ctrlMsgType = (String) properties.get("message.prop.ctrl.msgtype");
            String chatType = (String) properties.get("message.prop.chattype");
            String id = (String) properties.get("message.prop.id");
            String timestamp = (String) properties.get("message.prop.timestamp");
            String seqNo = (String) properties.get("message.prop.seqNo");
            // The timestamp is required here; a missing or non-numeric value throws, and the
            // method returns null. The display time is derived from it, the reverse of the other
            // parsers.
            long time = Long.parseLong(timestamp);
            // Encryption is decided locally from chat type and peer, not read from a message
            // property.
            boolean needDecryption = AkeyChatUtils.needEncryption(chatType, with);
            if (AccountManager.getInstance().getUsername().equals(userName))
                chatMessage.setDir("send_message");
            else {
                chatMessage.setDir("recv_message");
                chatMessage.setReadStatus("unread");
            }
            long msgSeq;
            try {
                msgSeq = Long.parseLong(seqNo);
            } catch (Exception e) {
                msgSeq = -1;
                e.printStackTrace();
                Log.w("MessageManager", "this message is:" + packet.toXML(null));
            }
            chatMessage.setmSeqNO(msgSeq);
            chatMessage.setFrom(from);
            chatMessage.setType(ctrlMsgType);
            chatMessage.setDestroy("never_burn");
            chatMessage.setmAttention(StringUtils.getEmptyString());
            if ("muc_vote".equals(ctrlMsgType)) {
                chatMessage.setContent(content);
                chatMessage.loadVoteInfoFromContent(chatMessage.getContent());
            } else if ("muc_review".equals(ctrlMsgType)) {
                chatMessage.setContent(content);
                chatMessage.loadReviewInfoFromContent(chatMessage.getContent());
            }
            chatMessage.setTime(DateUtils.getDate(time));
            chatMessage.setTimestamp(time + StringUtils.getEmptyString());
            chatMessage.setSecurity(needDecryption ? "encryption" : "plain");
            setSecurity(chatMessage, needDecryption);
            chatMessage.setChatType(chatType);
            chatMessage.setWith(with);
            chatMessage.setUniqueId(id);
            return chatMessage;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }



    /**
     * Returns null unless the first parser event is a message start tag; any parse exception also
     * yields null.
     */
    public static Message parsePacket(String strPacket) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(strPacket));
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals(Message.ELEMENT)) {
                return PacketParserUtils.parseMessage(parser);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.w("MessageManager", "parse packet failed");
        }
        return null;
    }


    /**
     * 解析单聊时的消息
     *
     * @param download true表示下载附件,false表示不下载附件
     */
    public static ChatMessage parseSingleChatMessage(Stanza packet, boolean download) {
        if (!(packet instanceof Message)) {
            Log.w("MessageManager", "packet is not message cancel parse single message");
            return null;
        }
        Message message = (Message) packet;
        ChatMessage chatMessage = null;
        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        String type = (String) properties.get("message.prop.type");
        String ctrlMsgType = (String) properties.get("message.prop.ctrl.msgtype");
        // The sender id is needed before dispatch because notification types are routed by sender
        // prefix.
        String uid = getJid(message, true);
        // Chat, card, call, article, webpage, red packet and the two notification kinds share
        // parseChatTypeMessage; unmatched packets become unknown messages.
        if ("message.prop.type.chat".equals(type) | "card".equals(ctrlMsgType) |
                "ak_call".equals(ctrlMsgType) | "articles".equals(ctrlMsgType)
                | "webpage".equals(ctrlMsgType) | "redpocket".equals(ctrlMsgType)
                | "tips_redpocket".equals(ctrlMsgType) | ("message.prop.type.notification".equals(type) && uid.startsWith("notification_workflow"))
                | ("message.prop.type.notification".equals(type) && uid.startsWith("notification_friendsandmucrooms"))) {
            //如果是一般的消息
            chatMessage = parseChatTypeMessage(message);

        } else if ("screenshot".equals(ctrlMsgType)) {
            //截屏类型的消息
            chatMessage = parseSinglePlainMessage(message);

        } else if ("image".equals(ctrlMsgType) | "audio".equals(ctrlMsgType)
                | "video".equals(ctrlMsgType) | "file".equals(ctrlMsgType)) {
            //如果是文件
            chatMessage = parseRawMessage(message);
            // The attachment is fetched synchronously on the calling thread, and only when
            // download is true.
            if (download) {
                FileUtil.downloadMessageAttachmentSync(chatMessage);
            }
        } else {
            chatMessage = parseUnknownMessage(message);
            Log.w("MessageManager", "unknown mesage:" + message.toXML(null));
        }

        if (chatMessage == null) {
            chatMessage = parseUnknownMessage(message);
            Log.w("MessageManager", "unknown mesage:" + message.toXML(null));
        }
        return chatMessage;
    }


    // Column indexes of the broadcast table, looked up once from the first cursor
    private static class CursorColumns {
        static short ID = -1;
        static short MSG_CONTENT_TYPE=-1;
        static short TIMESTAMP=-1;
        static short DESTROY = -1;
        static short ATTACH = -1;
        static short TARGETS =-1;
        static boolean isInilize = false;

        /**
         * Arguments must come in the order id, content type, timestamp, destroy, attach, targets;
         * fewer than six throws before isInilize is set.
         */
        static void initColumns(short... columns) {
            ID = columns[0];
            MSG_CONTENT_TYPE = columns[1];
            TIMESTAMP = columns[2];
            DESTROY = columns[3];
            ATTACH = columns[4];
            TARGETS = columns[5];
            // The flag is set only after all six indexes are assigned.
            isInilize = true;
        }
    }



    /**
     * parse message if message represents a single ctrl message,
     * for example :
     * screenshot message ,take screen shot message
     */
    public static ChatMessage parseSinglePlainMessage(Message msg){
        Map<String, Object> msgProps = JivePropertiesManager.getProperties(msg);
        String ctrlType = MessageManager.getStringProperty(msg,"message.prop.ctrl.msgtype");
        String uniq =  ((String) msgProps.get("message.prop.id"));
        ChatMessage message = new ChatMessage();
        String from = MessageManager.getJid(msg,true);
        String time = (String) msgProps.get("message.prop.time");
        String timestamp = (String) msgProps.get("message.prop.timestamp");
        String body = msg.getBody();
        String strSeqNo = (String) msgProps.get("message.prop.seqNo");
        long seqNo;
        try {
            seqNo = Long.parseLong(strSeqNo);
        }catch (Exception e){
            e.printStackTrace();
            //如果解析出错，彻底放弃了
            Log.w("MessageManager","this message is:"+msg.toXML(null));
            seqNo = -1L;
        }
        message.setmSeqNO(seqNo);
        boolean fromMe = (AccountManager.getInstance().getUsername()).equals(UserManager.getInstance().getUserNameByJid(from));
        String with;
        if (fromMe){
            with = (String) msgProps.get("message.prop.with");
        }else{
            with =from;
        }
        String destroy = (String) msgProps.get("message.prop.destroy");
        String security =  (String) msgProps.get("message.prop.security");
        if("screenshot".equals(ctrlType)){
            if("single_chat".equals(body)){
                message.setUniqueId(uniq);
                message.setDir("recv_message");
                message.setFrom(from);
                message.setWith(with);
                Log.i("MessageManager","recv one screen shot,with:"+with.length());
                message.setType("tips");
                message.setDestroy("never_burn");
                message.setChatType("single");
                message.setTime(time);
                message.setSecurity("plain");
            }else if("unstable_chat".equals(body)){
                message.setUniqueId(uniq);
                message.setDir("recv_message");
                message.setFrom(from);
                message.setWith(with);
                message.setType("tips");
                message.setDestroy("never_burn");
                message.setChatType("unstable");
                message.setSecurity("plain");
                message.setTime(time);
                message.setUnStableChatOwner((String) msgProps.get("message.prop.unstablechatowner"));
            }else  if("burn_message".equals(body)){
                message.setUniqueId(uniq);
                message.setDir("recv_message");
                message.setFrom(from);
                message.setWith(with);
                message.setChatType("single");
                message.setType("tips");
                message.setDestroy("never_burn");
                message.setSecurity("plain");
                message.setTime(time);
            }
            if ("single_chat".equals(body)){
                message.setContent(StringUtils.getStrByResId(R.string.you_recv_a_screenshot_single));
            }else if ("unstable_chat".equals(body)){
                message.setContent(StringUtils.getStrByResId(R.string.you_recv_a_screenshot_unstable));
            }else if ("burn_message".equals(body)){
                message.setContent(StringUtils.getStrByResId(R.string.you_recv_a_screenshot_burn));
            }
            if (fromMe){
                message.setDir("send_message");
                message.setContent(StringUtils.getStrByResId(R.string.you_send_a_screenshot));
            }

        }else {
            if (fromMe){
                message.setDir("send_message");
            }else {
                message.setDir("recv_message");
            }
            message.setDestroy(destroy);
            message.setSecurity(security);

        }
        message.setTimestamp(timestamp);
        message.setStatus("success");
        return message;
    }


    /**
     * 当从服务器收到服务器发送过来的不知道的消息时候，使用该方法
     */
    public static ChatMessage parseUnknownMessage(Message msg){
        Map<String, Object> msgProps = JivePropertiesManager.getProperties(msg);

        String from = MessageManager.getJid(msg,true);
        String toName = UserManager.getInstance().getUserNameByJid(from);
        String time = (String) msgProps.get("message.prop.time");
        String with = (String) msgProps.get("message.prop.with");
        String chatType = (String) msgProps.get("message.prop.chattype");
        String id =  ((String) msgProps.get("message.prop.id"));
        String timestamp = (String) msgProps.get("message.prop.timestamp");
        String strSeqNo = (String) msgProps.get("message.prop.seqNo");
        String content = StringUtils.getStrByResId(R.string.unknown_msg_hint);
        ChatMessage message = new ChatMessage();
        // set uniqueId
        message.setUniqueId(id);
        if ((AccountManager.getInstance().getUsername()).equals(toName)){
            message.setDir("send_message");
            message.setReadStatus("read");
        }else {
            message.setDir("recv_message");
        }

        long seqNo;
        try {
            seqNo = Long.parseLong(strSeqNo);
        }catch (Exception e){
            e.printStackTrace();
            Log.w("MessageManager","this message is:"+msg.toXML(null));
            seqNo = -1L;
        }
        message.setmSeqNO(seqNo);
        message.setFrom(from);
        if (UserManager.getInstance().isUserMebyJID(from) || "group".equals(chatType)){
            message.setWith(with);
        }else {
            message.setWith(from);
        }

        message.setChatType(chatType);
        message.setSecurity("plain");

        JSONObject jsonObject = (JSONObject) JSON.toJSON(msgProps);
        jsonObject.put("body",msg.getBody());
        String s = jsonObject.toJSONString();
        message.setMsgStorage(s);

        message.setContent(content);
        String ctrl_type = (String) msgProps.get("message.prop.ctrl.msgtype");
        message.setType("unknown");
        message.setStatus("success");
        if (time == null || time.length()==0) {
            time = DateUtils.getCurDateStr();
        }

        if (timestamp == null || timestamp.isEmpty()){
            timestamp = DateUtils.dateToStr(time);
        }
        message.setTime(time);
        message.setTimestamp(timestamp);
        return message;
    }


    /**
     * 预加载消息，主要是未读的消息
     * @param syncResponse 同步数据的结果
     */
    public static void preloadMessage(ChangedMessageSyncResponse syncResponse){
        if(syncResponse == null){
            Log.w("MessageManager","sync response is null");
            return;
        }
        final List<ChatSessionInfo> sessions = new ArrayList<>();
        List<ChatSessionInfo> addedSession = syncResponse.getAddedSessionListList();
        List<ChatSessionInfo> updatedSession = syncResponse.getUpdatedSessionListList();
        if(addedSession != null) {
            sessions.addAll(addedSession);
        }

        if(updatedSession != null){
            sessions.addAll(updatedSession);
        }
        if(sessions.size() == 0){
            Log.w("MessageManager","empty sync result do not preload session message");
            return;
        }
        if(disposableSet != null && !disposableSet.isDisposed()){
            disposableSet.dispose();
        }
        disposableSet = Observable.timer(0,TimeUnit.MILLISECONDS).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                //1.collect sessions that need preloading
                final List<PreloadTask> unreadSessions = new ArrayList<>();
                final List<PreloadTask> readSessions = new ArrayList<>();
                Log.i("MessageManager", "preload task run in thread:" + Thread.currentThread().getName());
                for (ChatSessionInfo sessionInfo : sessions) {
                    long minSeqNo = sessionInfo.getLastMessageSeqNo();
                    String peername = sessionInfo.getPeername();
                    AKSessionBean curSession = SessionManager.getInstance().getAKSessionBySessionId(sessionInfo.getSessionId());
                    if (curSession != null && curSession.getFetchedLastSeqNo() >= sessionInfo.getLastMessageSeqNo()) {
                        continue;
                    }
                    PreloadTask t = new PreloadTask();
                    t.state = PreloadTask.statePrepared;
                    if (curSession != null) {
                        // set local session fetched last seq no
                        t.fetchedLastSeqNo = curSession.getFetchedLastSeqNo();
                    }
                    t.sessionInfo = sessionInfo;
                    t.attempts = sessionInfo.getUnReadCount();
                    if (t.attempts > 0)
                        unreadSessions.add(t);
                    else
                        readSessions.add(t);
                    Log.i("MessageManager", "synced session info ,last-seq-no:" + minSeqNo + ",peer name:" + peername);
                }
                //2.add all session to queue
                if (preloadQueue == null) {
                    preloadQueue = new PriorityBlockingQueue<>(unreadSessions.size() + readSessions.size() + 1, (t1, t2) -> {
                        //如果过优先级的值越大，我们就认为该线程的优先级越高
                        return -(t1.fetchCount - t2.fetchCount);
                    });
                } else {
                    preloadQueue.clear();
                }
                //first preload unread session ,if unread greater than zero
                if (unreadSessions.size() > 0) {
                    //遍历一遍，赋予个优先级
                    for (PreloadTask t : unreadSessions) {
                        t.fetchCount = PreloadTask.getCurrentPriority();
                        //递减个可用优先级等级的数值
                        PreloadTask.reducePriority();
                        preloadQueue.put(t);
                    }
                } else {
                    Log.w("MessageManager", "there is nothing unread session");
                }
                //finally preload all read session
                if (readSessions.size() > 0) {
                    for (PreloadTask t : readSessions) {
                        t.fetchCount = PreloadTask.getCurrentPriority();
                        //递减个可用优先级等级的数值
                        PreloadTask.reducePriority();
                        preloadQueue.put(t);
                    }
                } else {
                    Log.w("MessageManager", "there is nothing all read session");
                }
                //start fetch message
                List<ChatMessage> chatMessages = null;
                do {
                    PreloadTask task = (PreloadTask) preloadQueue.peek();
                    if (task == null) {
                        Log.w("MessageManager", "p b is null");
                        break;
                    }
                    ChatSessionInfo chatSessionInfo = task.sessionInfo;
                    // set current task status to fetching
                    task.state = PreloadTask.stateFetching;
                    ChatType chatType = chatSessionInfo.getType();
                    if (chatType == ChatType.GroupChat) {
                        chatMessages = pullGroupChatMessage(chatSessionInfo.getSessionId(), chatSessionInfo.getLastMessageSeqNo(), -20L);
                    } else if (chatType == ChatType.SingleChat) {
                        chatMessages = pullSingleChatMessage(chatSessionInfo.getSessionId(), chatSessionInfo.getLastMessageSeqNo(), -20L, "single");
                    } else if (chatType == ChatType.ChannelChat) {
                        chatMessages = pullSingleChatMessage(chatSessionInfo.getSessionId(), chatSessionInfo.getLastMessageSeqNo(), -20L, "channel");
                    } else if (chatType == ChatType.BotChat) {
                        chatMessages = pullSingleChatMessage(chatSessionInfo.getSessionId(), chatSessionInfo.getLastMessageSeqNo(), -20L, "bot");
                    } else if (chatType == ChatType.NotificationChat) {
                        if ("notification_workflow".equals(chatSessionInfo.getPeername())) {
                            chatMessages = pullSingleChatMessage(chatSessionInfo.getSessionId(), chatSessionInfo.getLastMessageSeqNo(), -20L, "approval_notice");
                        } else if ("notification_friendsandmucrooms".equals(chatSessionInfo.getPeername())) {
                            chatMessages = pullSingleChatMessage(chatSessionInfo.getSessionId(), chatSessionInfo.getLastMessageSeqNo(), -20L, "approval_notice");
                        } else {
                            Log.w("MessageManager", "other unknown NotificationChat type ignore:" + chatSessionInfo.toString());
                        }
                    } else {
                        Log.w("MessageManager", "other unknown chat type ignore:" + chatSessionInfo.toString());
                    }
                    // set current task status to finished
                    task.state = PreloadTask.stateFinished;
                    int count = 0;
                    if (chatMessages != null && (count = chatMessages.size()) > 0) {
                        Log.i("MessageManager", "we preload session message count:" + count);
                        try {
                            if (addedSession.contains(chatSessionInfo) && chatSessionInfo.getUnReadCount() > 0) {
                                // 取未读且不是自己发送的消息中最早的时间
                                long time = 0l;
                                for (IMMessage m : chatMessages) {
                                    if ("unread".equals(m.getReadStatus()) && !UserManager.getInstance().getUserMe().getJID().equals(m.getFrom())) {
                                        long innertime = Long.parseLong(m.getTimestamp());
                                        if (time == 0 || time >= innertime)
                                            time = innertime;
                                    }
                                }
                                String with = "";
                                if (ChatType.GroupChat.equals(chatType)) {
                                    with = StringUtils.getGroupNameBySimpleName(chatSessionInfo.getPeername());
                                } else if (ChatType.SingleChat.equals(chatType)) {
                                    with = chatSessionInfo.getPeername();
                                    if (TextUtils.isEmpty(with) || !with.contains("@"))
                                        with = StringUtils.getJidByName(with);
                                } else if (ChatType.ChannelChat.equals(chatType)) {
                                    with = AkeyChatUtils.getChannelJid(chatSessionInfo.getPeername());
                                } else if (ChatType.BotChat.equals(chatType)) {
                                    with = AkeyChatUtils.getBotJid(chatSessionInfo.getPeername());
                                } else if (ChatType.NotificationChat.equals(chatType)) {
                                    if (chatSessionInfo.getPeername().startsWith("notification_workflow")) {
                                        with = ApprovalNotificationManger.Companion.getInstance().getApprovalNotificationWith();
                                    } else if (chatSessionInfo.getPeername().startsWith("notification_friendsandmucrooms")) {
                                        with = NotificationManger.Companion.getInstance().getNotificationWith();
                                    }
                                }
                                Log.debug("更新", "with " + with + ",time is " + time);
                                if (!TextUtils.isEmpty(with) && time > 0) {
                                    SessionManager.getInstance().updateSessionTimeByWith(with, time);
                                }
                            }
                        } catch (Exception ex) {
                            AkeyChatUtils.logException(ex);
                        }
                        EventBusHelper.sendEvent(new SessionMessagesPreloadedEvent(chatSessionInfo.getSessionId()));
                    } else {
                        Log.w("MessageManager", "fetched nothing message do not send event:" + chatSessionInfo.getSessionId());
                    }
                    Log.i("MessageManager", "load session message complete," + "state:" + task.state + ",priority:" + task.fetchCount + ",unread:" + task.attempts + ",un do size:" + preloadQueue.size());
                    preloadQueue.poll();
                } while (!preloadQueue.isEmpty());
                Log.i("MessageManager", "preload task is finished");
            }
        },e->logPreloadError(e));
    }


    /**
     * 游标消息与本地已拉取的最后一条消息之间有缺口时，延迟一分钟后拉取缺失的消息
     */
    @SuppressLint("CheckResult")
    public static void pullChatMessageIfNecessary(ChatMessage cursorMsg, String with){
        if(cursorMsg == null){
            Log.w("MessageManager","illegal params cancel pull,,cursor msg:"+cursorMsg);
            return;
        }

        if(cursorMsg.getmSeqNO()<1){
            Log.w("MessageManager","do not pull any message for illegal seq:"+cursorMsg.getmSeqNO());
            return;
        }
        final String sessionWith = cursorMsg.getWith();
        AKSessionBean sessionBean = SessionManager.getInstance().getAKSession(sessionWith);
        if (sessionBean == null) {
            Log.w("MessageManager","session info is null");
            return ;
        }
        String sessionId = sessionBean.getSessionId();
        long fetchedLastSeqNo = sessionBean.getFetchedLastSeqNo();
        long serverSeqNo = cursorMsg.getmSeqNO();
        long localSeqNo = fetchedLastSeqNo;
        long offset = serverSeqNo - localSeqNo;
        //本地最后一条消息的seq-no比拉取的消息的+1还要大的话，说明已经拉取了这条消息了
        if ((--offset) < 1){
            Log.w("MessageManager","do not need load more message,l-sno:"+localSeqNo+",c-sno:"+serverSeqNo);
            // 更新本地数据库中的fetched最后一条序列号为游标消息的seqNo
            sessionBean.setFetchedLastSeqNo(serverSeqNo);
            SessionManager.getInstance().updateSessionFetchedInfoAsync(sessionBean.getFetchedFirstSeqNo(), sessionBean.getFetchedLastSeqNo(), sessionWith);
            return;
        }
        Log.i("MessageManager","start pull b-o a msg,lastsn:"+localSeqNo+",cursn:"+serverSeqNo+",offset:"+offset);
        final List<ChatMessage> messages = new ArrayList<>((int) Math.min(offset, 200L) + 1);

        final long[] currentSeqNo = new long[1];
        currentSeqNo[0] = localSeqNo + 1;
        if(currentSeqNo[0] == 0) currentSeqNo[0] = 1;//从1开始拉取
        final long[] startSeqNo = {currentSeqNo[0]};
        lastSeqNoMap.put(sessionWith, Long.valueOf(serverSeqNo));

        // 同一会话正在拉取时不再重复拉取
        if (Boolean.TRUE.equals(pullLocks.get(sessionWith))){
            Log.i("MessageManager", "pullMessageLock is true, stop pulled msg");
            return;
        }
        pullLocks.put(sessionWith, Boolean.TRUE);

        Flowable.just(Long.valueOf(serverSeqNo))
                .delay(1, TimeUnit.MINUTES)
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .subscribe((jid) -> pullLostMessages(sessionWith, currentSeqNo, sessionBean, with, sessionId, startSeqNo, messages, jid));
    }


    public static List<ChatMessage> pullChatMessageStatus(String sessionId, long seqNo, long maxDays)
    {
        return pullChatMessageStatus(sessionId, seqNo, maxDays, false);
    }



    /**
     * 拉取群聊天消息历史信息
     */
    public static List<ChatMessage> pullGroupChatMessage(String sessionId, long thisSeqNo, long maxDays){
        if (TextUtils.isEmpty(sessionId) || thisSeqNo<=0){
            Log.w("MessageManager","illegal params cancel pull,group session id:"+sessionId+",seqNO:"+thisSeqNo);
            return null;
        }
        return pullGroupMessages( sessionId, thisSeqNo, maxDays);
    }


    /**
     * 拉取单人聊天消息历史信息
     */
    public static List<ChatMessage> pullSingleChatMessage(String sessionId, long thisSeqNo, long maxDays, String chatType){
        if (TextUtils.isEmpty(sessionId) || thisSeqNo<=0){
            Log.w("MessageManager","illegal params cancel pull,session id:"+sessionId+",seqNO:"+thisSeqNo);
            return null;
        }
        List<ChatMessage> msgs = pullSingleMessages(sessionId,thisSeqNo,maxDays,chatType);

        return msgs;
    }


	private ChatMessage assembleChatMessage(Cursor cursor) {
		if (cursor == null) {
			new Exception("cursor is null assemble chat-msg failed").printStackTrace();
			return null;
		}
		// Column indexes are cached once in MessageColumns statics, so every cursor passed here
		// must have the same column layout as the first one. A missing column gives index -1.
		if (!MessageColumns.init){
			MessageColumns.setValues((short)(cursor.getColumnIndex("_id")),
					(short)(cursor.getColumnIndex("unique_id")),
					(short)(cursor.getColumnIndex("chatType")),
					(short)(cursor.getColumnIndex("content")),
					(short)(cursor.getColumnIndex("type")),
					(short)(cursor.getColumnIndex("destroy")),
					(short)(cursor.getColumnIndex("attention_msg")),
					(short)(cursor.getColumnIndex("dir")),
					(short)(cursor.getColumnIndex("src")),
					(short)(cursor.getColumnIndex("src_hd")),
					(short)(cursor.getColumnIndex("readStatus")),
					(short)(cursor.getColumnIndex("status")),
					(short)(cursor.getColumnIndex("security")),
					(short)(cursor.getColumnIndex("timestamp")),
					(short)(cursor.getColumnIndex("with")),
					(short)(cursor.getColumnIndex("attachment")),
					(short)(cursor.getColumnIndex("replyInfo")),
					(short)(cursor.getColumnIndex("at_msg")),
					(short)(cursor.getColumnIndex("enc_ver")),
					(short)(cursor.getColumnIndex("e2e_head")),
					(short)(cursor.getColumnIndex("seq_no")),
					(short)(cursor.getColumnIndex("mimo_type")),
					(short)(cursor.getColumnIndex("storage")),
					(short)(cursor.getColumnIndex("bot_type")),
					(short)(cursor.getColumnIndex("bot_msg")));
		}

		ChatMessage message=new ChatMessage();
		//ID
		message.setId(cursor.getString(MessageColumns.idIndex));
		//unique id
		message.setUniqueId(cursor.getString(MessageColumns.uniqueIdIndex));
		//会话类型
		message.setChatType(cursor.getString(MessageColumns.chatTypeIndex));
		// articles and mimo_text do not read the content column. articles takes its content from
		// the attachment column further down.
		String type=cursor.getString(MessageColumns.typeIndex);

		if("unknown".equals(type)){
			message.setContent(StringUtils.getStrByResId(R.string.unknown_msg_hint));
		}else if ("articles".equals(type) || "mimo_text".equals(type)) {
			//articles和mimo_text类型不从content列读取内容
		}
		else {
			//content内容
			message.setContent(cursor.getString(MessageColumns.contentIndex));
		}
		//类型
		message.setType(type);
		// These parsers read the content just set above, so they must run after it. The
		// notification-session branch tests chat type and is reached only when the type matched
		// none of the earlier branches.
		if("card".equals(type)){
			message.loadsCardInfo(message.getContent());
		}
		else if("muc_vote".equals(type))
		{
			message.loadVoteInfoFromContent(message.getContent());
		}
		else if("muc_review".equals(type))
		{
			message.loadReviewInfoFromContent(message.getContent());
		}
		else if("sip_call".equals(type))
		{
			message.setCallLog(CallLog.loads(message.getContent()));
		}
		else if("voip_call".equals(type))
		{
			message.setCallLog(CallLog.loads(message.getContent()));
		}
		else if("ak_call".equals(type)||"ak_mcu_call".equals(type))
		{
			message.setCallInfo(GsonUtil.akGson().fromJson(message.getContent(),AKCallInfo.class));
		}
		else if ("webpage".equals(type)){
			message.loadShareInfoFromContent(message.getContent());
		}else if ("notification".equals(type)){//通知公告
			message.setApprovalNoticeInfo(message.getContent());
		} else if ("session_type_notification".equals(message.getChatType())) {
			message.setNotificationBean(message.getContent(), message.getType());
		} else if("redpocket".equals(type)){//加载红包
			message.setRedPacketMessageBody(GsonUtil.akGson().fromJson(message.getContent(), RedPacketMessageBody.class));
		}else if("tips_redpocket".equals(type)){
			message.setRedPacketTipsBody(RedPacketManager.newInstance().parseTips(message.getContent()));
		}
		//destroy
		message.setDestroy(cursor.getString(MessageColumns.destroyIndex));
		//attention
		message.setmAttention(cursor.getString(MessageColumns.attentionIndex));
		//拉取 or 发送
		message.setDir(cursor.getString(MessageColumns.dirIndex));
		//对面
		message.setFrom(cursor.getString(MessageColumns.srcIndex));
		message.setFromHD(cursor.getString(MessageColumns.srcHdIndex));
		//已读未读
		message.setReadStatus(cursor.getString(MessageColumns.readStatusIndex));
		//状态
    	message.setStatus(cursor.getString(MessageColumns.statusIndex));
		//安全option
		String securityOpt = cursor.getString(MessageColumns.securityIndex);
    	// Encrypted rows with no key type in their security options fall back to "akey.sw", the
    	// same default setSecurity uses.
    	message.setSecurityBySecurityOptions(securityOpt);
		message.setAKeyTypeBySecurityOptions(securityOpt);
		//加密消息没有AKeyType时，默认使用软件key类型
		if(TextUtils.isEmpty(message.getAKeyType())
				&& "encryption".equals(message.getSecurity())){
			message.setAKeyType("akey.sw");
		}

		//时间戳
    	message.setTimestamp(cursor.getString(MessageColumns.timestampIndex));
		//跟谁talk
		message.setWith(cursor.getString(MessageColumns.withIndex));
		//attachment
		String attachment = cursor.getString(MessageColumns.attachmentIndex);
		if(attachment != null){
			if("articles".equals(type)){
				//articles类型，content中保存的是articles json
				message.setContent(attachment);
			} else if("mimo_text".equals(type)){
			}else{
				message.setAttachment(Attachment.loads(attachment));
			}
		}
		//replyInfo
		String replyInfo = cursor.getString(MessageColumns.replyInfoIndex);
		message.setReplyInfo(replyInfo);
		//@information
		String atMsg = cursor.getString(MessageColumns.atMsgIndex);
		//e2e多版本
		long encVersion = cursor.getLong(MessageColumns.encVerIndex);
		message.setEncryptVer(encVersion);
		// The e2e head blob is parsed only for encryption versions AKeyManager includes. A bad
		// blob is logged and the head stays unset.
		if(AKeyManager.getInstance().isIncluded(encVersion)){
			//消息类型支持e2e密文消息协议中时，转换DB中数据为e2eMsgHead
			byte[] e2eHeadBytes = cursor.getBlob(MessageColumns.e2eHeadIndex);
			if(e2eHeadBytes != null){
				try{
					Akeychat.E2EMessageHead e2eHead = Akeychat.E2EMessageHead.parseFrom(e2eHeadBytes);
					message.setE2EHead(e2eHead);
				}
				catch(InvalidProtocolBufferException ex){
					ex.printStackTrace();
				}
			}
		}
		// getLong returns 0 for a NULL column, so a missing seq no becomes 0.
		message.setmSeqNO(cursor.getLong(MessageColumns.seqNoIndex));
		if(!TextUtils.isEmpty(atMsg))
		{
			JSONArray objs = null;
			try {
				// at_msg must hold a JSON array. Any other JSON fails the cast, is caught, and
				// leaves the @ list unset.
				objs = (JSONArray)JSON.parse(atMsg);
				message.setmBeAtJidsList(objs);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		//mimo-talk-chat-type
		message.setMimoTalkChatType(cursor.getString(MessageColumns.mimoTypeIndex));
		// A failure reading the storage column is logged and the message is still returned.
		try {
			String msgStorage = cursor.getString(MessageColumns.storageIndex);
			message.setMsgStorage(msgStorage);
		}catch (Exception e){
			Log.e("MessageManager","maybe the sql is old");
		}
		// An empty type returns here, so sign_in parsing and the bot fields are skipped for it.
		if(TextUtils.isEmpty(message.getType())) return message;
		if(message.getType().equals("sign_in")){
			try {
				// sign_in content is Base64 of a MucSignInInfo protobuf. On success the content is
				// replaced by the sign-in text. On failure the raw Base64 stays as content.
				Akeychat.MucSignInInfo inInfo = Akeychat.MucSignInInfo.parseFrom(Base64Codec.decode(message.getContent()));
				message.setInInfo(inInfo);
				message.setContent(inInfo.getSigninMessage());
			}catch (Exception e){
				e.printStackTrace();
				Log.w("MessageManager","parse message body failed");
			}
		}
		try {
			message.setBot_type(cursor.getString(MessageColumns.botTypeIndex));
		}catch (Exception e){
			Log.e("MessageManager","get bot_type failed , " + e.getMessage());
		}
		try {
			message.setBot_original_msg(cursor.getString(MessageColumns.botMsgIndex));
		}catch (Exception e){
			Log.e("MessageManager","get bot_msg failed , "+e.getMessage());
		}
		return message;
	}


	private static ChatHisBean assembleChatHisBean(Cursor cursor, int position){
		ChatHisBean bean = new ChatHisBean();

		// A row with a NULL _id yields null, not an empty bean.
		if(cursor.isNull(cursor.getColumnIndex("_id")))
		{
			return null;
		}

		bean.setId(cursor.getString(cursor.getColumnIndex("_id")));
		bean.setFrom(cursor.getString(cursor.getColumnIndex("src")));
		bean.setWith(cursor.getString(cursor.getColumnIndex("with")));
		bean.setTimestamp(cursor.getString(cursor.getColumnIndex("timestamp")));
		bean.setChatType(cursor.getString(cursor.getColumnIndex("chatType")));
		bean.setDir(cursor.getString(cursor.getColumnIndex("dir")));
		bean.setDestroy(cursor.getString(cursor.getColumnIndex("destroy")));
		bean.setType(cursor.getString(cursor.getColumnIndex("type")));
		bean.setContent(cursor.getString(cursor.getColumnIndex("content")));
		bean.setmAtmsg(cursor.getString(cursor.getColumnIndex("at_msg")));
		bean.setmAttention(cursor.getString(cursor.getColumnIndex("attention_msg")));
		bean.setmReplyInfo(cursor.getString(cursor.getColumnIndex("replyInfo")));
		if(!TextUtils.isEmpty(bean.getmAtmsg()) || !TextUtils.isEmpty(bean.getmAttention()) ||
				!TextUtils.isEmpty(bean.getmReplyInfo())){
			// Keeps the part of src before the first "@", e.g. "user@domain/res" gives "user".
			bean.setmAtOrAttenMsgSrc(cursor.getString(cursor.getColumnIndex("src")).split("@")[0]);
		}
		return bean;
	}


	/**
	 * pull session's message
	 */
	private static List<ChatMessage> pullSingleMessages(String sessionId,long besideSeqNO,long limit,String chatType){
		Log.i("MessageManager","start pull single message," +
				"session id:"+sessionId+",startSeqNO:"+besideSeqNO+",offset:"+limit+",chatType is "+chatType);
		Akeychat.ChatSessionMessageGetResponse response = null;
		// feedback sessions use their own fetch and skip the local save and the loaded event
		// below.
		if("feedback".equals(chatType)){
			return getFeedbackSessionResponse(sessionId,besideSeqNO,limit);
		}
		try {
			response = getChatSessionResponse(sessionId,besideSeqNO,limit);
		}catch (Exception e){
			Log.w("MessageManager","get response is null");
			e.printStackTrace();
			return null;
		}
		List<ChatMessage> messageList = parseSessionMessages(response,chatType);
		if(messageList != null) {
			// Messages are saved before the event is posted. A failed fetch returns null and posts
			// nothing.
			batchSaveMessages(messageList,besideSeqNO,limit);

			MessagesLoadedEvent event = new MessagesLoadedEvent();
			event.messages = messageList;
			EventBusHelper.sendEvent(event);
		}
		Log.i("MessageManager","pull message count:"+(messageList == null ? 0 : messageList.size()));
		return messageList;
	}


	public static ChatMessage queryChatMessageFromServer(String sessionId,long seqNO,String chatType,boolean saveInLocal){
		Log.w("MessageManager","one message's e2e-head is null we need get it from server:"+seqNO);
		Akeychat.ChatSessionMessageGetResponse response = null;
		try {
			// The id is mapped through SessionManager before the request. An unknown session
			// throws here and the method returns null.
			sessionId = SessionManager.getInstance().getAKSession(sessionId).getSessionId();
			response = getChatSessionResponse(sessionId,seqNO,1L);
		}catch (Exception e){
			Log.w("MessageManager","get response is null");
			e.printStackTrace();
			return null;
		}
		List<ChatMessage> messageList = parseSessionMessages(response,chatType);
		if(messageList != null){
			ChatMessage msg = messageList.get(0);
			if(saveInLocal){
				// the local row of that message is the one rewritten (updateIMMessage finds it by id)
				ChatMessage local = getInstance().getOneMessageByUniqueId(msg.getUniqueId());
				if (local != null) msg.setId(local.getId());
				getInstance().updateIMMessage(msg);
			}
			return msg;
		}
		return null;
	}


	/**
	 * Each map value is an _id cutoff for the session in its key. Rows of that session with a
	 * smaller _id are deleted, and cutoffs of 0 or below are skipped. A non-numeric value throws
	 * before setTransactionSuccessful, so the whole batch is rolled back.
	 */
	private void deleteOldMessages(HashMap<String, String> sessionDeleteMap){
		SQLiteDatabase db = getDatabase().getWritableDatabase();
		try
		{
			db.beginTransaction();
			for(Map.Entry<String,String> entry : sessionDeleteMap.entrySet()){
				String truncateIndex = entry.getValue();
				if(Integer.parseInt(truncateIndex) > 0){
					Log.w("MessageManager","start delete:"+entry.getKey()+","+entry.getValue());
					db.execSQL("delete from im_msg_his where with=? and _id <?",
							new Object[]{entry.getKey(), entry.getValue()});
				}
			}
			db.setTransactionSuccessful();
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			if(db != null){
				db.endTransaction();
			}
		}
	}


	/**
	 * maps one cursor row to a chat message
	 */
	private ChatMessage mapChatMessage(Cursor cursor, int index){
		return assembleChatMessage(cursor);
	}


	/**
	 * A negative offset reads |offset| rows older than ts, newest first, then re-sorts them
	 * ascending. For example, -20 gives the 20 messages just before ts, oldest first. A positive
	 * offset reads rows newer than ts, ascending. An offset of 0 gives LIMIT 0,0 and so no rows.
	 */
	private List<ChatMessage> queryMessagesByTimestamp(String name, String ts, int offset, String chatType){
		StringBuilder sq=new StringBuilder();
		List<ChatMessage> messageList = null;
		try{
			if(StringUtils.empty(name))
				return null;
			if(offset < 0){
				sq.append(" SELECT * FROM (SELECT * FROM im_msg_his WHERE with=? ")
						.append(" and chatType=? ")
						.append(" and status!=\"hide\" ")
						.append(" and timestamp ")
						.append(" < ")
						.append("?")
						.append(" ORDER BY timestamp DESC LIMIT ? , ? )");
				sq.append(" ORDER BY timestamp ASC");
			}else{
				sq.append(" SELECT * FROM im_msg_his WHERE with=? ")
						.append(" AND chatType=? ")
						.append(" AND status!='hide' ")
						.append(" AND timestamp ")
						.append(" > ")
						.append(" ? ")
						.append(" ORDER BY timestamp ASC LIMIT ? , ? ");
			}
			Log.i("MessageManager","query message sql:"+sq.toString()+",offset:"+offset);
			long startTS = System.currentTimeMillis();
			int limit = Math.abs(offset);
			messageList = queryForList(getChatMessageRowMapper(),sq.toString(),new String[]{name,chatType,ts,0+"",limit+""});
			long endTS = System.currentTimeMillis();
			if(messageList != null){
				Log.w("MessageManager","query time diff:"+(endTS - startTS)+",count:"+messageList.size()+",left limit:"+0+",right limit:"+limit);
			}
		}catch(Exception e)
		{
			Log.e("MessageManager", "query message list excp");
			e.printStackTrace();
		}
		return messageList;
	}

	/**
	 * The send result event is posted before the forward creator is told that this unique id
	 * finished.
	 */
	public static void remindSendEventFinish(ChatMessage msg,TokenException e){
		SendResultEvent sendResultEvent = new SendResultEvent(msg,e);
		EventBusHelper.sendEvent(sendResultEvent);
		forwardCreator.remindOneMsgFinish(msg.getUniqueId());
	}


	/**
	 * Only the first task for the session is removed, and only if it is not fetching. A task being
	 * fetched is left to finish.
	 */
	public static boolean removePreloadTask(String sessionId){
		if(preloadQueue == null){
			Log.w("MessageManager","preload queue is empty");
			return false;
		}
		if(TextUtils.isEmpty(sessionId)){
			Log.w("MessageManager","session id is empty,so do not cancel preload task");
			return false;
		}
		for(PreloadTask task : preloadQueue){
			if(task.sessionInfo.getSessionId().equals(sessionId) && !PreloadTask.stateFetching.equals(task.state)){
				Log.i("MessageManager","not fetching session message so we cancel this task:"+sessionId);
				return preloadQueue.remove(task);
			}
		}
		Log.w("MessageManager","can not find target task:"+sessionId);
		return false;
	}


	private static String getAttachmentString(Cursor cursor,int ind){
		return cursor.getString(cursor.getColumnIndex("attachment"));
	}


	/**
	 * leftLimit is the row offset and rightLimit the row count, taken from the newest end and
	 * returned ascending. For example, (0, 20) gives the 20 latest messages, oldest first.
	 */
	private List<ChatMessage> queryLatestMessages(String name, int leftLimit, int rightLimit, String chatType){
		StringBuilder sq=new StringBuilder();
		List<ChatMessage> messageList = null;
		try{
			if(StringUtils.empty(name))
				return null;
			sq.append("SELECT * from(SELECT * FROM ")
					.append("im_msg_his")
					.append(" WHERE ")
					.append("with")
					.append(" =? ")
					.append(" AND chatType=? ")
					.append(" AND status!=\"hide\" ")
					.append(" ORDER BY timestamp DESC  LIMIT ? , ? )");
			sq.append(" ORDER BY timestamp ASC");
			Log.i("MessageManager","query message sql:"+sq.toString()+",name:"+name);
			long startTS = System.currentTimeMillis();
			// A negative count is clamped to 0, which returns no rows.
			if(rightLimit < 0){
				rightLimit = 0;
			}
			messageList = queryForList(getChatMessageRowMapper(),sq.toString(),new String[]{name,chatType,Integer.toString(leftLimit),Integer.toString(rightLimit)});
			long endTS = System.currentTimeMillis();
			if(messageList != null) {
				StringBuilder sequNOList = new StringBuilder();
				for(ChatMessage msg : messageList){
					sequNOList.append(msg.getmSeqNO()).append(".");
				}
				Log.w("MessageManager", "query time diff:" + (endTS - startTS) + ",count:" + messageList.size()
						+ ",left limit:" + leftLimit + ",right limit:" + rightLimit+",name:"+name+",seq:"+sequNOList.toString());
			}
		}catch(Exception e)
		{
			Log.e("MessageManager", "query message list excp");
			e.printStackTrace();
		}
		// For the user's own JID, an empty result gets a generated default message when the
		// session is unknown or its last seq no is below 1. An exception in the query also ends
		// here with an empty list, not null.
		if(UserManager.getInstance().isUserMebyJID(name)){
			AKSessionBean session = SessionManager.getInstance().getAKSession(name);
			if(messageList == null) messageList = new ArrayList<>();
			if(messageList.size() == 0 && (session == null || session.getLastMessageSeqNo() < 1L)){
				messageList.add(0,generateCloudDefaultMessage(null));
			}
		}
		return messageList;
	}


	public static synchronized Observable<Boolean> saveAndSendMessage(ChatMessage message){
		return Observable.create(emitter -> saveMessageAndNotify(message, emitter));
	}


	public static synchronized Observable<Boolean> saveAndSendMessages(List<ChatMessage> messages) {
		return Observable.create(emitter -> saveMessagesWithAttachments(messages, emitter));
	}


	/**
	 * Nothing is sent while the privacy receipt switch is off. Group receipts also need server
	 * support.
	 */
	public static void setReadToServer(ArrayList<String> unReadIds,String sessionId,String chatType)
	{
		if(!AccountManager.getInstance().getPrivacyRecvAndReadSwitch()){
			Log.w("MessageManager","switch is off,do not send read receipts");
			return;
		}
		if ("group".equals(chatType)) {
			if (!AccountManager.getInstance().isSupportGroupReceipt()) {
				return;
			}
		}
		DbTask action = null;
		if("single".equals(chatType)||
				"channel".equals(chatType)||
				"bot".equals(chatType)||
		"approval_notice".equals(chatType)
				|| "session_type_notification".equals(chatType))
		{
			action = new SingleReadAction(sessionId,unReadIds);
		}
		else if("unstable".equals(chatType))
		{
			action = new UnstableReadAction(sessionId,unReadIds);
		}
		else if("group".equals(chatType))
		{
			// This string only feeds the log line. GroupReadAction gets the list itself.
			StringBuilder sb = new StringBuilder();
			if(unReadIds != null) {
				for (int i = 0; i < unReadIds.size(); i++) {
					sb.append(",");
					sb.append(unReadIds.get(i));
				}
			}
			action = new GroupReadAction(unReadIds,sessionId);
			Log.i("MessageManager","recv group chat read receipt action"+sb.toString());
		}
		else if("feedback".equals(chatType))
		{
			action = new DlpSendView(unReadIds,sessionId);
		} else {
			Log.w("MessageManager", "unknown message type want to send read receipt.");
		}
		if(action != null){
			addHandlerIntoSender(action);
		}
	}


	/**
	 * Encrypted messages take the working key's type, or "akey.sw" when there is none. Plain
	 * messages clear the key type.
	 */
	public static void setSecurity(ChatMessage cm, boolean isEncodeMessage) {
		if(isEncodeMessage){
			cm.setSecurity("encryption");
			AKey aKey = AKeyManager.getInstance().getWorkingAKey();
			cm.setAKeyType(aKey != null ? aKey.getType() : "akey.sw");
		}else{
			cm.setSecurity("plain");
			cm.setAKeyType(null);
		}
	}


	/**
	 * Only files are deleted. Directories, including this one, are emptied and left in place.
	 * Failed deletes are ignored, and the final listing only logs what remains.
	 */
	private void deleteFolderRecursively(File folder){
		if(folder == null){
			Log.w("MessageManager"," folder is null");
			return;
		}
		if(folder.isFile()){//文件夹是文件的情况，直接删除
			folder.delete();
			return;
		}
		File[] files =  folder.listFiles();
		if(files != null) {
			for (File file : files) {
				if(file == null || !file.exists()){
					Log.w("MessageManager","one file is null");
					continue;
				}
				if (file.isDirectory()) {
					deleteFolderRecursively(file);
				} else {
					file.delete();
				}
			}
		}else{
			Log.w("MessageManager",folder.getName()+" folder is null");
		}
		File[] files2 =  folder.listFiles();
		if(files2 != null) {
			Log.i("MessageManager","delete "+folder.getName()+" finish,child files count:"+files2.length);
		}else{
			Log.i("MessageManager","delete "+folder.getName()+"finish,child files is null");
		}
	}


	/**
	 * Throws when the stanza is not a ResponseStanza or the return code is non-zero. Entries that
	 * parse to null are dropped.
	 */
	private static ArrayList parseGroupUnconfirmedTopMessages(Stanza stanza) throws Exception {
		if(!(stanza instanceof ResponseStanza)){
			throw new AKStrException("other exception");
		}
		ResponseStanza iq = (ResponseStanza) stanza;
		Akeychat.GroupUnconfirmedTopMessageGetResponse response = iq.getmResponse();
		Akeychat.OpBaseResult result = response.getResult();
		if(result.getReturnCode() != 0){
			throw new AKStrException(result.getDescription());
		}
		ArrayList<ChatMessage> messageList = new ArrayList<>();
		List<Akeychat.IMMessage> list = response.getMsgsList();
		for(Akeychat.IMMessage message : list){
			// Content is trimmed before parsing.
			Stanza parseStanza = MessageManager.parsePacket(message.getContent().trim());
			ChatMessage cm = parseGroupChatMessage(parseStanza,false);
			if(cm != null) {
				messageList.add(cm);
			}
		}
		return messageList;
	}


	private List<ChatMessage> searchTextMessages(String name, String query){
		StringBuilder sq=new StringBuilder();
		List<ChatMessage> messageList = null;
		try{
			if(StringUtils.empty(name))
				return null;
			sq.append("SELECT * FROM ")
					.append("im_msg_his")
					.append(" WHERE ")
					.append("with")
					.append(" =? ")
					.append(" AND status!=\"hide\" ")
					.append(" AND type=\"text\" ")
					.append(" AND content LIKE ?");
			sq.append(" ORDER BY timestamp ASC");

			Log.i("MessageManager","query message sql:"+sq.toString());
			// The query is wrapped in % without escaping, so % or _ in it also act as wildcards.
			messageList = queryForList(getChatMessageRowMapper(),sq.toString(),new String[]{name,"%"+query+"%"});
			if(messageList != null){
				Iterator<ChatMessage> messageIterator = messageList.iterator();
				while (messageIterator.hasNext()){
					ChatMessage msg = messageIterator.next();
					// Only messages in which AKTopic finds a topic are kept.
					if(AKTopic.findTopic(msg.getContent()) == null){//filter topic is null
						messageIterator.remove();
					}
				}
			}
		}catch(Exception e)
		{
			Log.e("MessageManager", "query message list excp");
			e.printStackTrace();
		}
		return messageList;
	}


    public static String transformMessageStatus(Akeychat.MessageStatus status, boolean readOutAll) {
        // A null status maps to an empty string. Any status not listed below falls back to
        // "unread".
        if (status == null) {
            Log.w("MessageManager","server status is empty");
            return "";
        }
        if (Akeychat.MessageStatus.Deleted == status) {
            return "hide";
        }
        if (Akeychat.MessageStatus.Received ==status) {
            return "peer_received";
        }
        if (Akeychat.MessageStatus.Readed==status) {
            return "peer_read";
        }
        if (Akeychat.MessageStatus.Destroyed == status) {
            return "peer_destroyed";
        }
        // Sended has no peer state of its own, so readOutAll alone decides between read and
        // unread.
        if (Akeychat.MessageStatus.Sended ==status) {
            if (readOutAll ==true) {
                return "read";
            } else {
                return "unread";
            }
        }
        if (Akeychat.MessageStatus.SomeReaded == status) {
            return "someone_read";
        }
        if (Akeychat.MessageStatus.AllReaded == status) {
            return "all_read";
        }
        if (Akeychat.MessageStatus.SomeDestroyed ==status) {
            return "someone_destroyed";
        }
        if (Akeychat.MessageStatus.AllDestroyed == status) {
            return "all_destroyed";
        }
        Log.w("MessageManager","other status:"+status);
        return "unread";
    }


    private void deleteChildFilesNamed(String filename,File dir) {
        if (dir == null || filename == null) {
            Log.w("MessageManager","some var is null,delete child folder failed:"+filename);
            return;
        }
        File[] fs = dir.listFiles();
        if (fs != null) {
            //只删除名称与filename相同的子文件
            for (File f : fs) {
                if (f == null || !f.exists()) {
                    Log.w("MessageManager","file is null or doesn't exist:"+f);
                    continue;
                }
                // This is logged for every existing child, including the ones that do not match.
                Log.i("MessageManager","delete target file:"+f.getName());
                // Only children whose name matches exactly are removed. The contents are deleted
                // first, then f itself, since a non-empty directory cannot be deleted.
                if (filename.equals(f.getName())) {
                    deleteFolderRecursively(f);
                    f.delete();
                }
            }
        } else {
            Log.w("MessageManager","nothing child files ,delete nothing file");
        }
    }


    private static ChatMessage getFirstMessage(ArrayList<ChatMessage> msgs) throws Exception {
        // An empty list is an error rather than a null result.
        if (msgs.size() ==0 ) {
            throw new AKStrException("nothing top");
        }
        return msgs.get(0);
    }


    private static void startTimer() {
        counter = 0;
        // The first tick fires at once, then one follows every 2 seconds on the io scheduler. The
        // counter is reset for each new run.
        subscription = Observable.interval(0L, 2L, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe(e->syncGroupVersions(e));
    }



    private void clearUserMediaFiles() {
        try {
            File video = new File(FileUtil.getUserVideoPath());
            File image = new File(FileUtil.getUserImagePath());
            File audio = new File(FileUtil.getUserAudioPath());
            File file = new File(FileUtil.getUserFilePath());
            File temp = new File(FileUtil.getUserTempPath());
            deleteFolderRecursively(video);
            deleteFolderRecursively(image);
            deleteFolderRecursively(audio);
            deleteFolderRecursively(file);
            deleteFolderRecursively(temp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


	private static String getUniqueIdFromCursor(Cursor c,int i) {
		// The column is found by name, so the row layout does not matter.
		return c.getString(c.getColumnIndex("unique_id"));
    }


    private static String getReadStatusFromCursor(Cursor c,int i) {
		return c.getString(c.getColumnIndex("readStatus"));
    }


    private void scheduleDelayedCheck() {
        // Only one 500 ms timer is pending at a time, so calls made within that window share a
        // single flush.
        if (pendingDisposable == null || pendingDisposable.isDisposed()) {
            pendingDisposable = Observable.timer(500L, TimeUnit.MILLISECONDS, Schedulers.io())
                    .subscribe(
                        i->flushPendingReadStatus(i),
                            Throwable::printStackTrace
                    );
        }
    }



    /**
     * 删除当前消息的附件文件（原文件和缩略图）
     * 不能在主线程调用
     * @param chm 消息对象
     */
    private void deleteAttachmentFiles(ChatMessage chm) {
        // Throws on the main thread because it does file I/O. Main-thread callers go through
        // deleteChatMessageAttachment.
        if (AkeyChatUtils.isMainThread()) {
            throw new RuntimeException("should not invoke this method in main thread," +
                    "please invoke:deleteChatMessageAttachment");
        }
        if (chm == null) {
            Log.w("MessageManager","msg is null delete attachment failed");
            return;
        }
        //第一步，获取文件并删除文件
        Attachment att = chm.getAttachment();
        String security = chm.getSecurity();
        if (att != null) {
            // Emoticons sent by me keep their file, so nothing is deleted for them, not even the
            // thumbnail.
            if ("send_message".equals(chm.getDir()) ) {
                if (att.isEmoticon()) {
                    //自己发出的消息并且为emoticon不能删除
                    Log.i("MessageManager","deleteAttachment stop,msg is emoticon from me ");
                    return;
                }
            }
            Log.i("MessageManager","we will delete attachment:"+att);
            String src = att.getSrcUri();
            File srcFile = new File(src);
            if (srcFile.exists()) {
                deleteFileIfInUserRoot(srcFile);
            } else {
                Log.w("MessageManager","1.file:"+src+",delete failed:"+srcFile);
            }
            String thumb = att.getThumbUri();
            //明文和密文的缩略图都删除
            File thumbFile = new File(thumb);
            if (thumbFile.exists()) {
                thumbFile.delete();
            } else {
                Log.w("MessageManager","2.file:"+thumb+",delete failed:"+thumbFile);
                // Removes the 5-character ".decr" suffix, so "a.jpg.decr" becomes "a.jpg". This
                // plain copy is tried only when the encrypted thumbnail was not found.
                if (!"plain".equals(chm.getSecurity()) && thumb.endsWith(".decr")) {
                    //去掉后缀.decr
                    thumb = thumb.substring(0,thumb.length() - 5);
                }
                //尝试删除明文的thumb
                File plainThumb = new File(thumb);
                if (plainThumb.exists()) {
                    plainThumb.delete();
                } else {
                    Log.w("MessageManager","3.file:"+thumb+",delete failed:"+plainThumb);
                }
            }

        } else {
            Log.w("MessageManager", "nothing attachment will be delete,delete op over-in:" + Thread.currentThread().getName());
        }
    }




    private void putMsgDLPInfo(String uniqueId,ChatMessage msg) {
        DLPManger.Companion.getInstance().getMDLPInfoMap().put(uniqueId, DLPManger.getMsgDLPDetailsWrapper(msg));
    }


	private void deleteMessagesWith(String with) {
        //让消息物理删除
        deleteByCondition("im_msg_his", "with=?",new String[]{with});
    }


    /**
     * 处理关注消息的presence
     * {@link Akeychat.AttentionMessageManagementPresence}
     * @param evt presence
     * @param versionCode 版本号
     * @throws Exception 有异常直接抛出
     * @return 返回版本号，数据为空时返回0
     */
    private Number handleAttentionPresence(AttentionPresence evt, Long versionCode) throws Exception {
        Akeychat.AttentionMessageManagementPresence data = evt.getPresenceProtoData();
        if (data != null) {
            //找到关注或者取消关注的会话
            String session = data.getSessionId();
            List<Long> seqNoList = data.getSeqNosList();
            if (TextUtils.isEmpty(session) || seqNoList == null || seqNoList.size() == 0) {
                Log.w("MessageManager","empty data handle modify presence over");
                return 0;
            }
            // Only the part after the first "_" is used. Without a "_" the whole id is used,
            // because indexOf returns -1 and -1 + 1 = 0.
            String sessionName = StringUtils.getGroupNameBySimpleName(session.substring(session.indexOf("_") + 1));
            boolean cancel = data.getCancel();
            //在DB里标记一下，通知其他地方
            for (Long seqNo : seqNoList) {
                ContentValues values =new ContentValues();
                // Cancelling clears the attention mark but leaves readStatus alone. Marking
                // attention also makes the message unread again.
                values.put("attention_msg",cancel?"":"attention");
                if (!cancel) {
                    values.put("readStatus","unread");
                }
                update("im_msg_his", values, "seq_no =? AND with =? ",
                        new String[]{Long.toString(seqNo), sessionName});
                EventBusHelper.sendEvent(new AttentionChangedEvent(sessionName, seqNo, cancel));
                //用seqNo对应的消息更新Session最新消息内容并在未读数上+1
                ChatMessage chm = getOneMsgByWithAndSeqNo(sessionName, seqNo);
                // The session unread count goes up only when attention is added and the message is
                // found locally.
                if (!cancel ) {
                    if (chm != null) {
                        Log.d("MessageManager","translate msg:"+chm.toString());
                        SessionManager.getInstance().updateSessionUnreadCountByDefaultAddCome(chm,"translate_atten_msg");
                        EventBusHelper.sendEvent(new SessionUpdateEvent(sessionName));
                    }
                }
            }
        }
        // Null presence data also returns versionCode. Only empty session or seq list data returns
        // 0.
        return  versionCode;
    }


	/**
     * 更新topic
     * @param ak AKTopic对象
     * @return 影响的行数，或者-1为错误
     */
    private int updateTopic(AKTopic ak) {
        ContentValues values = topicToValues(ak);
        // -1 means no values could be built, and nothing is written.
        if (values == null) {
            return -1;
        }
        return update("topics", values, "tp=? AND with=?", new String[]{ak.topic,ak.with});
    }


    /**
     * 转发文件消息转换
     * @param lastMsg 被转发的消息
     * @param noReference 为true时不引用原消息
     * @return 转换后的msg
     */
    private ChatMessage generateTransformedFileMessage(ChatMessage lastMsg, String messageTo, String fileDestroy, boolean noReference, boolean fileType) {
        ChatMessage reusedMsg;
        if (noReference) {
            reusedMsg = null;
        } else {
            reusedMsg = lastMsg;
        }
        String currentDestroy = lastMsg.getDestroy();
        String fileLocalPath = lastMsg.getAttachment().getSrcUri();
        String chatType = lastMsg.getAttachment().getAkcType();
        // An attachment of akc type "directory" is sent on as a directory.
        boolean oneOnOne = "directory".equals(chatType);
        // With a reference, the original message is reused. Otherwise a fresh file message is
        // built from the local source path. lastMsg must carry an attachment either way.
        if (reusedMsg != null) {
            return getInstance().generateOneFileMessageForTransform(messageTo,fileDestroy,currentDestroy,"",
                    reusedMsg);
        } else {
            return getInstance().generateOneFileMessage(BitmapUtil.isImageFile(lastMsg.getAttachment()),fileLocalPath,messageTo,fileDestroy,currentDestroy,"",null,oneOnOne,fileType);
        }
    }


	private void saveOrUpdateTopic(AKTopic ak,Long versionCode) throws Exception {
        //判断是新插入还是更新
        String[] fields = new String[]{"tp","with"};
        String[] values =new String[]{ak.topic,ak.with};
        // A topic is identified by the (tp, with) pair, so the same topic in another chat is a
        // separate row.
        if (getDatabase().isExistsByFields("topics", fields, values)) {
            updateTopic(ak);
        } else {
            insertTopic(ak);
        }
    }


    protected ChatMessage generateImageMessage(String fromJID,String chatJID,ChatMessage fromMsg, boolean copyAll) {

        String uri;
        String destory;
        String fileType;
        // Anti-screenshot images are sent from the origin URI with destroy "antiShot", and keep
        // their no-shot effect as the file type.
        if (fromMsg.getAttachment().getAntiShot() == 1) {
            uri = fromMsg.getAttachment().getOriginUri();
            destory = "antiShot";
            fileType = fromMsg.getAttachment().getNoshotEffect();
        }else {
            uri = fromMsg.getAttachment().getSrcUri();
            destory = fromMsg.getDestroy();
            fileType = null;
        }
        Uri imageUri = Uri.parse(uri);
        // With copyAll the source message is not passed, so nothing is reused from it.
        ChatMessage oneImageMessage = getInstance().generateOneImageMessage(imageUri, fromJID, chatJID, "", destory, fromMsg.getAttachment().getOriginTextLen(), fileType, null, (copyAll ? null : fromMsg));
        // Burn-after-read anti-screenshot images are reset to origin text row 0.
        if ("burn_after_read".equals(oneImageMessage.getDestroy()) && oneImageMessage.getAttachment().getAntiShot() == 1) {
            oneImageMessage.getAttachment().setOriginTextRow(0);
        }
        return oneImageMessage;
    }


    protected ChatMessage generateVideoMessage(Uri fileUri, Uri thumbItemUri, String destory, ChatMessage fromMsg, int messageType, String messageTo, String ChatType) {
        String path = FileUtil.getPath(AppContextProvider.get(), fileUri);
        String thumbItemPath = FileUtil.getPath(AppContextProvider.get(), thumbItemUri);
        Log.i("MessageManager", "send video uri: " + path + ", thumb uri: " + thumbItemPath + ", destroy: " + destory + " to: " + messageTo);
        ChatMessage msg = new ChatMessage();
        long timestamp = DateUtils.getRightTime();
        boolean needSendEnc = AkeyChatUtils.needEncryption(ChatType, messageTo);
        msg.setReadStatus("read");
        msg.setDir("send_message");
        msg.setFrom(UserManager.getInstance().getUserMe().getJID());
        msg.setType("video");
        // "antiShot" is sent as burn_after_read.
        if ("antiShot".equals(destory)) {
            msg.setDestroy("burn_after_read");
        }else {
            msg.setDestroy(destory);
        }
        msg.setmAttention("");
        msg.setContent(context.getString(R.string.you_send_a_video));
        msg.setTime(DateUtils.getDate(timestamp));
        msg.setTimestamp("" + timestamp);
        msg.setSecurity(needSendEnc ? "encryption" : "plain");
        MessageManager.setSecurity(msg, needSendEnc);
        msg.setChatType(ChatType);
        msg.setWith(messageTo);
        Attachment att;
        // The original attachment is reused only when the source message also has storage data.
        // Otherwise a new attachment is built, to be downloaded from the local path.
        if(fromMsg != null && fromMsg.getAttachment() != null && !TextUtils.isEmpty(fromMsg.getMsgStorage())){
            //复用原消息的attachment
            att = fromMsg.getAttachment();
            msg.setMsgStorage(MessageManager.changePreId(fromMsg.getMsgStorage(),fromMsg.getUniqueId()));
        }else {
            att = new Attachment();
            att.setSrcUri(path);
            att.setFileStatus("download");
        }
        //设置attachment的消息类型
        att.setAttType(messageType);
        msg.setAttachment(att);
        msg.setEncryptVer(1L);
        msg.setUniqueId(StringUtils.genMessageUniqueId());
        String thumbPath;
        // When no usable thumbnail is given, one is taken from the video and saved under a new
        // timestamp-named path. Width and height are stored as strings.
        if (!FileUtil.checkPathValid(thumbItemPath)) {
            //没有可用的缩略图时从视频生成
            thumbPath = FileUtil.getEmoticonPath("" + System.currentTimeMillis());
            Bitmap thumbItem = BitmapUtil.getVideoThumbnail(path);
            att.setWidth(thumbItem.getWidth() + StringUtils.getEmptyString());
            att.setHeight(thumbItem.getHeight() + StringUtils.getEmptyString());
            BitmapUtil.saveImage(thumbItem, thumbPath);
        } else {
            int[] wh = BitmapUtil.readBitmapSize(thumbItemPath);
            att.setWidth(Integer.toString(wh[0]));
            att.setHeight(Integer.toString(wh[1]));
            thumbPath = thumbItemPath;
        }
        att.setThumbUri(thumbPath);
        generateOneGenFileMsgWrapper(msg, path);
        return msg;
    }


    /**
     * 生成云默认消息
     */
    protected ChatMessage generateCloudDefaultMessage(String currentDate) {
        Log.i("MessageManager", "generate akey cloud default message");
        ChatMessage defaultMsg = new ChatMessage();
        defaultMsg.setContent(AppContextProvider.get().getResources().getString(R.string.cloud_default_msg));
        defaultMsg.setUniqueId("00000000000000000000000");
        defaultMsg.setDir("recv_message");
        defaultMsg.setStatus("success");
        defaultMsg.setReadStatus("unread");
        defaultMsg.setChatType("single");
        String me = UserManager.getInstance().getUserMe().getJID();
        defaultMsg.setWith(me);
        defaultMsg.setFrom(me);
        defaultMsg.setType("text");
        defaultMsg.setSecurity("plain");
        defaultMsg.setDestroy("never_burn");
        // A null date means the message is stamped with the current time.
        if (currentDate == null) {
            defaultMsg.setTimestamp("" + DateUtils.getRightTime());
        } else {
            defaultMsg.setTimestamp(currentDate);
        }
        return defaultMsg;
    }


    protected ChatHisBean getValidMsgById(String uniqueId) {
        if (uniqueId == null) {
            Log.w("MessageManager","id is null");
            return null;
        }
        Log.i("MessageManager","get one valid msg:"+uniqueId);
        // Hidden messages are left out, so a hidden id returns the same as a missing one.
        return queryForObject(chatHisRowMapper(), "SELECT *  FROM im_msg_his WHERE unique_id =? AND status<>\"hide\"", new String[]{uniqueId});
    }


    public void addDBHandler(DbTask task) {
        dbWorker.addHandler(task);
    }




    public void addOneClassifyItem(AsimMiYunClassifyItem item) {
        // Items are keyed by directory id, so a repeated id replaces the earlier item.
        getClassifyItems().put(item.getDirectoryId(), item);
    }



    public void addToTransformMap(String originName,String[] trans) {
        // A later call for the same originName replaces the earlier entry.
        attachmentArrays.put(originName,trans);
        Log.debug("MessageManager","lwxtt addToTransformMap map: " + JSON.toJSONString(attachmentArrays));
    }



    /**
     * 批量删除消息的附件
     */
    public void batchDeleteAttachment(List<ChatMessage> msgs) {
        // An empty list deletes nothing. Each message still goes through the main-thread check.
        if (msgs == null) {
            Log.w("MessageManager","list is null batch delete nothing");
            return;
        }
        for (ChatMessage chm : msgs) {
            deleteAttachmentFiles(chm);
        }
    }


    public void batchDeleteMessageByUniqueIdAsync(ArrayList<String> uIds) {
        addDBHandler(()->batchDeleteMessagesAsync(uIds));
    }


    /***
     * 同步方式来删除数据库记录
     */
    public void batchDeleteMessageByUniqueIdSync(ArrayList<String> uIds) {
        // Runs on the caller's thread. batchDeleteMessageByUniqueIdAsync queues the same work on
        // the db worker instead.
        deleteByConditions("im_msg_his","unique_id=?",uIds);
    }


    public void batchUpdateMessages(List<ChatMessage> chatMessages) {
        if (chatMessages == null || chatMessages.size() == 0) {
            Log.w("MessageManager","list is empty:"+chatMessages);
            return;
        }
        List<ContentValues> valueList = new ArrayList<>(chatMessages.size());
        ArrayList<String[]> conditionParams = new ArrayList<>();
        ArrayList<String> toBeDeleted = new ArrayList<>();
        for (ChatMessage msg :chatMessages) {
            if (msg == null) {
                Log.w("MessageManager","chat message is null");
                continue;
            }
            ContentValues  values = new ContentValues();
            if (msg.getStatus() != null) {
                // A "delete" status sends the message to deletion instead of updating it, so none
                // of its other fields are written.
                if ("delete".equals(msg.getStatus())) {
                    toBeDeleted.add(msg.getUniqueId());
                    continue;
                } else {
                    values.put("status", msg.getStatus());
                }
            }
            if (msg.getReadStatus() != null) {
                values.put("readStatus",msg.getReadStatus());
            }
            // A seq_no of -1 means unset and is not written.
            if (msg.getmSeqNO() != -1) {
                values.put("seq_no", msg.getmSeqNO());
            }
            // valueList and conditionParams stay index-aligned, one entry per updated message.
            // Messages with nothing to set add to neither list.
            if (values.size() != 0) {
                valueList.add(values);
                conditionParams.add(new String[]{msg.getUniqueId()});
            } else {
                Log.w("MessageManager","content values is empty:"+msg.getUniqueId());
            }
        }
        //批量更新数据库
        update("im_msg_his",valueList,"unique_id=?",conditionParams);

        //批量删除数据库
        List<ChatMessage> tobeDeletedFiles = new ArrayList<>();
        // Messages are loaded before their rows are deleted, because the attachment paths come
        // from the row. Files are removed only after the rows are gone.
        for (String uniqueId : toBeDeleted) {
            //获取一下对象先
            ChatMessage needDelete = getOneMessageByUniqueId(uniqueId);
            if (needDelete != null) {
                tobeDeletedFiles.add(needDelete);
            }
        }
        //删除数据库记录
        batchDeleteMessageByUniqueIdSync(toBeDeleted);
        //再删除文件
        if (tobeDeletedFiles.size() > 0) {
            for (ChatMessage msg : tobeDeletedFiles) {
                Log.i("MessageManager","delete attachment,msg id:"+msg.getUniqueId());
                deleteChatMessageAttachment(msg);
            }
        }
    }


    /**
     * 检测当前是否有voip会话
     * @param context 上下文
     */
    public void chechkCurrentVoipMessage(Context context) {
        // The query runs on io and the result comes back to the main thread, where onNext ignores
        // it.
        Observable.just("")
                .map(a->queryVoipSessionStatus(context,a))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Object>() {
                    @Override
                    public void onNext(Object status) {
                    }
                });
    }


    /**
     * Walks the transform table three levels deep (wishMe, then outer, then originName) down to a
     * two-element array of [uniqueId, flag]. Returns true when the flag is "true"
     * (case-insensitive), or when the marked message exists and already has a positive seq_no.
     */
    public Pair<Boolean, String> checkHadTransform(String wishMe, String outer, String originName) {
        try {
            JSONObject table = getTransFormTable();
            Object secondDeep = table.get(wishMe);
            JSONObject subTable = (JSONObject) secondDeep;
            Object thirdDeep = subTable.get(outer);
            JSONObject subSubTable = (JSONObject) thirdDeep;
            Object originNameValue = subSubTable.get(originName);
            JSONArray thirdDeepArray = (JSONArray) originNameValue;

            // Index 1 holds the flag and index 0 holds the message id. Any flag text other than
            // "true" parses as false.
            String flagStr = thirdDeepArray.getString(1);
            String markUniqueId = thirdDeepArray.getString(0);
            boolean flag = Boolean.parseBoolean(flagStr);
            if (flag) {
                return new Pair<Boolean, String>(true,markUniqueId);
            } else {
                if (!TextUtils.isEmpty(markUniqueId)) {
                    ChatMessage secondTryUpload = getOneMessageByUniqueId(markUniqueId);
                    //seq_no大于0时视为已转换
                    if (secondTryUpload != null && secondTryUpload.getmSeqNO() > 0) {
                        return new Pair<Boolean, String>(true,markUniqueId);
                    } else {
                        return new Pair<Boolean, String>(false,markUniqueId);
                    }
                }
            }
        } catch (Exception e) {
            Log.debug("MessageManager","lwxt checkHadTransform e " + e.getMessage());
        }
        // Every failed lookup ends here: a missing level in the table, a wrong type at any level,
        // or a false flag with an empty id. Callers must catch this exception, since no other
        // result means "not found".
        throw new NullPointerException("");
    }


    /**
     * Read status only moves forward. all_remote_destroyed is final. someone_remote_destroyed may
     * only become all_remote_destroyed. all_destroyed may only become all_remote_destroyed or
     * someone_destroyed. someone_destroyed may also become all_destroyed. Any other current status
     * accepts every target.
     */
    public boolean checkIsUpdateMsgReadStatus4Group(ChatMessage msg, String readStatus){
        boolean update;
        if (msg == null){
            Log.d("MessageManager", "before check msg read status,msg is null.");
            return false;
        }else if("hide".equals(msg.getStatus())){
            return false;
        }
        Log.d("MessageManager", "before check msg read status,target:"+readStatus+",src:"+msg.getReadStatus());
        //阅后即焚消息不处理someone read
        if ("someone_read".equals(readStatus) && "burn_after_read".equals(msg.getDestroy())) {
            Log.w("MessageManager","someone read receipt to a burn after message");
            return false;
        }
        //如果之前状态为all_remote_destroyed, 后面所有状态都不再改变；
        if(msg.getReadStatus().equals("all_remote_destroyed"))
        {
            update=false;
        }
        //如果之前的状态为someone_remote_destroyed,后面状态只能改成all_remote_destroyed
        else if(msg.getReadStatus().equals("someone_remote_destroyed") && !"all_remote_destroyed".equals(readStatus)) {
            update = false;
        }
        //如果原来的状态为all_destroyed,则后面只能改成all_remote_destroyed,someone_destroyed
        else if(msg.getReadStatus().equals("all_destroyed") ){

            if("all_remote_destroyed".equals(readStatus) || "someone_destroyed".equals(readStatus))
                update = true;
            else
                update = false;

        }
        //如果原来的状态是someone_destroyed,则后面只能改成all_remote_destroyed,someone_destroyed,all_destroyed
        else if(msg.getReadStatus().equals("someone_destroyed")){
            if("all_remote_destroyed".equals(readStatus) ||"someone_destroyed".equals(readStatus)|| "all_destroyed".equals(readStatus))
                update = true;
            else
                update=false;

        }
        else {
            update = true;
        }
        return update;
    }


    /**
     * success is refused once the message is success or hide. error is refused for hide and for
     * any peer_ read status. inprogress is refused once the message is success, error or hide. Any
     * other status is always applied.
     */
    public  boolean checkIsUpdateMsgSendStatus( ChatMessage msg, String status) {
        String readStatus= msg.getReadStatus();
        boolean update;
        if("success".equals(status)){
            //已经成功发送的不需要再操作
            if("success".equals(msg.getStatus()) || "hide".equals(msg.getStatus()))
                update = false;
            else
                update = true;
        }

        else if("error".equals(status)){
            //隐藏的不动
            if("hide".equals(msg.getStatus())){
                update = false;
            }
            else {
                if("peer_received".equals(readStatus) || "peer_read".equals(readStatus) || "peer_destroyed".equals(readStatus)) {
                    update = false;
                    //不能将成功变为error
                }
                else {
                    update=true;
                }
            }

        }
        else if("inprogress".equals(status)){
            if("success".equals(msg.getStatus()) || "error".equals(msg.getStatus()) || "hide".equals(msg.getStatus()))
                update = false;
            else
                update= true;
        }
        else {
            update = true;
        }
        return update;
    }



    /**
     * Only the two remote-destroyed statuses are accepted, and never while the message is
     * on_destroy.
     */
    public boolean checkIsUpdateMsgSendStatus4Group(ChatMessage msg, String status) {
        boolean update;
        //只有远程销毁状态，并且消息不在销毁中时才更新
        if(("someone_remote_destroyed".equals(status) || "all_remote_destroyed".equals(status))
            && !"on_destroy".equals(msg.getStatus())){
            update = true;
        }
        else {
            update=false;
        }
        return update;
    }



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
    public Observable<String> consumeOneTopMessageWithRX(String userName, String jidFrom, long seqNo) {
        List<Long> seqNOList = new ArrayList<>();
        seqNOList.add(seqNo);
        if (AKCAppConfiguration.INSTANCE.newTopMessageProvider()){
            return AKCUnConfirmedTopMessageManager.INSTANCE.confirm(jidFrom,seqNOList);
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
        Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io())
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
        Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io())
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


    public Observable<Boolean> deleteAllBroadcastMessage() {
        return Observable.create(emitter -> clearBroadcastMessages(emitter));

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


    public Observable<Integer> deleteBroadcastMessage(long msgId) {
        return Observable.create(emitter -> deleteBroadcastMsgById(msgId, emitter));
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
            addDBHandler(() -> deleteMessageAttachments(message));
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
            sendChatMsg = generateCardMessage(theChatMessage.getContent(), with, chatType);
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
        msg.setContent(StringUtils.getStrByResId(R.string.you_send_a_file));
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


    public Observable<ChatMessage> generateOneImageMessageByRx(Uri imgPath, String with, String chatType, String destroy
            , String mAttention, int mWidth, String originPath, ChatMessage replyMsg) {
        return Observable.create(e -> {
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
    public Observable<ChatMessage> getArticleParseProcess(final ChatMessage chatMessage, String url) {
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
        Observable<PureLinkInfo> ret;
        if(info != null){
            if(info.return_code != 0) {
                Log.w("MessageManager", "return code is not 0:" + info);
                return null;
            }
            Log.w("MessageManager", "do not parse this url again:" + url);
            ret = Observable.create(emitter -> emitPureLinkInfo(info, emitter));
        }else {
            Server server = AccountManager.getInstance().getServer();
            String app_url = "https://" + server.getAppSrvHost() + ":" + server.getAppSrvPort() + "/";
            OkHttpClient okHttpClient = HttpURLTools.getOkHttpClientBuilder(app_url,
                    AccountManager.getInstance().getAccessToken(), false).build();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(app_url)
                    .client(okHttpClient)
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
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
    public Observable<List<BroadcastBaseMessage>> getBroadcastMessageListWithRx(){
        return Observable.create(this::emitBroadcastMessages);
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

    /**
     * Null when no row exists or the attachment column does not load.
     */
    public String getFileMsgStatus(String uniqueId) {
        Attachment att = Attachment.loads((String) queryForObject((r, arg1) -> getAttachmentString(r, arg1),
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
    public Observable<ArrayList<ChatMessage>> getGroupTopMessage(String with, long from_seq, long to_seq){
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
    public Observable<ChatMessage> getLatestAtMessage(String with, Boolean asce) {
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
    public void handleAttentionModifyPresence(AttentionPresence pre){
        if(pre == null){
            Log.w("MessageManager", "modify attention msg presence is null");
            return ;
        }
        // The zero-delay timer moves the handling onto the io scheduler, off the caller's thread.
        // The resulting number is discarded.
        Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io()).map((e)->handleAttentionPresence(pre, e)).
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
                public void onSentResult(ChatMessage cm, SentResponse result) {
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
                public void onSentResult(ChatMessage cm, SentResponse result) {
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
            return new SendGroupTextMsgHandler(msg, isGroup,(message, callBack) -> broadcastSendError(message,callBack),msg.getWith());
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
            topicList = queryForList((cursor, i) -> cursorToTopic(cursor, i),sql,null);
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
    /** A message the user reports (ChatActivity's menu) goes to the assistant. */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(ReportMessageEvent event) {
        addHandlerIntoSender(new SendReportMessageHandler(event.context, event.message, event.group));
    }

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
    public Observable<List<ChatMessage>> queryGroupMessageListWithRx(String name, int left, int right,
                                                            String attention,
                                                            String srcName,
                                                            JSONArray pickMember) {
        return Observable.create(e -> loadGroupMessagesAsync(name, left, right, attention, srcName, pickMember, e));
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
                            Log.w(TAG, "illegal chat msg,timestamp is null" + String.valueOf(msg.toXML(null)));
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


    public Observable<ChatMessage> queryMessageFromDBByWithAndSeq(String with, long seqNO) {
        return Observable.create(e -> loadMessageBySeqNo(seqNO, with, e));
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
    public Observable<List<ChatMessage>> querySingleMessageListWithRx(String jid, int left, int right
            , String eventName) {
        return Observable.create(e -> loadSingleMessagesAsync(jid, left, right, eventName, e));
    }


    //cached info first, otherwise local lookup merged with the server query
    public Observable<ThirdAppInfo> queryThirdAppInfo(String id) {
        // A cached entry is emitted on its own without contacting the server. Otherwise the local
        // lookup and the server query are combined, and the server result is stored through
        // saveThirdAppInfo.
        MessageManager manager = MessageManager.this;
        if (manager.thirdAppInfos == null)
            thirdAppInfos = new ConcurrentHashMap<>();
        ThirdAppInfo info = thirdAppInfos.get(id);
        if (info != null)
            return Observable.create(e -> emitThirdAppInfo(info, e));
        Observable<ThirdAppInfo> local = Observable.create(e -> loadThirdAppInfo(id, e));
        Server server = AccountManager.getInstance().getServer();
        String url = "https://" + server.getAppSrvHost() + ":" + server.getAppSrvPort();
        OkHttpClient client =
                HttpURLTools.getOkHttpClientBuilder(url, AccountManager.getInstance().getAccessToken(),
                        false).build();
        Retrofit retrofit =
                new Retrofit.Builder().baseUrl(url).client(client).addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create()).build();
        ThirdAppInfoApi service = retrofit.create(ThirdAppInfoApi.class);
        Observable<ThirdAppInfo> remote =
                service.queryInfo(id).map(item -> manager.saveThirdAppInfo(id, item)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
        return Observable.mergeDelayError(local, remote);
    }


    public Observable<List<ChatMessage>> queryTopicListWithRx(String name, String user) {
        return Observable.create(e -> queryMessagesAsync(name, user, e));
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


    public Observable<Boolean> resetMsgsDirectory(long startMsgSeq, List<Long> replacedTokens) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {
            @Override
            public void subscribe(ObservableEmitter<Boolean> e) {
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


    public Observable<Long> saveBroadcastMessageWithRx(BroadcastBaseMessage msg) {
        return Observable.create(e -> saveBroadcastMessageAsync(msg, e));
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


    // Updates one row of a table by its id
    public int updateById(String table, String id, ContentValues values) {
        String e;
        if (getDatabase() == null) {
            e = "update by id failed for null db helper,table:" + table + ",id:" + id + ",values:" + values;
            Log.w("MessageManager", e);
            // A missing database returns 0, the same as when no row matched.
            return 0;
        } else {
            return getDatabase().updateById(table, id, values);
        }
    }


    // update file src uri or download status
    public void updateFileSrcUriOrDownloadStatus(String uniqueId, Attachment akatt) {
        ContentValues values = new ContentValues();
        if (akatt != null) {
            String attStr = akatt.dumps(true);
            values.put("attachment", attStr);
        }
        String selection2 = "unique_id=?";
        this.update("im_msg_his", values, selection2, new String[]{"" + uniqueId});
    }


    /**
     * This method updates an existing IM message in the DB.
     *
     * @param msg IM message to update
     */
    public void updateIMMessage(ChatMessage msg) {
        ContentValues cv = new ContentValues();
        cv.put("unique_id", msg.getUniqueId());
        cv.put("status", msg.getStatus());
        cv.put("content", msg.getContent());
        cv.put("with", msg.getWith());
        cv.put("src", msg.getFrom());
        cv.put("type", msg.getType());
        cv.put("dir", msg.getDir());
        cv.put("chatType", msg.getChatType());
        cv.put("security", msg.getSecurityOptions());
        cv.put("destroy", msg.getDestroy());
        cv.put("attention_msg", msg.getmAttention());
        Attachment akatt = msg.getAttachment();
        if (null != akatt) {
            String attStr = akatt.dumps(true);
            cv.put("attachment", attStr);
        }
        cv.put("timestamp", msg.getTimestamp());
        cv.put("enc_ver", Long.valueOf(msg.getEncryptVer()));
        MessageLite head = msg.getE2EHead();
        // A null head or attachment leaves the stored column as it is, since no value is put for
        // it.
        if (null != head) {
            cv.put("e2e_head", head.toByteArray());
        }
        // The row is found by its local id; unique_id is rewritten along with the other columns.
        updateById("im_msg_his", msg.getId(), cv);

    }


    // Updates the message on the io scheduler
    @SuppressLint("CheckResult")
    public void updateIMMessageAsync(ChatMessage msg) {
        Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(l -> updateIMMessageAsync2(msg, l));
    }


    // Marks messages still in progress as failed
    public void updateMessagesByLogin() {
        ContentValues values = new ContentValues();
        values.put("status", "error");
        // This affects every session and only rows whose status is exactly "inprogress".
        update("im_msg_his", values, "status=?", new String[]{"inprogress"});
    }


    /**
     * This method sets the status of all sent messages of a session.
     *
     * @param sessionId session ID of chat
     * @param status new status of the messages
     * @return number of updated rows
     */
    public int updateMessagesBySession(String sessionId, String status) {
        // An empty session id returns 0 without touching the database.
        if (StringUtils.empty(sessionId)) return 0;
        ContentValues values = new ContentValues();
        values.put("status", status);
        // Only sent messages are changed, and any current status is overwritten.
        String whereClause = "with=? and dir=? ";
        String[] whereArgs = new String[]{sessionId, "send_message"};
        return this.update("im_msg_his", values, whereClause, whereArgs);
    }


    /**
     * This method updates the local file storage of a message in the DB.
     *
     * @param uniqueId unique ID of the message
     * @param fileStorage new file storage
     */
    public void updateMsgStorage(String uniqueId, String fileStorage) {
        ContentValues values = new ContentValues();
        values.put("storage", fileStorage);
        String whereClause = "unique_id=?";
        String[] whereArgs = new String[]{uniqueId};
        this.update("im_msg_his", values, whereClause, whereArgs);

    }


    /**
     * This method updates the read status of this conversation in the DB.
     * Condition: 1. the session ID is the specified one; 2. the chat type is the specified one;
     * 3. the current message status is unread.
     *
     * @param sessionId session ID of chat
     * @param readStatus read status of message
     * @param chatType chat type of message
     */
    public void updateReadStatus(String sessionId, String readStatus, String chatType) {
        ContentValues values = new ContentValues();
        values.put("readStatus", readStatus);
        String whereClause = "with=? and chatType=? and readStatus=?";
        // Only rows still "unread" are changed, so messages already marked read keep their status.
        String[] whereArgs = new String[]{sessionId, chatType, "unread"};
        this.update("im_msg_his", values, whereClause, whereArgs);

    }


    /**
     * This method updates the send status and the source hd of a message,
     * and its read status if that may be changed.
     *
     * @param uniqueId unique ID of the message
     * @param sendStatus send status of message
     * @param readStatus read status of message
     * @param srcHd message from hd
     */
    public void updateReadStatusAndFromHDByUniqueId(String uniqueId, String sendStatus, String readStatus, String srcHd) {
        ContentValues values = new ContentValues();
        values.put("src_hd", srcHd);
        values.put("status", sendStatus);
        // src_hd and status are always written. readStatus is written only when
        // canUpdateReadStatus allows it.
        if (canUpdateReadStatus(uniqueId, readStatus)) {
            values.put("readStatus", readStatus);
        }
        String whereClause = "unique_id=?";
        String[] whereArgs = new String[]{"" + uniqueId};
        this.update("im_msg_his", values, whereClause, whereArgs);
    }


    /**
     * This method updates the send status of a message.
     *
     * @param uniqueId unique ID of message
     * @param sendStatus send status of message
     */
    public void updateStatusByUniqueId(String uniqueId, String sendStatus) {
        ContentValues values = new ContentValues();
        values.put("status", sendStatus);
        String whereClause = "unique_id=?";
        String[] whereArgs = new String[]{uniqueId};
        this.update("im_msg_his", values, whereClause, whereArgs);
    }


    /**
     * This method updates the read status of a message if the conditions are met.
     * See @canUpdateReadStatus.
     *
     * @param uniqueId unique ID of message
     * @param readStatus read status of message
     */
    public void updateReadStatusByUniqueId(String uniqueId, String readStatus) {
        if (!canUpdateReadStatus(uniqueId, readStatus)) {
            Log.d("MessageManager", "check message read status failed");
            return;
        }
        ContentValues values = new ContentValues();
        values.put("readStatus", readStatus);
        Log.i("MessageManager", "update statue::" + readStatus);
        String whereClause = "unique_id=?";
        String[] whereArgs = new String[]{"" + uniqueId};
        update("im_msg_his", values, whereClause, whereArgs);
    }


    /**
     * This method hides the messages of a sender in a session sent before the given timestamp.
     *
     * @param with with of message
     * @param src from of message
     * @param readStatus read status of message
     * @param timestamp timestamp of message
     */
    public int updateReadStatusByUser(String with, String src, String readStatus, String timestamp) {
        ContentValues values = new ContentValues();
        values.put("readStatus", readStatus);
        // Status, content and attachment are overwritten with "hide", so the original content is
        // gone. Only rows strictly before the timestamp are changed.
        values.put("status", "hide");
        values.put("content", "hide");
        values.put("attachment", "hide");
        String selection = "with = ? and src = ? and timestamp<?";
        String[] selectionArgs = new String[]{with, src, timestamp};
        return update("im_msg_his", values, selection, selectionArgs);
    }


    /**
     * This method updates message timestamp and sequence when message is sent successfully,
     * and the send status if it may be changed.
     *
     * @param msg Message to be sent
     * @param sendStatus Send status of message
     * @param timestamp Timestamp of message
     * @param sequence Sequence number of message
     */
    public synchronized void updateSendStatusAndTimestamp(ChatMessage msg, String sendStatus, String timestamp,long sequence) {
        if (msg == null) {
            Log.w("MessageManager", "msg is null,do not update");
            return;
        }
        ContentValues values = new ContentValues();
        // Only a successful send stores the server timestamp and sequence number.
        if("success".equals(sendStatus)){
            values.put("timestamp", timestamp);
            values.put("seq_no", Long.valueOf(sequence));
        }
        // When the status may not change, the success timestamp and sequence are still written.
        if (!checkIsUpdateMsgSendStatus(msg, sendStatus)) {
            Log.i("MessageManager", "msg send status is " + msg.getStatus() + ", target send status is " + sendStatus + ", so do not need to update");
        } else {
            values.put("status", sendStatus);
        }

        // Nothing is written when the send did not succeed and the status may not change.
        if (values.size() > 0) {
            String selection = "unique_id=?";
            update("im_msg_his", values, selection, new String[]{msg.getUniqueId()});
        }
    }


    /**
     * Generate a card chat message(sendMessage)
     *
     * @param content  card content
     * @param with     Message to whom
     * @param chatType Single chat or group chat
     * @return Generated card message
     */
    protected ChatMessage generateCardMessage(String content, String with, String chatType) {
        new JSONObject();
        ChatMessage chatMsg = new ChatMessage();
        boolean security = AkeyChatUtils.needEncryption(chatType, with);
        chatMsg.setReadStatus("read");
        chatMsg.setDir("send_message");
        chatMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        chatMsg.setType("card");
        chatMsg.setDestroy("never_burn");
        chatMsg.setContent(content);
        chatMsg.loadsCardInfo(content);
        chatMsg.setTime(DateUtils.getDate(DateUtils.getRightTime()));
        chatMsg.setTimestamp("" + DateUtils.getRightTime());
        chatMsg.setSecurity(security ? "encryption" : "plain");
        setSecurity(chatMsg, security);
        chatMsg.setChatType(chatType);
        chatMsg.setWith(with);
        chatMsg.setUniqueId(StringUtils.genMessageUniqueId());
        return chatMsg;
    }


    /**
     * Private constructor. The instance is registered with EventBus for its whole life, and the db
     * worker starts here.
     */
    private MessageManager() {
        EventBus.getDefault().register(this);
        initialized = false;
        (dbWorker = new HandlerDispatcher()).initilize(" ak-db-worker");
    }


    /**
     * Generate an image chat message(sendMessage)
     *
     * @param filepath       absolute path of the image
     * @param sessionId      Message to whom
     * @param chatType       Single chat or group chat
     * @param isAttention    attention
     * @param destroy        destroy mode, or anti shot
     * @param originTextLen  origin text length for anti shot images
     * @param noShotEffect   anti shot effect
     * @param replyMessage   message replied to
     * @param forwardMessage forwarded message whose attachment is reused
     * @param isEmoticon     whether a large thumbnail is dropped
     * @return Generated image message
     */
    public static ChatMessage generateOneImageMessage(String filepath, String sessionId, String chatType, String isAttention,
            String destroy, int originTextLen, String noShotEffect, ChatMessage replyMessage, ChatMessage forwardMessage,
            boolean isEmoticon) {
        ChatMessage chatMsg = new ChatMessage();
        long curTime = DateUtils.getRightTime();
        boolean security = AkeyChatUtils.needEncryption(chatType, sessionId);
        chatMsg.setReadStatus("read");
        chatMsg.setDir("send_message");
        // The current user is checked before its jid is read for the sender.
        UserManager.getInstance().checkUserMe();
        chatMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        chatMsg.setType("image");
        chatMsg.setmAttention(isAttention);
        chatMsg.setContent(StringUtils.getStrByResId(R.string.you_send_a_picture));
        chatMsg.setTime(DateUtils.getDate(curTime));
        chatMsg.setTimestamp(Long.toString(curTime));
        chatMsg.setSecurity(security ? "encryption" : "plain");
        if (security) {
            chatMsg.setEncryptVer(1L);
        }
        setSecurity(chatMsg, security);
        chatMsg.setChatType(chatType);
        chatMsg.setWith(sessionId);
        // The forwarded attachment is reused only when it exists and the forwarded message has a
        // storage. Otherwise a new attachment is built from filepath even for a forward.
        if (forwardMessage != null && forwardMessage.getAttachment() != null
                && !TextUtils.isEmpty(forwardMessage.getMsgStorage())) {
            // Reuse the attachment and storage of the forwarded message
            chatMsg.setAttachment(forwardMessage.getAttachment());
            // antiShot is stored as burn_after_read. The burn text replaces the content only when
            // originTextLen is not 0.
            if ("antiShot".equals(destroy)) {
                chatMsg.setDestroy("burn_after_read");
                if (originTextLen != 0) {
                    chatMsg.setContent(StringUtils.getStrByResId(R.string.you_send_a_burn));
                }
            } else {
                chatMsg.setDestroy(destroy);
            }
            // The storage is derived with changePreId from the forwarded message's storage and
            // unique id.
            chatMsg.setMsgStorage(changePreId(forwardMessage.getMsgStorage(), forwardMessage.getUniqueId()));
        } else {
            Attachment akatt = new Attachment();
            // On this path the anti shot attachment keeps the source as its origin, and no reply
            // content is added.
            if ("antiShot".equals(destroy)) {
                chatMsg.setDestroy("burn_after_read");
                akatt.setSrcUri(filepath);
                akatt.setOriginUri(filepath);
                akatt.setOriginTextLen(originTextLen);
                akatt.setAntiShot(1);
                if (originTextLen != 0) {
                    chatMsg.setContent(StringUtils.getStrByResId(R.string.you_send_a_burn));
                }
                if (noShotEffect != null) {
                    akatt.setNoshotEffect(noShotEffect);
                }
            } else {
                akatt.setSrcUri(filepath);
                chatMsg.setDestroy(destroy);
                inflateReplyContent(akatt, replyMessage);
            }
            // For example, /x/a.png gets the thumbnail path /x/a.png.thumb.
            String thumbPath = filepath + ".thumb";
            if (isEmoticon) {
                // Drop an existing thumbnail that is too large or invalid
                try {
                    if (FileUtil.checkPathValid(thumbPath)) {
                        int[] size = BitmapUtil.readBitmapSize(thumbPath);
                        // A thumbnail whose longer side is over 150 is deleted so the code below
                        // builds a new one. For example, 200x100 is dropped and 150x150 is kept; a
                        // negative side from the size read is dropped too.
                        if (Math.max(size[0], size[1]) > 150 || Math.min(size[0], size[1]) < 0) {
                            FileUtil.deleteFile(thumbPath);
                        }
                    }
                } catch (Exception e) {
                    Log.e("MessageManager", "deal emoticon failed ,reason is " + e.getMessage());
                    e.printStackTrace();
                }
            }
            // An existing thumbnail is reused, and its own bitmap size becomes the image size.
            if (FileUtil.checkPathValid(thumbPath)) {
                int[] size = BitmapUtil.readBitmapSize(thumbPath);
                akatt.setWidth(Integer.toString(size[0]));
                akatt.setHeight(Integer.toString(size[1]));
                akatt.setThumbUri(thumbPath);
            } else {
                AKImageInfo info = AkeyChatUtils.generateAKImageThumb(filepath);
                // When thumbnail generation fails, the whole image is copied as its own thumbnail.
                // If the copy fails the size becomes 0x0, but the thumbnail path is still set.
                if (info == null) {
                    Log.i("MessageManager", "generateAKImageThumb failed");
                    try {
                        FileUtil.copyFile(new File(filepath), thumbPath);
                        int[] size = BitmapUtil.readBitmapSize(thumbPath);
                        akatt.setWidth(Integer.toString(size[0]));
                        akatt.setHeight(Integer.toString(size[1]));
                    } catch (IOException e) {
                        Log.i("MessageManager", "copy thumb failed");
                        akatt.setWidth("0");
                        akatt.setHeight("0");
                    }
                    akatt.setThumbUri(thumbPath);
                } else {
                    akatt.setWidth(Integer.toString(info.width));
                    akatt.setHeight(Integer.toString(info.height));
                    akatt.setThumbUri(info.thumbnailPath);
                }
            }
            chatMsg.setAttachment(akatt);
        }
        chatMsg.setUniqueId(StringUtils.genMessageUniqueId());
        // The finished message is passed through generateOneGenFileMsgWrapper together with the
        // original file path.
        return generateOneGenFileMsgWrapper(chatMsg, filepath);
    }


    /**
     * Returns the jid as string; when resolving, a conference occupant jid is mapped to
     * the user's jid and other jids lose their resource.
     */
    public static String getJid(Jid jid, boolean resolveUser) {
        String jidStr = jid.toString();
        if (!resolveUser) {
            return jidStr;
        }
        if (jidStr.contains("@conference.") && jidStr.contains("/")) {
            return UserManager.getJidByName(jidStr.split("/")[1]);
        }
        return jidStr.split("/")[0];
    }


    /**
     * Pulls the status of the messages of a session between two sequence numbers
     * and stores the returned messages.
     *
     * @return the returned messages, or null if there are none
     */
    public static List<ChatMessage> pullChatMessageStatus(String sessionId, long startSeq, long endSeq, boolean isFeedback) {
        long start = ProtobufUtils.cut32Protobuf(startSeq);
        long end = ProtobufUtils.cut32Protobuf(endSeq);
        List<ChatMessage> result = null;
        // Both cut values must be non-negative, or the call logs "invalid seqno" and returns null
        // before the session id is even checked.
        if (start >= 0L && end >= 0L) {
            // Sequence 0 is raised to 1, so a pull from 0 starts at 1.
            if (start < 1L) {
                start = 1L;
            }
            // Start and end may come in either order; the range is normalized here.
            long min = Math.min(start, end);
            long max = Math.max(start, end);
            if (TextUtils.isEmpty(sessionId)) {
                Log.w("MessageManager", "illegal sessionId");
                return null;
            }
            Log.d("MessageManager",
                    "Pull Message Status:" + String.format("%s|{%d:%d}", sessionId, Long.valueOf(min), Long.valueOf(max)));
            // This only logs. Out-of-range and single-sequence requests (max equal to min) still
            // go on to be pulled below.
            if (max <= min || max - min + 1L > 300) {
                Log.e("MessageManager", "over max rang:" + String.format("{%d,%d}", Long.valueOf(min), Long.valueOf(max)));
            }
            // A wide range is reduced to its first and last 100 sequence numbers
            List<long[]> ranges = new ArrayList<>();
            // A range wider than 300 is cut down to its first and last 100 sequence numbers and
            // the middle is never requested. For example, min 1 and max 1000 give {1,100} and
            // {901,1000}, while 1 to 300 is pulled whole as one range.
            if (max - min + 1L > 300) {
                ranges.add(new long[]{min, min + 100 - 1L});
                ranges.add(new long[]{max - 100 + 1L, max});
            } else {
                ranges.add(new long[]{min, max});
            }
            List<ChatMessage> messages = new ArrayList<>();
            for (long[] range : ranges) {
                Akeychat.ChatSessionMessageStatusGetResponse response;
                // A failing range is logged and skipped, so the other range is still pulled.
                try {
                    if (isFeedback) {
                        response = getFeedbackSessionMessageStatusResponse(sessionId, range[0], range[1]);
                    } else {
                        response = getChatSessionMessageStatusResponse(sessionId, range[0], range[1]);
                    }
                } catch (Exception e) {
                    Log.w("MessageManager", "get response is null");
                    e.printStackTrace();
                    response = null;
                }
                if (response != null) {
                    List<ChatMessage> parsed = parseMessageStatuses(response);
                    if (parsed != null) {
                        messages.addAll(parsed);
                    }
                    // The session's unsynced sequences are cleared from each response, even when
                    // parsing it gave no messages.
                    AKSessionBean session = SessionManager.getInstance().getAKSessionBySessionId(sessionId);
                    if (session != null) {
                        session.getUnSyncToLocalSeq().removeUnSyncMsgSeq(response);
                    }
                }
            }
            // An empty result is returned as null, not as an empty list, and nothing is written to
            // the database then.
            if (messages.size() != 0) {
                result = messages;
            }
            if (result != null) {
                getInstance().batchUpdateMessages(result);
            }
            return result;
        }
        Log.e("MessageManager", "invalid seqno:" + sessionId);
        return null;
    }


    /**
     * Sends the one given message through saveAndSendMessage.
     */
    public static Observable<Boolean> saveAndSendMessages(ChatMessage msg) {
        return saveAndSendMessage(msg);
    }


    /**
     * Deletes the messages of a session together with their local files.
     *
     * @param with      session whose messages are deleted
     * @param clearFlag flag passed on with the delete event
     */
    public void deleteSessionMessage(String with, boolean clearFlag) {
        // The deletion runs as a task on the database handler, not on the calling thread.
        addDBHandler(new DbTask() {
            @Override
            public void execute() {
                // The messages are read before deletion because their attachments are cleaned up
                // after the rows are gone.
                List<ChatMessage> sessionMessages = MessageManager.this.getSessionMessages(with);
                MessageManager.this.deleteMessagesWith(with);
                // The own jid's session is kept and reset with a cloud default message; any other
                // session is removed.
                if (!UserManager.getInstance().isUserMebyJID(with)) {
                    SessionManager.getInstance().removeSession(with);
                } else {
                    SessionManager.getInstance()
                            .updateSessionUnreadCountByDefaultAddCome(MessageManager.this.generateCloudDefaultMessage(null), "update-cloud");
                }
                SessionDeleteEvent event = new SessionDeleteEvent();
                event.with = with;
                event.clearFlag = clearFlag;
                // The delete event is posted before the local files are removed.
                EventBus.getDefault().post(event);
                File videoDir = new File(FileUtil.getUserVideoPath());
                File imageDir = new File(FileUtil.getUserImagePath());
                File audioDir = new File(FileUtil.getUserAudioPath());
                // Files are matched by the local part of the jid, e.g. "bob@host" gives "bob". A
                // null with throws here.
                MessageManager.this.deleteChildFilesNamed(with.split("@")[0], videoDir);
                MessageManager.this.deleteChildFilesNamed(with.split("@")[0], imageDir);
                MessageManager.this.deleteChildFilesNamed(with.split("@")[0], audioDir);
                if (sessionMessages != null) {
                    for (ChatMessage chatMessage : sessionMessages) {
                        // Only received file messages have their attachment files deleted here.
                        if ("recv_message".equals(chatMessage.getDir()) && "file".equals(chatMessage.getType())) {
                            MessageManager.this.deleteAttachmentFiles(chatMessage);
                        }
                    }
                } else {
                    Log.w("MessageManager", "nothing session messages");
                }
            }
        });
    }


    /**
     * Forwards or shares messages to the selected users.
     *
     * @param aBaseActivity            activity that shows the dialogs
     * @param chatMsgList              messages to forward
     * @param actyPara                 extra parameters; index 1 holds the uri of a shared file
     * @param onShareCompleteListener  forward complete listener
     * @param selectedFriendsList      receivers; the selected users when null
     * @param withReviewAndIsShare     passed on to the forwarding
     * @param forwardOrReviewAndIsUrl  whether files that may not be reviewed are checked in a read-only session
     * @param hiddenPB                 hides the progress dialog and skips the check
     * @param jumpIntoWhichPage        passed on to the forwarding
     */
    public void newTransform(final ActivityBaseApi aBaseActivity, final List<ChatMessage> chatMsgList, final Object[] actyPara, final ForwardListener onShareCompleteListener
            , ArrayList<Object> selectedFriendsList, boolean withReviewAndIsShare, boolean forwardOrReviewAndIsUrl, boolean hiddenPB, String jumpIntoWhichPage) {
        ArrayList<Object> finalSelectedFriendsList = selectedFriendsList == null
                ? UserManager.getInstance().getSelectedUserList() : selectedFriendsList;

        // The review check runs only in a read-only session, when asked for, and when the progress
        // dialog is not hidden.
        if ((AccountManager.getInstance().isOnlyReadSession()) && (forwardOrReviewAndIsUrl) && (!hiddenPB)) {
            try {
                // true when no file may be reviewed
                boolean cannotReviewAll = false;
                boolean showWarmDialog;
                final List<ChatMessage> message = new ArrayList<>();
                if (chatMsgList.size() > 0) {
                    for (int index = 0; index < chatMsgList.size(); ++index) {
                        ChatMessage chatMessage1 = chatMsgList.get(index);
                        Attachment itemAkaAttachment = chatMessage1.getAttachment();
                        if (itemAkaAttachment != null) {
                            String fileName = itemAkaAttachment.getFilename();
                            if (!TextUtils.isEmpty(fileName)) {
                                if ("image".equals(chatMessage1.getType())) {
                                    // Images and videos are checked under a .jpg or .mp4 name so
                                    // that the name based review check can judge them. Messages
                                    // without an attachment or a file name always pass.
                                    fileName += ".jpg";
                                } else if ("video".equals(chatMessage1.getType())) {
                                    fileName += ".mp4";
                                }
                                boolean isDir = "directory".equals(itemAkaAttachment.getAkcType());
                                if (!FileUtil.judgeCanReviewByFileName(fileName, isDir)) {
                                    message.add(chatMessage1);
                                }
                            }
                        }
                    }
                    showWarmDialog = message.size() > 0;
                    // The message "cannot forward anything" is shown only when every message is
                    // blocked; otherwise the user may forward the rest.
                    if (message.size() == chatMsgList.size()) {
                        cannotReviewAll = true;
                    }
                } else {
                    // Verify only one type file, whether enable forwarding
                    boolean canReviewByFileName = false;
                    // With an empty message list a single shared file is checked. No uri counts as
                    // not reviewable, so forwarding is refused.
                    Uri uri = (Uri) actyPara[1];
                    if (uri != null) {
                        String filePath = FileUtil.getPath(aBaseActivity.getActivity(), uri);
                        canReviewByFileName = FileUtil.judgeCanReviewByFileName(filePath, false);
                    }
                    showWarmDialog = !canReviewByFileName;
                    cannotReviewAll = !canReviewByFileName;
                }
                if (showWarmDialog) {
                    final AKeyDialog dialog = new AKeyDialog(aBaseActivity.getActivity());
                    if (cannotReviewAll) {
                        dialog.setTitle(aBaseActivity.getString(R.string.transForm_dialog_hint_title));
                        dialog.setMessage(aBaseActivity.getString(
                                R.string.transForm_dialog_hint_content1));
                        dialog.setPositiveButton(aBaseActivity.getString(R.string.ok),
                                view -> dismissDialog(dialog, view));
                    } else {
                        dialog.setTitle(aBaseActivity.getString(R.string.transForm_dialog_hint_title));
                        dialog.setMessage(aBaseActivity.getString(
                                R.string.transForm_dialog_hint_content2));
                        dialog.setPositiveButton(aBaseActivity.getString(R.string.cancel), view ->
                                dismissAlertDialog(dialog, view));
                        // Forward only the messages that may be reviewed
                        dialog.setNegativeButton(aBaseActivity.getString(R.string.transmit), view -> {
                            dismissAlertDialog(dialog, view);
                            List<ChatMessage> right_list = new ArrayList<>();
                            int total = chatMsgList.size();
                            for (int index = 0; index < total; index++) {
                                ChatMessage chatMessage1 = chatMsgList.get(index);
                                if (!message.contains(chatMessage1)) {
                                    right_list.add(chatMessage1);
                                }
                            }
                            // The re-call passes false for forwardOrReviewAndIsUrl so the review
                            // check and dialog are not shown again. It passes the original
                            // selectedFriendsList, so a null list is read from the user manager
                            // again at that point.
                            newTransform(aBaseActivity, right_list, actyPara, onShareCompleteListener
                                    , selectedFriendsList, withReviewAndIsShare, false, hiddenPB, jumpIntoWhichPage);
                        });
                    }
                    dialog.show();
                    // After the dialog, forwarding happens only through its transmit button.
                    return;
                }
            } catch (Exception e) {
                AkeyChatUtils.logException(e);
            }
        }
        // The progress dialog is shown before forwarding starts unless hiddenPB is set.
        if (!hiddenPB) {
            aBaseActivity.showPGDialog(aBaseActivity.
                    getString(R.string.waiting));
        }
        Observable.just("")
                .map(s -> forwardMessagesToPeers(chatMsgList,
                        actyPara, finalSelectedFriendsList, aBaseActivity, onShareCompleteListener, withReviewAndIsShare,
                        hiddenPB, jumpIntoWhichPage, s))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Object>() {
                    // On both error and success the progress dialog is dismissed, also when
                    // hiddenPB kept it from being shown.
                    @Override
                    public void onError(Throwable throwable) {
                        throwable.printStackTrace();
                        aBaseActivity.showToast("转发失败");
                        aBaseActivity.dismissPGDialog();
                    }

                    @Override
                    public void onNext(@NotNull Object result) {
                        aBaseActivity.dismissPGDialog();
                    }
                });


    }


    /**
     * Queries one page of the messages of a chat
     * @param with chat id
     * @param pageIndex The current page number
     * @param count The number of messages per page
     * @param filter queried types after filtering
     * @return Chat messages set by query
     */
    public List<ChatMessage> querySingleMessageList(String with, int pageIndex, int count, String filter) {
        // Paging and filtering are done by queryLatestMessages.
        return queryLatestMessages(with, pageIndex, count, filter);
    }


    /**
     * Posts a send event for the message and tells the forward creator that it is finished.
     *
     * @param cMsg finished message
     */
    public static void remindSendEventFinish(ChatMessage cMsg) {
        // The result event is posted before the forward creator is told the message is finished.
        // cMsg must not be null.
        EventBusHelper.sendEvent(new SendResultEvent(cMsg, null));
        forwardCreator.remindOneMsgFinish(cMsg.getUniqueId());
    }


    /**
     * Generate a audio chat message(sendMessage)
     *
     * @param filepath        absolute path of the audio file
     * @param sessionId       Message to whom
     * @param chatType        Single chat or group chat
     * @param destroy         destroy mode, or anti shot
     * @param isAttention     attention
     * @param audioLength     length of the audio
     * @param replyMessage    message replied to
     * @param replyOrForward  forwarded message
     * @return Generated audio information
     */
    public ChatMessage generateOneAudioMessage(String filepath, String sessionId, String chatType, String destroy, String isAttention, int audioLength, ChatMessage replyMessage, ChatMessage replyOrForward) {
        ChatMessage chatMsg = new ChatMessage();
        long curTime = DateUtils.getRightTime();
        String timestamp = "" + curTime;
        boolean security = AkeyChatUtils.needEncryption(chatType, sessionId);
        chatMsg.setReadStatus("read");
        chatMsg.setDir("send_message");
        String jid = UserManager.getInstance().getUserMe().getJID();
        chatMsg.setFrom(jid);
        chatMsg.setType("audio");
        // antiShot is stored as burn_after_read; any other mode is kept as given.
        if ("antiShot".equals(destroy)) {
            chatMsg.setDestroy("burn_after_read");
        } else {
            chatMsg.setDestroy(destroy);
        }
        // Encrypted audio is marked with encrypt version 1.
        if (security) {
            chatMsg.setEncryptVer(1L);
        }
        chatMsg.setmAttention(isAttention);
        String audioForward = StringUtils.getStrByResId(R.string.you_send_a_voice);
        chatMsg.setContent(audioForward);
        chatMsg.setTime(DateUtils.getDate(curTime));
        chatMsg.setTimestamp(timestamp);
        if (security) {
            chatMsg.setSecurity("encryption");
        } else {
            chatMsg.setSecurity("plain");
        }
        setSecurity(chatMsg, security);
        chatMsg.setChatType(chatType);
        chatMsg.setWith(sessionId);

        if (replyOrForward == null || TextUtils.isEmpty(replyOrForward.getMsgStorage())) {
            Attachment akatt = new Attachment();
            akatt.setSrcUri(filepath);
            akatt.setAudioLength(audioLength);
            MessageManager.inflateReplyContent(akatt, replyMessage);
            // A new audio attachment starts with file status "download".
            akatt.setFileStatus("download");
            chatMsg.setAttachment(akatt);
        } else {
            // Reuse the attachment and storage of the forwarded message
            chatMsg.setAttachment(replyOrForward.getAttachment());
            chatMsg.setMsgStorage(MessageManager.changePreId(replyOrForward.getMsgStorage(), replyOrForward.getUniqueId()));
        }
        String msgUniqueId = StringUtils.genMessageUniqueId();
        chatMsg.setUniqueId(msgUniqueId);
        return chatMsg;
    }


    /**
     * Inserts rows into a table.
     *
     * @param table table name
     * @param values rows to insert
     * @return ids of the inserted rows, or null without a db helper
     */
    public long[] insert(String table, List<ContentValues> values) {
        if (getDatabase() != null) {
            return getDatabase().insert(table, values);
        } else {
            Log.w("MessageManager", "db helper is null,insert failed");
            // Null means no database was available, unlike an empty result.
            return null;
        }
    }


    public  void update(String table,List<ContentValues> list,String selection, ArrayList<String[]> selectionArgs){
        // With no DB helper the update is only logged and dropped; nothing is thrown.
        if (getDatabase() != null) {
            getDatabase().update(table,list,selection,selectionArgs);
        } else {
            Log.w("MessageManager","db helper is null,update failed");
        }
    }



    @SuppressLint("CheckResult")
    public void updateReadStatus(final String uniqueId,final String readStatus){
        final MessageManager ref=this;
        Observable.timer(0L,TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(aLong -> ref.updateReadStatusById(readStatus,uniqueId,aLong));
    }




    /**
     * Returns null for a null or empty list. Otherwise it returns a sent, read, never-burn message
     * whose content is the Base64 form of the serialized Articles protobuf.
     */
    public static ChatMessage generateOneArticleMessage(ArrayList<IMMessage.ArticleMsgInfo> articleList,String posterAccount,String channelAccount){
        if (articleList!=null&&articleList.size()!=0){
            boolean encryption = AkeyChatUtils.needEncryption(posterAccount,channelAccount);
            ChatMessage chatMessage = new ChatMessage();
            chatMessage.setType("articles");
            Akeychat.Articles.Builder articles = Akeychat.Articles.newBuilder();
            List<Akeychat.Article> reArticles = new ArrayList<>();
            for (IMMessage.ArticleMsgInfo articleMsgInfo : articleList) {
                Akeychat.Article.Builder builder = Akeychat.Article.newBuilder();
                builder.setArticleId(articleMsgInfo.articleId);
                builder.setChannelInnerId(articleMsgInfo.channelName);
                builder.setTitle(articleMsgInfo.articleTitle);
                builder.setAllowForwarding(articleMsgInfo.allowForward);
                builder.setDigest(articleMsgInfo.articleAbstract);
                builder.setTitleImgKey(articleMsgInfo.articleImgKey);
                reArticles.add(builder.build());
            }
            articles.addAllArticles(reArticles);
            chatMessage.setWith(channelAccount);
            chatMessage.setDir("send_message");
            chatMessage.setReadStatus("read");
            chatMessage.setStatus("success");
            chatMessage.setSecurity(encryption?"encryption":"plain");
            setSecurity(chatMessage,encryption);
            chatMessage.setDestroy("never_burn");
            // The poster account is stored as the chat type, the same as in the file builders.
            chatMessage.setChatType(posterAccount);
            chatMessage.setTimestamp(""+ DateUtils.getRightTime());
            chatMessage.setTime(DateUtils.getCurDateStr());
            chatMessage.setFrom(StringUtils.getJidByName(AccountManager.getInstance().getUsername()));
            chatMessage.setUniqueId(StringUtils.genMessageUniqueId());
            chatMessage.setContent(Base64Codec.encodeBytes(articles.build().toByteArray()));

            return chatMessage;
        } else {
            Log.w("MessageManager","illegal infos:"+articleList);
        }
        return null;
    }


    /**
     * Returns null on null input, when not authenticated, on timeout, or on a non-zero server
     * return code. Otherwise it returns a map from session id to the messages that were parsed and
     * saved.
     */
    public static HashMap<String,List<ChatMessage>> getFeedbackSessionResponse(ArrayList<Object[]> sessionInfos){
        if(null == sessionInfos){
            Log.w("MessageManager","sorry your session id is null");
            return null;
        }
        HashMap<String,List<ChatMessage>> mapObjects = new HashMap<>();
        Stanza stanza = new ChatSessionMessageBulkIQ(sessionInfos);
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        // With no connection object this throws, but an unauthenticated connection only returns
        // null.
        if(connection == null){
            throw new RuntimeException("not connect to server");
        }
        if(!connection.isAuthenticated()){
            Log.w("MessageManager","XMPP is not connected so give up pull task");
            return null;
        }
        Stanza resultPacket = null;
        try {
            connection.sendStanza(stanza);
            // Wait up to 30 seconds for a result.
            resultPacket = connection.createStanzaCollector(new StanzaIdFilter(stanza.getStanzaId())).nextResult(30000L);
        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.w("MessageManager","other error:"+resultPacket);
        // resultPacket stays null on timeout, on a lost connection, or when the wait is
        // interrupted. All three end in the null return below.
        if(null != resultPacket) {
            // The collector matches on the request's stanza id, so the reply is expected to be the
            // same IQ type.
            ChatSessionMessageBulkIQ packet = (ChatSessionMessageBulkIQ) resultPacket;
            if (null == packet.getmResponse()) {
                Log.i("MessageManager", "getFeedbackSessionResponse failed,response is null");
                return null;
            } else {
                Akeychat.ChatSessionMessageGetBulkResponse bulkMessageResponse = packet.getmResponse();
                Akeychat.OpBaseResult baseResult = bulkMessageResponse.getResult();
                int returnCode = baseResult.getReturnCode();
                if (returnCode != 0) {
                    Log.i("MessageManager", "getFeedbackSessionResponse failed,code is " + returnCode + ",res " + baseResult.getDescription());
                    return null;
                } else {
                    // success, so save the messages
                    HashMap<String,Object[]> requestPackets = new HashMap<>();
                    // If a session id appears twice in sessionInfos, the later entry's bounds win.
                    for(Object[] obj:sessionInfos){
                        requestPackets.put((String)obj[0],obj);
                    }
                    List<Akeychat.ResponseSessionMessage> responseList = bulkMessageResponse.getResponseMsgList();
                    if (responseList.size() > 0) {
                        for (Akeychat.ResponseSessionMessage responseSessionMessage : responseList) {
                            String sessionId = responseSessionMessage.getSessionId();
                            Object[] requestPacket = requestPackets.get(sessionId);
                            //save messages
                            List<ChatMessage> messageHisList = parseIMMessages(responseSessionMessage.getMsgsList(), "feedback");
                            // Sessions whose messages do not parse are left out of the returned
                            // map, and nothing is saved for them.
                            if(messageHisList == null){
                                continue;
                            }
                            // Each request entry must be {sessionId, Long, Long}. Elements 1 and 2
                            // are passed straight to batchSaveMessages for the session the server
                            // answered.
                            MessageManager.batchSaveMessages(messageHisList,(Long)requestPacket[1],(Long)requestPacket[2]);
                            mapObjects.put(sessionId,messageHisList);
                        }
                    }
                    // A successful reply with no sessions yields an empty map, which callers can
                    // tell apart from the null returned on failure.
                    return mapObjects;
                }
            }
        }else{
            Log.i("MessageManager","getFeedbackSessionResponse failed,packet is null");
        }

        return null;
    }



    public  ChatMessage generateOneFileMessage(
                boolean
                forceImg,
                String filePath, String withChatAccount, String posterAccount,
                String destroy,String attention,ChatMessage replyedMessage,
                boolean isDirectory,boolean doNotZip) {
        final   ChatMessage chatMsg = new ChatMessage();
        File filePathStr;
        long currentTime = DateUtils.getRightTime();
        boolean needEncryption = AkeyChatUtils.needEncryption(posterAccount,withChatAccount);
        chatMsg.setReadStatus("read");
        chatMsg.setDir("send_message");
        chatMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        chatMsg.setType("file");
        // "antiShot" is stored as burn_after_read. Every other destroy value is kept as given.
        if("antiShot".equals(destroy)){
            chatMsg.setDestroy("burn_after_read");
        }else {
            chatMsg.setDestroy(destroy);
        }
        if(needEncryption){
            chatMsg.setEncryptVer(1L);
        }
        chatMsg.setmAttention(attention);
        String content=StringUtils.getStrByResId(R.string.you_send_a_file);
        chatMsg.setContent(content);
        chatMsg.setTime(DateUtils.getDate(currentTime));
        chatMsg.setTimestamp("" + currentTime);
        chatMsg.setSecurity(needEncryption?"encryption":"plain");
        setSecurity(chatMsg,needEncryption);
        chatMsg.setChatType(posterAccount);
        chatMsg.setWith(withChatAccount);

        Attachment attachment = new Attachment();
        // A vault file is copied to a temp file first, so size, thumbnail and source URI are taken
        // from the copy.
        if(FileUtil.isVaultPath(filePath)){
            Object obj = FileUtil.copyVaultFileToTemp(filePath);
            //这里是在将文件从vault拷贝到temp中的文件，不可能为空
            Objects.requireNonNull(obj);
            filePathStr = (File)obj;
        } else {
            filePathStr = new File(filePath);
        }
        // A folder is zipped unless doNotZip is set. From then on filePath points at the zip, so
        // the size, image check and wrapper all see the archive.
        if(filePathStr.isDirectory() && !doNotZip) {
            String folderZipPath = ZipUtil.getZipFileName(filePathStr.getName());
            ZipUtil.zipFile(filePath,folderZipPath);
            filePathStr = new File(folderZipPath);
            filePath = filePathStr.getAbsolutePath();
            attachment.setAkcType("directory");
        }
        // isDirectory marks the attachment as a directory even when nothing was zipped.
        if(isDirectory)
            attachment.setAkcType("directory");
        // A missing file leaves size and source URI unset. The message is still built and
        // returned.
        if (filePathStr.exists()) {
            attachment.setSize("" +filePathStr.length());
            attachment.setSrcUri(filePath);
        }
        attachment.setFileStatus("download");

        inflateReplyContent(attachment, replyedMessage);
        chatMsg.setAttachment(attachment);
        // forceImg treats the file as an image even when BitmapUtil does not recognise it.
        if(BitmapUtil.isImage(filePath) || forceImg){
            chatMsg.setImageFile(true);
            AKImageInfo akImageInfo = AkeyChatUtils.generateAKImageThumb(filePath);
            if(akImageInfo!=null){
                attachment.setThumbUri(akImageInfo.thumbnailPath);
                attachment.setWidth("" + akImageInfo.width);
                attachment.setHeight("" + akImageInfo.height);
                attachment.setThumbSize(""+(new File(akImageInfo.thumbnailPath)).length());
            }else{
                Log.w("MessageManager","return null send failed");
                chatMsg.setStatus("error");
            }
        }else{
            chatMsg.setImageFile(false);
        }

        chatMsg.setUniqueId(StringUtils.genMessageUniqueId());

        return generateOneGenFileMsgWrapper(chatMsg, filePath);

    }


    /**
     * withJID picks the chat kind. Single-chat ids are checked with canUpdateReadStatus, "group"
     * loads the stored message first, and any other value changes nothing.
     */
    public void updateReadStatusByUniqueId(String uniqueId,String status,String withJID){
        if(ChatMessage.isGeneralizedSingleMessage(withJID)){
            if(!canUpdateReadStatus(uniqueId,status)){
                Log.d("MessageManager","check message read status failed");
                return;
            }
            ContentValues values = new ContentValues();
            values.put("readStatus", status);
            update("im_msg_his", values, "unique_id=?", new String[]{uniqueId + ""});
        }else if("group".equals(withJID)){
            ChatMessage chatMessage = getOneMessageByUniqueId(uniqueId + "");
            if(!checkIsUpdateMsgReadStatus4Group(chatMessage,status)){
                Log.d("MessageManager","no need to update read status for group");
                return;
            }
            ContentValues values = new ContentValues();
            values.put("readStatus", status);
            // If the new group read status calls for it, the send status becomes on_destroy in the
            // same row update.
            if(checkIsUpdateMsgSendStatus4Group(chatMessage,status)){
                values.put("status","on_destroy");
                Log.i("MessageManager","readStatus is all/someone remote destroy but send status isn't on destroy");
        }
            update("im_msg_his", values, "unique_id=?", new String[]{uniqueId + ""});
        } else {
            Log.d("MessageManager","unknow messge type do nothing.");
        }


    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(SendCardEvent sendCardEvent){
        // The name labels the async worker thread in logs.
        Thread.currentThread().setName("send-card-event-"+Thread.currentThread());
        DbTask task=handleTxtMsgBeforeSend(sendCardEvent.message,sendCardEvent.isText);
        // When no task is built, nothing is queued.
        if (task!=null){
            addHandlerIntoSender(task);
        }
    }


    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(MessageSendEvent event){
        if (event!=null){
            ChatMessage message=event.message;
            String type=message.getType();
            boolean isText = "text".equals(type);
            // Only plain text is checked for sensitive words, and the check runs before the
            // message is queued.
            if (isText) {
                getInstance().checkSensitiveWordMaybeReportIt(message);
            }
            // Every listed type goes through the text send path with isText true, even when the
            // type is not "text". All other types take the file path.
            boolean needUpdatePreId = isText|
                    "card".equals(type)  | "ak_call".equals(type) |
                    "ak_mcu_call".equals(type) | "articles".equals(type) |
                    "webpage".equals(type) | "redpocket".equals(type);
            needUpdatePreId=needUpdatePreId|"tips_redpocket".equals(type);
            if(needUpdatePreId){
                addHandlerIntoSender(handleTxtMsgBeforeSend(message,true));
            }else {
                addHandlerIntoSender(handleFileMsgBeforeSend(message));
            }
        }
    }


    /**
     * Pages group history around the timestamp in msgID. A positive count returns up to count
     * messages newer than it, oldest first. Zero or a negative count returns up to |count|
     * messages older than it, also oldest first. A count of 0 becomes LIMIT 0, 0 and so yields an
     * empty list, not null. Any exception is logged and null is returned.
     */
    public synchronized List<ChatMessage> queryGroupMessageList(String jid, String msgID, int count,String attention,String jidInGroup,JSONArray jidList) {
        List<ChatMessage> res = null;
        StringBuilder builder = new StringBuilder();
        // values bound to the "?" placeholders, in the order they appear in the statement
        List<String> args = new ArrayList<>();
        try {
            if (StringUtils.empty(jid)){
                return null;
            }
            args.add(jid);
            if (count>0) {
                builder.append("SELECT * FROM im_msg_his WHERE with=? ");
                // A sender filter of four characters or fewer is ignored, and the query then
                // covers all senders.
                if(jidInGroup != null && jidInGroup.length() > 4) {
                    builder.append(" AND src= ? ");
                    args.add(jidInGroup);
                }
                if(!TextUtils.isEmpty(attention)){
                    builder.append(" AND attention_msg = ? ");
                    args.add(attention);
                }
                if(jidList != null && jidList.size() > 0) {
                    builder.append(" AND (");
                    // Two entries build " AND (  src=? OR  src=?  )". Each name goes through
                    // getJidByName first, so the list holds account names, not full JIDs.
                    for (int i=0;i<jidList.size();i++) {
                        builder.append("  src=? ");
                        args.add(String.valueOf(StringUtils.getJidByName(jidList.getString(i))));
                        if (i <jidList.size()-1)
                            builder.append("OR");
                    }
                    builder.append(" )");
                }
                // Only group rows are returned, and rows with status "hide" never are, whatever
                // the other filters say.
                builder.append(" AND chatType=\"group\" ");
                builder.append(" AND status!=\"hide\" ");
                builder.append(" AND timestamp");
                builder.append(" > ");
                builder.append("?");
                // msgID is compared with the timestamp column, so callers must pass a timestamp
                // string here, not a message id.
                args.add(String.valueOf(msgID));
                builder.append(" ORDER BY timestamp ASC LIMIT ? , ?  ");
            }else {
                // The inner query takes the newest rows below the timestamp, and the outer ORDER
                // BY puts them back in ascending order. For example, count = -20 gives the 20
                // messages just before msgID, listed oldest first.
                builder.append("SELECT * FROM (SELECT * FROM im_msg_his WHERE with=? ");
                if(jidInGroup != null && jidInGroup.length() > 4) {
                    builder.append(" AND src= ? ");
                    args.add(jidInGroup);
                }
                if(!TextUtils.isEmpty(attention)){
                    builder.append(" AND attention_msg = ? ");
                    args.add(attention);
                }
                if(jidList != null && jidList.size() > 0) {
                    builder.append(" AND (");
                    for (int i=0;i<jidList.size();i++) {
                        builder.append("  src=? ");
                        args.add(String.valueOf(StringUtils.getJidByName(jidList.getString(i))));
                        if (i <jidList.size()-1)
                            builder.append("OR");
                    }
                    builder.append(" )");
                }
                builder.append(" AND chatType=\"group\" ");
                builder.append(" AND status!=\"hide\" ");
                builder.append(" AND timestamp");
                builder.append(" < ");
                builder.append("?");
                args.add(String.valueOf(msgID));
                // The inner LIMIT must stay inside the subquery. Moved outside, it would cut the
                // re-sorted list instead of picking the closest older rows.
                builder.append(" ORDER BY timestamp DESC LIMIT ? , ? ) ORDER BY timestamp ASC");
            }
            Log.i("MessageManager","query message sql:"+builder.toString());
            long start = System.currentTimeMillis();
            final  MessageManager ref=this;
            // The sign of count only picks the direction; the row limit is always its magnitude.
            final  int countFinal=Math.abs(count);
            // The offset and limit go last because their two placeholders come after every WHERE
            // placeholder in both statement forms.
            args.add(0+"");
            args.add(countFinal+"");
            res = queryForList((cursor, rowNum) -> ref.mapRowForObject(cursor, rowNum), builder.toString(), args.toArray(new String[0]));
            long end = System.currentTimeMillis();
            if (res!=null){
                StringBuilder sBuilder=new StringBuilder();
                for (ChatMessage chatMessage : res) {
                    sBuilder.append(chatMessage.getmSeqNO());
                    sBuilder.append(".");
                }
                Log.w("MessageManager","query time diff:"+(end-start)+",count:"+res.size()+",left limit:"+0+",right limit:"
                        +countFinal
                        +",seq:"+sBuilder.toString());
            }
        } catch (Exception e) {
            Log.e("MessageManager","query message list excp");
            e.printStackTrace();
        }
        return res;
    }


    public  ChatMessage generateOneFileMessage(String filePath, String withChatAccount, String posterAccount, String destroy,
                                                      String attention, ChatMessage replyedMessage,boolean isDirectory,boolean doNotZip) {
        return generateOneFileMessage(false,filePath,withChatAccount,posterAccount,destroy,attention,replyedMessage,isDirectory,doNotZip);
    }

    public  ChatMessage generateOneFileMessage(
                String filePath, String withChatAccount, String posterAccount, String destroy, String attention,
                ChatMessage replyedMessage, boolean isDirectory, boolean doNotZip, ChatMessage transformMsg) {
        final   ChatMessage chatMsg = new ChatMessage();
        long currentTime = DateUtils.getRightTime();
        boolean needEncryption = AkeyChatUtils.needEncryption(posterAccount,withChatAccount);
        chatMsg.setReadStatus("read");
        chatMsg.setDir("send_message");
        chatMsg.setFrom(UserManager.getInstance().getUserMe().getJID());
        chatMsg.setType("file");
        if("antiShot".equals(destroy)){
            chatMsg.setDestroy("burn_after_read");
        }else {
            chatMsg.setDestroy(destroy);
        }
        if(needEncryption){
            chatMsg.setEncryptVer(1L);
        }
        chatMsg.setmAttention(attention);
        String content=StringUtils.getStrByResId(R.string.you_send_a_file);
        chatMsg.setContent(content);
        chatMsg.setTime(DateUtils.getDate(currentTime));
        chatMsg.setTimestamp("" + currentTime);
        chatMsg.setSecurity(needEncryption?"encryption":"plain");
        setSecurity(chatMsg,needEncryption);
        chatMsg.setChatType(posterAccount);
        chatMsg.setWith(withChatAccount);
        // A forwarded message that already has storage reuses its attachment and image flag. Its
        // storage is rebased on its own unique id through changePreId, and no file is read or
        // zipped.
        if(transformMsg != null &&!TextUtils.isEmpty(transformMsg.getMsgStorage())){
            chatMsg.setAttachment(transformMsg.getAttachment());
            chatMsg.setMsgStorage(changePreId(transformMsg.getMsgStorage(),transformMsg.getUniqueId()));
            chatMsg.setImageFile(transformMsg.isImageFile());
        }else {
            Attachment attachment = new Attachment();
            // Unlike the forceImg overload, this one does not copy vault paths to a temp file
            // before reading them.
            File filePathStr = new File(filePath);
            if (filePathStr.isDirectory() && !doNotZip) {
                String folderZipPath = ZipUtil.getZipFileName(filePathStr.getName());
                ZipUtil.zipFile(filePath, folderZipPath);
                filePathStr = new File(folderZipPath);
                filePath = filePathStr.getAbsolutePath();
                attachment.setAkcType("directory");
            }
            if (isDirectory)
                attachment.setAkcType("directory");
            if (filePathStr.exists()) {
                attachment.setSize("" + filePathStr.length());
                attachment.setSrcUri(filePath);
            }
            attachment.setFileStatus("download");

            inflateReplyContent(attachment, replyedMessage);
            chatMsg.setAttachment(attachment);
            if(BitmapUtil.isImage(filePath)){
                chatMsg.setImageFile(true);
                AKImageInfo akImageInfo = AkeyChatUtils.generateAKImageThumb(filePath);
                if(akImageInfo!=null){
                    attachment.setThumbUri(akImageInfo.thumbnailPath);
                    attachment.setWidth("" + akImageInfo.width);
                    attachment.setHeight("" + akImageInfo.height);
                    attachment.setThumbSize(""+(new File(akImageInfo.thumbnailPath)).length());
                }else{
                    Log.w("MessageManager","return null send failed");
                    chatMsg.setStatus("error");
                }
            }else{
                chatMsg.setImageFile(false);
            }
        }
        // The unique id is made last, after all attachment fields are filled in.
        chatMsg.setUniqueId(StringUtils.genMessageUniqueId());
        return generateOneGenFileMsgWrapper(chatMsg, filePath);
    }


    public static ChatMessage generateOneTextMessage(ChatMessageBuilder builder){
        return generateOneTextMessage(builder.getContent(),builder.getChatType(),
                builder.getWith(),builder.getDestroy(),
                builder.getReplyedMessage(),builder.getAttention());
    }


    /**
     * The URI is resolved to a file path, and all other arguments are passed through unchanged.
     */
    public ChatMessage generateOneImageMessage(
                    Uri data,
                    String withJID, String posterAccount, String attention, String destroy, int i,
                    String destroyType, ChatMessage replyedMessage, ChatMessage transformMsg) {
            return generateOneImageMessage(FileUtil.getPath(AppContextProvider.get(), data), withJID,
                    posterAccount, attention, destroy, i, destroyType, replyedMessage, transformMsg);

    }

    /**
     * The emoticon flags are applied only when the built message has an attachment.
     */
    public static ChatMessage generateOneImageMessage(ChatMessageBuilder builder){
        final ChatMessage ret=generateOneImageMessage(builder.getSrcFilePath(),builder.getWith(),builder.getChatType()
                ,builder.getAttention(),builder.getDestroy(),builder.getNoshotLength(),
                builder.getDestroyType(),builder.getReplyedMessage(),builder.getTransform());

        if (builder.isEmoticon()&&ret.getAttachment()!=null){
            ret.getAttachment().setEmoticon(true);
            ret.getAttachment().setSendReadOnly(false);
        }
        return ret;
    }


    /**
     * The builder's transform is forwarded, so a forward with stored content skips file handling.
     */
    public static ChatMessage generateOneFileMessage(ChatMessageBuilder builder){
        return MessageManager.getInstance().generateOneFileMessage(builder.getSrcFilePath(),builder.getWith(),builder.getChatType(),
                builder.getDestroy(),builder.getAttention(),builder.getReplyedMessage(),builder.isDirectory(),builder.isDoNotZip(),
                builder.getTransform());
    }


    public static void callSendForwardAfterConfirm(MessageManager manager, final AKeyDialog kProgressHUD,List selectedForwardChatSessions,List editTexts,ActivityBaseApi
            forwardSelectActivity,Object[]params,final ForwardListener listener,ArrayList selectedChatSessions,
                                 boolean finishAfterSend,boolean hasStr,View editText){
        manager.sendForwardAfterConfirm(kProgressHUD,selectedForwardChatSessions,editTexts,forwardSelectActivity,params,listener,selectedChatSessions,
                finishAfterSend,hasStr,editText);
    }

    private static class MessageColumns {
        static boolean init;
        static short idIndex = -1;
        static short uniqueIdIndex = -1;
        static short chatTypeIndex = -1;
        static short contentIndex = -1;
        static short typeIndex = -1;
        static short destroyIndex = -1;
        static short attentionIndex = -1;
        static short dirIndex = -1;
        static short srcIndex = -1;
        static short srcHdIndex = -1;
        static short readStatusIndex = -1;
        static short statusIndex = -1;
        static short securityIndex = -1;
        static short timestampIndex = -1;
        static short withIndex = -1;
        static short attachmentIndex = -1;
        static short replyInfoIndex = -1;
        static short atMsgIndex = -1;
        static short encVerIndex = -1;
        static short e2eHeadIndex = -1;
        static short seqNoIndex = -1;
        static short mimoTypeIndex = -1;
        static short storageIndex = -1;
        static short botTypeIndex = -1;
        static short botMsgIndex = -1;

        /**
         * At least 25 values are required, or an ArrayIndexOutOfBoundsException is thrown before
         * init is set. Values past index 24 are ignored.
         */
        static void setValues(short... values) {
            idIndex = values[0];
            uniqueIdIndex = values[1];
            chatTypeIndex = values[2];
            contentIndex = values[3];
            typeIndex = values[4];
            destroyIndex = values[5];
            attentionIndex = values[6];
            dirIndex = values[7];
            srcIndex = values[8];
            srcHdIndex = values[9];
            readStatusIndex = values[10];
            statusIndex = values[11];
            securityIndex = values[12];
            timestampIndex = values[13];
            withIndex = values[14];
            attachmentIndex = values[15];
            replyInfoIndex = values[16];
            atMsgIndex = values[17];
            encVerIndex = values[18];
            e2eHeadIndex = values[19];
            seqNoIndex = values[20];
            mimoTypeIndex = values[21];
            storageIndex = values[22];
            botTypeIndex = values[23];
            botMsgIndex = values[24];
            init = true;
        }
    }


    // Intentionally does nothing with the value.
    private static void ignoreNumber(Number number) throws Exception {
    }


    // Rethrows any throwable without declaring it as a checked exception.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast is unchecked and erased, so a checked throwable passes through unchanged. The
        // method never returns normally, and its return type lets callers write "throw
        // sneakyThrow(e)".
        throw (T) throwable;
    }
}
