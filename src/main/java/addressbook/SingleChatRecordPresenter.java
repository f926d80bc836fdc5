/*
 * Loads and pages the message list of a one-to-one chat into a chat view, mixing local database
 * reads with server pulls keyed by sequence number. loadMessageFromDatabase runs a pipeline that
 * hops between io and main threads: it queries stored messages, fills the list, sets red packet
 * status and decorates, pulls newer messages when the session's fetched last seq is behind the
 * server's, positions the list, then pauses and jumps to a pending target. loadOneNewerPage,
 * loadOneOlderPage and loadOneOlderPageFromServer each cancel the running page loader, read a page
 * of up to 20, fall back to the server when the database page is empty, and splice results into
 * messageItems on the main thread. The session, messagePool, messageItems, topic and loading flag
 * inherited from the base presenter tie these steps together; when topic is set, paging and server
 * pulls are skipped.
 */
package addressbook;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.ActivityBaseApi;
import ak.im.ui.activity.BaseChatActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;

import android.text.TextUtils;

import app.redpacket.RedPacketManager;

import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableSource;
import io.reactivex.Observable;

import event.MessageRemoveEvent;
import event.MessageRefreshEvent;

import io.reactivex.schedulers.Schedulers;

import chatrecord.ChatRecordContext;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import observer.BaseObserver;

/**
 * Single-chat form of ChatBasePresenter: isGroupChat is false, and refresh events are accepted
 * only when their chat type and peer match chatType and chatWith.
 */
public class SingleChatRecordPresenter extends ChatBasePresenter {


    /**
     * Tag used by every log call in this class.
     */
    private String logTag = "ISingleChatRecordPresenterImpl";
    /**
     * True until the first non-null server pull in fetchNewerMessagesFromServer; that pull reloads
     * from the database instead of passing its list down the pipeline, and later pulls pass their
     * list on.
     */
    private boolean firstLoad = true;


    /**
     * The session for chatWith is looked up before initPresenter, so setup and later loads see it;
     * it may be null, and every server pull checks for that.
     */
    public SingleChatRecordPresenter(ChatRecordContext chatView, ActivityBaseApi activity, String chatWith, String chatType) {
        super(chatView, activity, chatWith, chatType);
        loadSession();
        initPresenter();
    }

    /**
     * rx method 加载更老消息
     */
    private void pullOlderMessagesFromServer(long seq, ObservableEmitter e) throws Exception {
        // Emits at most one Object[]{pulled list, true}, where true marks a server page, then
        // completes; with no session it completes without emitting.
        AKSessionBean ss = session;
        if (ss == null) {
            Log.w(logTag, "session info is null do not pull more older message ");
            e.onComplete();
            return;
        }
        // A seq below 1 is replaced by the smallest seq in the pool, e.g. seq 0 with a pool
        // minimum of 57 pulls from 57.
        if (seq < 1) { // 无效section
            ChatMessage smallest = messagePool.getSmallestSeqNOMessage();
            if (smallest != null) {
                seq = smallest.getmSeqNO();
            }
            Log.w(logTag, "illegal fetched first seq we modify it with pool's data");
        }

        if (seq < 1) {
            Log.w(logTag, "seq is illegal do not continue");
            e.onComplete();
            return;
        }

        // Older-page pulls in this class always pass a negative count and the newer-page pull a
        // positive one; here the count is -20.
        List<ChatMessage> pulledMsg = MessageManager.pullSingleChatMessage(ss.getSessionId(), seq, -20, chatType);

        // A null result emits nothing, so the observer only gets onComplete.
        if (pulledMsg != null) {
            Log.i(logTag, "pull older page message count:" + pulledMsg.size());

            e.onNext(new Object[]{pulledMsg, true});
        } else {
            Log.w(logTag, "load from server nothing-older page");
        }

        e.onComplete();
    }

    private void loadSession(){
        session = SessionManager.getInstance().getAKSession(chatWith);
    }

    private boolean isAKeyAssistantChat() {
        return AkeyChatUtils.isAKeyAssistant(chatWith);
    }

    private void refreshChatTitle(){
        chatView.refreshTitle();
    }


    /**
     * Runs on the main thread in the load pipeline: creates or clears messageItems, rebuilds it
     * from the queried messages, binds it to the adapter, and passes the same list on unchanged.
     */
    private List inflateMessageList(List messages) throws Exception {
        Log.i(logTag, "check thread-msg-from-db-map:" + Thread.currentThread().getName());

        if (messageItems == null) {
            messageItems = new ArrayList<>();
        } else {
            messageItems.clear();
        }

        appendMessages(messages);
        chatView.inflateAdapter(messageItems);

        return messages;
    }

    /**
     * Passes on whatever list RedPacketManager returns for the loaded messages.
     */
    private static List handleRedPacketStatus(List messages) throws Exception {
        return RedPacketManager.newInstance().handleRedPacketMessageStatus(messages);
    }

    /**
     * Topic lists skip the status handling and pass through unchanged.
     */
    private List checkStatusAfterLoad(List messages) throws Exception {
        Log.i(logTag, "check thread-pull-msg-status-map:" + Thread.currentThread().getName());

        if (topic != null) {
            return messages;
        }
        handleMessageStatusAfterLoadDB(messages);
        return messages;
    }

    /**
     * Emits exactly one list into the pipeline: the pulled newer messages, or an empty list when
     * there is a topic, no session, a preload already running, nothing newer on the server, or
     * when this is the first successful pull.
     */
    private void fetchNewerMessagesFromServer(List messages, ObservableEmitter e) throws Exception {
        Log.i(logTag, "check thread-msg-pull-msg-from-server:" + Thread.currentThread().getName());
        if (topic != null) {
            e.onNext(new ArrayList<>());
            e.onComplete();
            return;
        }
        // The loading flag set here is cleared in waitBeforeJump or in the final observer.
        setIsLoading(true);
        int loadCount = messages != null ? messages.size() : 0;
        AKSessionBean session = this.session;
        if (session == null) {
            Log.w(logTag, "null session info");
            e.onNext(new ArrayList<>());
            e.onComplete();
            return;
        }

        // An invalid fetched last seq falls back to the pool's biggest seq, e.g. 0 becomes 480 if
        // the pool's newest seq is 480.
        long lastSeq = session.getFetchedLastSeqNo();
        if (lastSeq < 1) { // 无效section
            Log.w(logTag, "last fetch is illegal:" + lastSeq);
            ChatMessage max = messagePool.getBiggestSeqNOMessage();
            if (max != null) {
                lastSeq = max.getmSeqNO();
            }
        }
        long lastMsgSeq = this.session.getLastMessageSeqNo();

        Log.w(logTag, "local last seqNO:" + lastSeq +
                ", server last seqNO:" + lastMsgSeq);

        // When local and server last seqs match, a differing highest visible seq in the database
        // is only logged; lastSeq is not changed.
        if (lastSeq == lastMsgSeq) {
            ChatMessage max = MessageManager.getMaxmiumSeqVisibleMessage(chatWith);
            long localMaxSeq = 0;
            if (max != null) {
                localMaxSeq = max.getmSeqNO();
            }
            if (localMaxSeq != lastSeq) {
                Log.w(logTag, chatWith + " local max seqNo " + localMaxSeq + ",but session local last seqNo " + lastSeq);
            }
        }

        List<ChatMessage> pulledMsg = null;
        // Pulls only when the server has messages past what was fetched, e.g. lastSeq 480 against
        // server last 500.
        if (lastSeq < lastMsgSeq) {
            if (getSessionInfo() != null){
                String sessionId = getSessionInfo().getSessionId();

                // A preload already running for this session makes this pull step aside with an
                // empty list; otherwise any queued preload task for the session is removed before
                // pulling.
                if (MessageManager.isPreloadSessionMessage(sessionId)){
                    e.onNext(new ArrayList<>());
                    e.onComplete();
                    return;
                }

                MessageManager.removePreloadTask(sessionId);
            }

            // The pull starts 20 past the server's last seq with a count of -40, e.g. server last
            // 500 gives a start of 520.
            long stepSeq = lastMsgSeq + 20;
            pulledMsg = MessageManager.pullSingleChatMessage(this.session.getSessionId(), stepSeq, -40, chatType);
        }

        if (pulledMsg != null) {
            Log.i(logTag, "pull message count:" + pulledMsg.size());
            // On the first pull the list is not used directly: an empty list goes down, the stream
            // completes, and loadMessageFromDatabase(true) reruns the whole pipeline; clearing
            // firstLoad first keeps that rerun from looping.
            if (firstLoad){
                firstLoad = false;
                e.onNext(new ArrayList<>());
                e.onComplete();
                loadMessageFromDatabase(true);
            }else {
                e.onNext(pulledMsg);
            }
        } else {
            e.onNext(new ArrayList<>());
        }
        e.onComplete();
    }

    /**
     * Observable.create defers the pull until flatMap subscribes, so it runs on the io thread
     * chosen before flatMap.
     */
    private ObservableSource<List> fetchNewerMessagesObservable(List messages) throws Exception {
        return Observable.create(e -> fetchNewerMessagesFromServer(messages, e));
    }

    /**
     * Runs on the main thread after the newer pull; showStopButton is the isLoadChat flag from
     * loadMessageFromDatabase. If the last item is not fully visible, it jumps to the newest
     * pooled message and, for a bot message of type create with showStopButton set, shows the stop
     * button.
     */
    private List finishMessagePull(boolean showStopButton, List messages) throws Exception {
        Log.i(logTag, "check thread-msg-pull-over:" + Thread.currentThread().getName());

        if (!chatView.checkIsLastItemCompleteVisible()) {
            IMMessage msg = messagePool.getNewestMessage();
            if (msg != null) {
                if ("bot".equals(msg.getChatType()) && "create".equals(msg.getBot_type()) && showStopButton){
                    chatView.showOrHideStopBtn("create".equals(msg.getBot_type()) ? true:false);
                }
                jumpToMessage(msg.getUniqueId());
            } else {
                Log.w(logTag, "msg is null");
            }
        }
        // An empty or null pull yields a fresh empty list so later stages never get null.
        if (messages == null || messages.size() == 0) {
            Log.w(logTag, "messages is null");
            return new ArrayList<>();
        }

        // cy is the item count before appending. The history hint is inserted at the boundary
        // between old and newly pulled items (older pulled ones stand in their place), and only when both exist.
        int cy = messageItems.size();
        // The number appended is used to find where the appended block starts.
        int added = appendMessages(messages);
        if (cy > 0 && added > 0) {
            // The hint goes just before the appended block, e.g. 30 items before, 5 added, size
            // 35: inserted at index 30.
            messageItems.add(messageItems.size() - added, createHistoryMessageHint());
            chatView.notifyDataChanged();
        }

        // Both branches position at the last item; the else branch differs only in its logging.
        if (cy <= 0) {
            chatView.positioningMessageListView(messageItems.size() - 1, false, 0);
        } else {
            Log.i(logTag, "pulled some message and position list view to p:" + cy);
            chatView.positioningMessageListView(messageItems.size() - 1, false, 0);
            Log.i(logTag, "pulled some message ,after list view first p:" + chatView.getFirstVisibleItemPosition() + ",total count:" + messageItems.size());

        }
        // The pull range is set from the first and last seq of the pulled list, which is read as
        // ChatMessage items.
        if (messages.size() != 0) {
            updatePullRange(((ChatMessage) messages.get(0)).getmSeqNO(), ((ChatMessage) messages.get(messages.size() - 1)).getmSeqNO());
        }
        return messages;
    }

    /**
     * Runs once per load: when needTransmit is set, it calls maybeTransformMessage on the
     * activity, which must be a BaseChatActivity for the cast, and clears the flag so later loads
     * skip it.
     */
    private List transformPulledMessages(List messages) throws Exception {
        if (topic != null) {
            return messages;
        }

        Log.i(logTag, "check thread-transmit-msg:" + Thread.currentThread().getName());

        if (this.needTransmit) {
            ((BaseChatActivity) activity).maybeTransformMessage();
            needTransmit = false;
        }
        return messages;
    }

    /**
     * A null target emits nothing, so the final observer's jump is skipped and only onComplete
     * runs.
     */
    private static void emitJumpTarget(String targetId, ObservableEmitter e) throws Exception {
        if (targetId != null) {
            e.onNext(targetId);
        }
        e.onComplete();
    }

    /**
     * Clears the loading flag and takes pendingJumpTarget, nulling it so each target is used once,
     * then blocks the io thread for 1200 ms before emitting; an interrupt only ends the wait
     * early.
     */
    private ObservableSource<String> waitBeforeJump(List messages) throws Exception {
        Log.i(logTag, "check thread-wait-for-jump-to-msg:" + Thread.currentThread().getName());

        setIsLoading(false);
        String jumpId = pendingJumpTarget;
        pendingJumpTarget = null;
        try {
            Thread.sleep(1200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        return Observable.create(e -> emitJumpTarget(jumpId, e));
    }

    /**
     * Emits the database page newer than target's timestamp if it is non-empty; only when that
     * page is empty does it pull a page from the server. A null target counts as an empty page.
     */
    private void pullNewerPageFromDb(ChatMessage target, ObservableEmitter e) throws Exception {

        setIsLoading(true);

        List<ChatMessage> data = null;
        if (target != null) {
            data = readNewerPageMessageFromDB(chatWith, target.getTimestamp());
        }
        int loadCount = data != null ? data.size() : 0;
        if (loadCount > 0) {
            e.onNext(data);
        }

        AKSessionBean ss = session;
        // The server fallback needs a session and an empty database page.
        if (ss != null && loadCount <= 0) {
            long seq = ss.getFetchedLastSeqNo();
            // An invalid fetched last seq falls back to the pool's biggest seq; if that is still
            // below 1, nothing is pulled.
            if (seq < 1L) {// 校验seq 防止异常
                ChatMessage biggest = messagePool.getBiggestSeqNOMessage();
                if (biggest != null) {
                    seq = biggest.getmSeqNO();
                }
            }

            if (seq < 1) {
                Log.w(logTag, "seq no is illegal so do not load message");
                e.onComplete();
                return;
            }
            long lastMaximumSeq = ss.getLastMessageSeqNo();
            Log.i(logTag, "load from db:" + loadCount + ",last seq NO:" + lastMaximumSeq + ",seqNO:" + seq);
            List<ChatMessage> pulledMsg = null;

            // The pull starts one past the last fetched seq; loadCount is always 0 on this path,
            // so the count is 20.
            seq += 1;
            long stepLoadOlderItems = 20 - loadCount;

            pulledMsg = MessageManager.pullSingleChatMessage(ss.getSessionId(), seq, stepLoadOlderItems, chatType);


            if (pulledMsg != null && pulledMsg.size() > 0) {
                // At most 20 pulled messages are emitted.
                e.onNext(pulledMsg.size() > 20 ? pulledMsg.subList(0, 20) : pulledMsg);
            } else {
                Log.w(logTag, "load from sever nothing-newer page");
            }
        } else {
            Log.w(logTag, "session info is null do not pull more message or for load count :" + loadCount);
        }
        e.onComplete();

    }

    /**
     * Emits Object[]{list, fromServer}: the decorated database page before target's timestamp with
     * false, or, when that page is empty and pullFromServer is set, a server page with true.
     */
    private void pullOlderPageFromDb(ChatMessage target, boolean pullFromServer, ObservableEmitter e) throws Exception {
        setIsLoading(true);
        List<ChatMessage> data = null;
        if (target != null) {
            data = readOlderPageMessageFromDB(chatWith, target.getTimestamp());
        }
        int loadCount = data != null ? data.size() : 0;
        if (loadCount > 0) {
            decorateMessages(data);
            e.onNext(new Object[]{data, false});
        }
        AKSessionBean ss = session;

        if (ss != null && loadCount <= 0) {
            if (!pullFromServer) {
                Log.w(logTag, "do not need get from server");
                e.onComplete();
                return;
            }
            // serverSeq is only compared with seq and logged; seq gets the pool fallback below
            // when invalid.
            long serverSeq = ss.getFirstMessageSeqNo();
            long seq = ss.getFetchedFirstSeqNo();

            if (seq < 1) { // 无效section
                ChatMessage smallest = messagePool.getSmallestSeqNOMessage();
                if (smallest != null) {
                    seq = smallest.getmSeqNO();
                }
                Log.w(logTag, "illegal fetched first seq we modify it with pool's data");
            }

            if (seq < 1) {
                Log.w(logTag, "seq is illegal do not continue");
                e.onComplete();
                return;
            }
            Log.i(logTag, "load from db count:" + loadCount + ",first-server-seq NO:" + serverSeq + ",seqNO:" + seq);
            List<ChatMessage> pulledMsg = null;
            // When the fetched first seq equals the server's first seq or is 1, it is checked
            // against the smallest visible seq in the database, or the session's last seq if none;
            // a mismatch rewrites the session and its stored fetch info, e.g. seq 1 with a
            // database minimum of 120 continues from 120.
            if (serverSeq == seq || seq == 1L) {
                // 校验这个seq是否非法
                ChatMessage min = MessageManager.getMinSeqVisibleMessage(chatWith);
                long minSeq = min != null ? min.getmSeqNO() : ss.getLastMessageSeqNo();
                if (minSeq != seq) {
                    Log.w(logTag, chatWith + "local min seqNo " + minSeq + ",but session local first seqNo " + seq);
                    ss.setFetchedFirstSeqNo(minSeq);
                    SessionManager.getInstance().updateSessionFetchedInfoSync(minSeq, ss.getFetchedLastSeqNo(), chatWith);
                    seq = minSeq;
                }
            }
            // The pull starts just below seq with count -20, since loadCount is 0 on this path.
            pulledMsg = MessageManager.pullSingleChatMessage(ss.getSessionId(), seq - 1, -(20 - loadCount), chatType);
            if (pulledMsg != null) {
                Log.i(logTag, "pull older page message count:" + pulledMsg.size());
                // An empty server answer records seq as the session's first seq, both in memory
                // and through updateSessionFirstSeqInfoSync; the empty list is still emitted.
                if (pulledMsg.size() == 0) {
                    Log.i(logTag, "server pulledMsg size is 0,session first seq is " + ss.getFirstMessageSeqNo() + ",session FetchedFirstSeqNo is " + seq + ",so change session first seq to " + ss.getFetchedFirstSeqNo());
                    ss.setFirstMessageSeqNo(seq);
                    //更新session
                    SessionManager.getInstance().updateSessionFirstSeqInfoSync(seq, chatWith);
                }
                e.onNext(new Object[]{pulledMsg, true});
            } else {
                Log.w(logTag, "load from server nothing-older page");
            }
        } else {
            Log.w(logTag, "session info is null do not pull more older message or for load count:" + loadCount);
        }
        e.onComplete();
    }

    /**
     * Red packet messages and received messages cannot be destroyed; every other message can.
     */
    @Override
    public boolean checkMessageCanBeDestroyed(ChatMessage msg) {
        if ("redpocket".equals(msg.getType())) {
            return false;
        }
        if ("recv_message".equals(msg.getDir())) {
            return false;
        }
        return true;
    }

    /**
     * The pooled message with the biggest send seq, or whatever the pool returns when it has none.
     */
    public ChatMessage getBigSendMsg() {
        return messagePool.getBiggestSendSeqNOMessage();
    }

    /**
     * Returns null for an empty name or an unknown user, otherwise that user's getDisplayNickName.
     */
    @Override
    public String getDisplayNameIgnoreRemark(String name) {
        if(TextUtils.isEmpty(name)){
            return null;
        }
        User friend = UserManager.getInstance().getUserInfoByName(name);
        if(friend == null){
            return null;
        }
        return  friend.getDisplayNickName();
    }

    @Override
    protected boolean isGroupChat() {
        return false;
    }

    /**
     * Single chats take no action on a remote session destroy.
     */
    @Override
    public void handleSessionRemoteDestroy(Object obj) {

    }

    /**
     * 向更早的时间获取正常消息
     *
     * @param messages  用于保存结果列表
     */
    public List<ChatMessage> getNormalSeqMsgsFromDB(String timestamp, List<ChatMessage> messages) {
        // Queries up to 20 messages before timestamp and prepends them to messages; if none has a
        // normal seq, it recurses from the first message of that batch, so messages grows until a
        // normal-seq message appears or nothing older is stored. It returns messages when
        // non-empty, otherwise the last batch, which may be null.
        List<ChatMessage> data = MessageManager.getInstance().querySingleMessageList(chatWith, timestamp, -20, chatType);
        if (data == null || data.size() == 0) {
            Log.w(logTag, "has no more message-in-read-old");
        } else {
            // Prepending at index 0 puts each older batch ahead of the ones already gathered.
            messages.addAll(0, data);
            boolean hasNormalMsg;
            try {
                hasNormalMsg = false;
                for (ChatMessage msg : data) {
                    // 到有正常的seq,说明找到了符合的消息
                    if (msg.hasNormalSeqNO()) {
                        hasNormalMsg = true;
                        break;
                    }
                }
                // 如果没有正常的seq,符合的消息,则已当前集合的首部时间戳继续向前查找
                if (!hasNormalMsg) {
                    data = getNormalSeqMsgsFromDB(data.get(0).getTimestamp(), messages);
                }
            } catch (Exception e) {
                // An exception stops the search but keeps every batch already added to messages.
                e.printStackTrace();
            }

        }
        if (messages.size() > 0) {
            return messages;
        }
        return data;
    }


    @Override
    public void handleRefreshEvent(MessageRefreshEvent event) {
        final ChatMessage incomingMsg = event.message;
        if (topic != null) {
            return;
        }

        if (incomingMsg == null) {
            new Exception("global refresh").printStackTrace();
            loadMessageFromDatabase(true);
        } else {
            if (!this.chatType.equals(incomingMsg.getChatType())) {
                Log.w(logTag, "not current chat ignore this msg");
                return;
            }
            Log.i(logTag, "recv one message in single-chat," + incomingMsg);
            // it means single chat, but with whom user
            if (!incomingMsg.getWith().equals(chatWith)) {
                Log.w(logTag, "not cur user ignore");
                return;
            }
            if (!AKeyManager.isSecurity() && !isAKeyAssistantChat()) {
                Log.w(logTag, "is not sec mode return");
                return;
            }

            // isVisible stays true only when a new message is appended; skipPositioning is set
            // whenever an item-level notify was sent, so the full notifyDataChanged below is
            // skipped.
            boolean isVisible = true, skipPositioning = false;
            int index = getMessagePosition(incomingMsg);
            if (index != -1) {
                isVisible = false;
                // A delete for a message in the list removes it, posts MessageRemoveEvent and
                // returns before any scroll or stop-button update.
                if (event.isDelete) {
                    removeMessage(incomingMsg);
                    EventBusHelper.sendEvent(new MessageRemoveEvent(incomingMsg));

                    return;
                } else {
                    // An existing message is replaced in place at the same index so its row
                    // updates without moving.
                    messagePool.addOneMessage(incomingMsg);
                    messageItems.remove(index);
                    messageItems.add(index, createMessageItem(incomingMsg));

                    chatView.notifyItemChanged(index);
                    skipPositioning = true;
                }
            } else {
                // A message not in the list is appended only when the event allows adding.
                if (event.canAdd) {
                    messagePool.addOneMessage(incomingMsg);
                    messageItems.add(createMessageItem(incomingMsg));
                    isVisible = true;
                    chatView.notifyItemAdded(messageItems.size() - 1);
                    skipPositioning = true;
                } else {
                    isVisible = false;
                    Log.w(logTag, "did not need add into msg pool.");
                }
            }

            int total = chatView.getAllChildViewsCount();
            int lastP = chatView.getLastVisibleItemPosition();
            // Scrolls along when the view is near the end, e.g. 30 children with the last visible
            // at 28 gives 2, which is within range.
            if (total - lastP <= 2 && isVisible) {
                Log.i(logTag, "push list total count:" + total + ",last p:" + lastP);
                pushUpChatRecord();
            }

            RedPacketManager.newInstance().updateRedPacketStatusByTipsAsync(incomingMsg);
            if (!skipPositioning) {
                chatView.notifyDataChanged();
            }
            // A bot create message shows the stop button unless the event is a delete; an update
            // message hides it.
            if ("create".equals(incomingMsg.getBot_type())) {
                chatView.showOrHideStopBtn(event.isDelete ? false : true);
            }else if ("update".equals(incomingMsg.getBot_type())){
                chatView.showOrHideStopBtn(false);
            }
        }

    }

    @Override
    public void handleSyncAllFinishEvent() {
        // The title and list are refreshed directly on the main thread and posted there from any
        // other thread.
        if (Thread.currentThread() == mainThread) {
            chatView.refreshTitle();
            chatView.notifyDataChanged();
        } else {
            mainHandler.post(()-> {
                refreshChatTitle();
                chatView.notifyDataChanged();
            });
        }
    }

    /**
     * Passes isLoadChat as false, so finishMessagePull never shows the stop button on this path.
     */
    @Override
    public void loadMessageFromDatabase(boolean showSkeleton) {
        loadMessageFromDatabase(showSkeleton, false);
    }

    /**
     * Cancels any running page loader first so only one page load is active; the observer's
     * dispose, onComplete and onError each reset the loading state.
     */
    @Override
    public void loadOneNewerPage(ChatMessage target, ChatMessage jumpTo) {

        if (!AKeyManager.isSecurity() && !isAKeyAssistantChat()) {
            Log.w(logTag, "not sec mode forbidden load msg-load-new");
            return;
        }

        if (topic != null) {
            return;
        }

        cancelPageLoader();
        newerPageObserver = new BaseObserver<List<ChatMessage>>() {

            @Override
            public void dispose() {
                super.dispose();
                resetLoadingState();
            }

            @Override
            public void onComplete() {
                Log.w(logTag, "load newer page message complete");
                resetLoadingState();
            }

            @Override
            public void onError(Throwable throwable) {
                Log.w(logTag, "load newer page message error");
                resetLoadingState();
                AkeyChatUtils.logException(throwable);
            }

            @Override
            public void onNext(List<ChatMessage> data) {

                // The first visible item and its top offset are taken before appending so that
                // item can be put back in place afterwards; this happens only when
                // countPendingItems returned more than 0.
                if (data != null && data.size() > 0) {
                    int first = chatView.getFirstVisibleItemPosition();
                    int top = chatView.firstMessageItemFromTop();
                    Object firstItem = messageItems.get(first);
                    int rh = countPendingItems();
                    appendMessages(data);

                    chatView.notifyDataChanged();
                    if (rh > 0) {
                        if (first < messageItems.size()) {
                            int index = messageItems.indexOf(firstItem);
                            chatView.positioningForAfterLoadOnePage(index, top);
                        } else {
                            Log.w(logTag, "illegal index:" + first);
                        }
                    }

                    // Newer pages update the pull range whether they came from the database or the
                    // server.
                    updatePullRange(data.get(0).getmSeqNO(), data.get(data.size() - 1).getmSeqNO());
                } else {
                    Log.w(logTag, "no more message in db for loading newer");
                }
                // The jump runs after the page is in place, even if nothing was loaded.
                if (jumpTo != null) {
                    jumpToMessage(jumpTo, false);
                }

            }
        };
        // subscribeOn puts the read and pull on io whatever its position in the chain; results are
        // delivered on the main thread.
        Observable.<List<ChatMessage>>create(e -> pullNewerPageFromDb(target, e))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(newerPageObserver);

    }

    /**
     * Same guards and loader replacement as loadOneNewerPage; pullFromServer decides whether an
     * empty database page falls back to the server.
     */
    @Override
    public void loadOneOlderPage(ChatMessage target, ChatMessage jumpTo, boolean pullFromServer) {
        if (!AKeyManager.isSecurity() && !isAKeyAssistantChat()) {
            Log.w(logTag, "not sec mode forbidden load msg-load-old");
            return;
        }

        if (topic != null) {
            return;
        }

        cancelPageLoader();
        olderPageObserver = new BaseObserver<Object[]>() {
            @Override
            public void dispose() {
                super.dispose();
                resetLoadingState();
            }

            @Override
            public void onComplete() {
                Log.i(logTag, "load older page message complete");
                resetLoadingState();
            }

            @Override
            public void onError(Throwable throwable) {
                resetLoadingState();
                Log.w(logTag, "load older page message error");
                AkeyChatUtils.logException(throwable);
            }

            @Override
            public void onNext(Object[] data) {
                List<ChatMessage> pulledMsg = (List<ChatMessage>) data[0];
                if (pulledMsg != null && pulledMsg.size() > 0) {

                    int scrollIndex = chatView.getFirstVisibleItemPosition(); // 当前可见项position
                    int scrollOffset = chatView.firstMessageItemFromTop();
                    // Prepending shifts the visible row down by the count added, so the index
                    // moves with it and is capped at the list size, e.g. first visible 3 with 20
                    // prepended gives 23.
                    int pulledCount = prependMessages(pulledMsg);
                    if (pulledCount > 0) {
                        scrollIndex += pulledCount;
                        scrollIndex = Math.min(messageItems.size(), scrollIndex);
                        chatView.positioningForAfterLoadOnePage(scrollIndex, scrollOffset);
                    }

                    boolean fromServer = (boolean) data[1];
                    if (fromServer) { // only pages pulled from the server update the pull range
                        updatePullRange(pulledMsg.get(0).getmSeqNO(), pulledMsg.get(pulledMsg.size() - 1).getmSeqNO());
                    }

                } else {
                    Log.w(logTag, "no more message in db for loading older");
                }

                if (jumpTo != null) {
                    jumpToMessage(jumpTo, false);
                }
            }
        };
        Observable.<Object[]>create(e -> pullOlderPageFromDb(target, pullFromServer, e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(olderPageObserver);
    }

    /**
     * Marks loading, shows the refresh indicator and freezes the list layout before pulling older
     * messages from maxSeqNo on io.
     */
    @Override
    public void loadOneOlderPageFromServer(long maxSeqNo) {
        if (!AKeyManager.isSecurity() && !isAKeyAssistantChat()) {
            Log.w(logTag, "not sec mode forbidden load msg-load-old");
            return;
        }

        if (topic != null) {
            return;
        }

        cancelPageLoader();
        olderPageObserver = new BaseObserver<Object[]>() {
            @Override
            public void dispose() {
                super.dispose();
                resetLoadingState();
            }

            @Override
            public void onComplete() {
                Log.i(logTag, "load older page message complete");
                resetLoadingState();
            }

            @Override
            public void onError(Throwable throwable) {
                Log.w(logTag, "load older page message error");
                resetLoadingState();
                AkeyChatUtils.logException(throwable);
            }

            @Override
            public void onNext(Object[] data) {
                List<ChatMessage> pulledMsg = (List<ChatMessage>) data[0];
                if (pulledMsg != null && pulledMsg.size() > 0) {

                    int scrollOffset = chatView.firstMessageItemFromTop();
                    int firstVisibleItemPosition = chatView.getFirstVisibleItemPosition();
                    ChatMessageItem item = null;
                    // An anchor item is taken only when the first visible position is above 0 and
                    // inside the list.
                    if(firstVisibleItemPosition > 0 && messageItems != null && firstVisibleItemPosition < messageItems.size()){
                        item = messageItems.get(firstVisibleItemPosition);
                    }

                    // Uses the index that insertOlderMessages returns as the scroll target.
                    int scrollIndex = insertOlderMessages(pulledMsg);
                    if(item != null){
                        int i = messageItems.indexOf(item);
                        Log.i(logTag,"firstVisibleItemPosition is "+ firstVisibleItemPosition + ",scrollIndex is "+ scrollIndex + ", i is " + i);
                        // An index above the anchor's new place is moved to one item above it,
                        // e.g. index 3 with the anchor now at 25 gives 24.
                        if(scrollIndex < i){
                            // keep one item above the previously first visible item
                            scrollIndex = i - 1;
                        }
                    }
                    chatView.positioningForAfterLoadOnePage(scrollIndex, scrollOffset);

                    updatePullRange(pulledMsg.get(0).getmSeqNO(), pulledMsg.get(pulledMsg.size() - 1).getmSeqNO());
                } else {
                    // Only an emitted empty list reaches here; a null server result emits nothing,
                    // so this is not called for it.
                    markNoMoreHistory();
                    Log.w(logTag, "no more message in db for loading older");
                }
            }
        };
        setIsLoading(true);

        chatView.getPullRefreshLayout().setRefreshing(true);//置为正在加载状态
        chatView.getRecyclerView().setLayoutFrozen(true);
        Observable.<Object[]>create(e -> pullOlderMessagesFromServer(maxSeqNo, e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(olderPageObserver);

    }

    /**
     * Encryption is shown in security mode or in the assistant chat.
     */
    @Override
    public boolean needShowEncryption() {
        return AKeyManager.isSecurity() || AkeyChatUtils.isAKeyAssistant(chatWith);
    }


    /**
     * Reads up to 20 messages after pinTime with a positive count; null or empty results are
     * logged and returned as they are.
     */
    @Override
    public List<ChatMessage> readNewerPageMessageFromDB(String who, String pinTime) {
        List<ChatMessage> messages = MessageManager.getInstance().querySingleMessageList(who, pinTime, 20, chatType);
        if (messages == null || messages.size() == 0) {
            Log.w(logTag, "has no more message-in-read-new,timestamp:" + pinTime);
        }
        return messages;
    }

    /**
     * 获取更老的消息: 基于普通的消息
     */
    @Override
    public List<ChatMessage> readOlderPageMessageFromDB(String who, String time) {
        List<ChatMessage> messages = new ArrayList<>();
        getNormalSeqMsgsFromDB(time, messages);

        return messages;
    }

    /**
     * Without security mode, and outside the assistant chat, it shows the security hint and loads
     * nothing. Otherwise it clears notices and empties the pool before the new query fills it.
     */
    @Override
    public void loadMessageFromDatabase(boolean showSkeleton, boolean isLoadChat) {
        if (!AKeyManager.isSecurity() && !isAKeyAssistantChat()) {
            Log.w(logTag, "not sec mode forbidden load msg");
            showSecurityHint();
            return;
        }
        //clear 通知
        AKApplication.clearAllNotices();

        // 清除消息
        messagePool.clear();

        // A topic queries that topic's list; otherwise the single-chat query is called with 0 and
        // 100.
        Observable<List<ChatMessage>> source = topic == null
                ? MessageManager.getInstance().querySingleMessageListWithRx(chatWith, 0, 100, chatType) : MessageManager.getInstance().queryTopicListWithRx(chatWith, topic.topic);

        // Inflation touches the view, so it runs on main; red packet status, decoration, status
        // checks and the newer pull run on io; positioning and transform run on main; the wait
        // runs on io and the jump on main.
        source.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(x -> inflateMessageList(x))
                .observeOn(Schedulers.io())
                .map(x -> handleRedPacketStatus(x))
                .observeOn(Schedulers.io())
                .map(this::decorateMessages)
                .map(x -> checkStatusAfterLoad(x))
                .flatMap(x -> fetchNewerMessagesObservable(x))
                .observeOn(AndroidSchedulers.mainThread())
                .map(x -> finishMessagePull(isLoadChat, x))
                .map(x -> transformPulledMessages(x))
                .observeOn(Schedulers.io())
                .flatMap(x -> waitBeforeJump(x))
                .observeOn(AndroidSchedulers.mainThread())// 跳转到指定的位置
                .subscribe(new BaseObserver<String>() {
                    @Override
                    public void onComplete() {
                        Log.i(logTag, "load-msg-complete");
                        setIsLoading(false);
                        // Fewer than 20 pooled messages after the load marks that no older history
                        // remains.
                        if (messagePool.size() < 20) {
                            markNoMoreHistory();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        setIsLoading(false);
                        e.printStackTrace();
                    }

                    // Jumps to the target handed on by waitBeforeJump and clears the loading flag.
                    @Override
                    public void onNext(String target) {
                        Log.i(logTag, "check thread-jump-to-msg:" + Thread.currentThread().getName() + ",r:" + target);
                        jumpToMessage(target);
                        setIsLoading(false);
                    }
                });
    }


}
