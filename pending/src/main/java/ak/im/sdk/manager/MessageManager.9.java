package ak.im.sdk.manager;

import ak.db.DatabaseHelper;
import ak.im.module.AKSessionBean;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.worker.HandlerDispatcher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat.ChangedMessageSyncResponse;
import com.asim.protobuf.Akeychat.ChatSessionInfo;
import com.asim.protobuf.Akeychat.ChatType;
import events.SessionMessagesPreloadedEvent;
import fc.z;
import res.StringRes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import jc.b_2;

import mc.g_2;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

public class MessageManager {

    private static b_2 disposableSet;
    private Context context;
    private DatabaseHelper dbHelper = null;
    private HandlerDispatcher dbWorker;
    private List<ChatHisBean> chatHisBeans = null;
    private boolean initialized;

    private HashMap<String,HashMap<String,HashMap<String, String[]>>> nestedCacheMap = new HashMap<String,HashMap<String,HashMap<String, String[]>>>();
    private HashMap<String, List<String>> stringListMap;
    private HashMap<Long, AsimMiYunClassifyItem> classifyItems;

    // preload task queue
    private static PriorityBlockingQueue<PreloadTask> preloadQueue;
    private static Map<String,Boolean> pullLocks = new ConcurrentHashMap<String, Boolean>();
    private static int counter = 0;
    private static Map<String, Long> lastSeqNoMap = new HashMap<String, Long>();


    public static class PreloadTask{
        public static String statePrepared = "prepared";
        public static String stateFetching = "fetching";
        public static String stateFinished = "finished";

        public ChatSessionInfo sessionInfo;
        public long fetchedLastSeqNo = 0;
        public String state;
        public int fetchCount;
        public int attempts;
        private volatile static int priority = 100;
        public static synchronized int getCurrentPriority(){
            return priority;
        }
        public static synchronized void reducePriority(){
            priority--;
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
            Log.w("MessageManager","this message is:"+msg.toXML());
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
                message.setContent(StringUtils.getStrByResId(StringRes.you_recv_a_screenshot_single));
            }else if ("unstable_chat".equals(body)){
                message.setContent(StringUtils.getStrByResId(StringRes.you_recv_a_screenshot_unstable));
            }else if ("burn_message".equals(body)){
                message.setContent(StringUtils.getStrByResId(StringRes.you_recv_a_screenshot_burn));
            }
            if (fromMe){
                message.setDir("send_message");
                message.setContent(StringUtils.getStrByResId(StringRes.you_send_a_screenshot));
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
        String content = StringUtils.getStrByResId(StringRes.unknown_msg_hint);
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
            Log.w("MessageManager","this message is:"+msg.toXML());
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
        disposableSet = z.timer(0,TimeUnit.MILLISECONDS).subscribe(new g_2<Long>() {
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
                                        with = ApprovalNotificationManger.ApprovalNotificationSingleton.getInstance().getApprovalNotificationWith();
                                    } else if (chatSessionInfo.getPeername().startsWith("notification_friendsandmucrooms")) {
                                        with = NotificationManger.NotificationMangerSingleton.getInstance().getNotificationWith();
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
        Math.min((serverSeqNo - currentSeqNo[0]),200L);
        final long[] startSeqNo = {currentSeqNo[0]};
        lastSeqNoMap.put(sessionWith, Long.valueOf(serverSeqNo));

        // 同一会话正在拉取时不再重复拉取
        if (Boolean.TRUE.equals(pullLocks.get(sessionWith))){
            Log.i("MessageManager", "pullMessageLock is true, stop pulled msg");
            return;
        }
        pullLocks.put(sessionWith, Boolean.TRUE);

        fc.j_2.just(Long.valueOf(serverSeqNo))
                .delay(1, TimeUnit.MINUTES)
                .observeOn(gd.b_2.io())
                .subscribeOn(gd.b_2.io())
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

}
