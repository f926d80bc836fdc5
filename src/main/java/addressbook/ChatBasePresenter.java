package addressbook;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import ak.im.R;
import ak.im.module.AKSessionBean;
import ak.im.module.AKTopic;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.ChatMessagePool;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.task.AudioDownloader;
import ak.im.ui.activity.ActivityBaseApi;
import ak.im.utils.EventBusHelper;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import chatrecord.ChatRecordContext;
import event.MessageRefreshEvent;
import observer.BaseObserver;

/**
 * The message list of a chat screen: a pool of the loaded messages (by unique id), the items the
 * list shows, paging and the fetched seq range of the session. The single and group presenters
 * name several members in two ways; each pair is declared here and refers to the same thing.
 */
public abstract class ChatBasePresenter {
    private static final String TAG = "ChatBasePresenter";
    /** The value of the item that separates older messages from newly pulled ones. */
    public static final String HISTORY_HINT = "history_message_hint";

    protected AKSessionBean session;
    protected final ChatMessagePool messagePool = new ChatMessagePool();
    protected final String chatWith;
    protected final String chatType;
    protected List<ChatMessageItem> messageItems = new ArrayList<>();
    protected final ActivityBaseApi activity;
    protected final ActivityBaseApi activityApi;
    protected final ChatRecordContext messageView;
    protected final ChatRecordContext chatView;
    /** Set while the screen shows one topic only. */
    protected AKTopic topicInfo;
    protected AKTopic topic;
    /** Set when the screen was opened to forward messages once they are loaded. */
    protected boolean needTransformMessage;
    protected boolean needTransmit;
    /** A message to jump to once the list is loaded. */
    protected String pendingTopic;
    protected String pendingJumpTarget;
    protected BaseObserver<List<ChatMessage>> newerPageObserver;
    protected BaseObserver<Object[]> olderPageObserver;
    protected Thread mainThread;
    protected Handler mainHandler;
    /** A file the screen was opened to send (set by the chat screen). */
    public String pendingPath;

    private volatile boolean loading;
    private boolean noMoreHistory;

    protected ChatBasePresenter(ChatRecordContext view, ActivityBaseApi activity, String chatWith, String chatType) {
        this.messageView = view;
        this.chatView = view;
        this.activity = activity;
        this.activityApi = activity;
        this.chatWith = chatWith;
        this.chatType = chatType;
    }

    // ---- set-up and state ----

    protected void initState() {
        mainThread = Looper.getMainLooper().getThread();
        mainHandler = new Handler(Looper.getMainLooper());
        loading = false;
        noMoreHistory = false;
    }

    protected void initPresenter() {
        initState();
    }

    public void setIsLoading(boolean isLoading) {
        loading = isLoading;
    }

    public boolean isLoading() {
        return loading;
    }

    protected void finishLoading() {
        setIsLoading(false);
        chatView.getPullRefreshLayout().setRefreshing(false);
        chatView.getRecyclerView().setLayoutFrozen(false);
    }

    protected void resetLoadingState() {
        finishLoading();
    }

    protected void onNoMoreMessages() {
        noMoreHistory = true;
        chatView.getPullRefreshLayout().setRefreshing(false);
        Log.i(TAG, "no older messages for " + chatWith);
    }

    protected void markNoMoreHistory() {
        onNoMoreMessages();
    }

    /** Outside security mode the messages are not shown: the list empties and the user is told. */
    protected void showNotSecurityHint() {
        messagePool.clear();
        messageItems.clear();
        chatView.inflateAdapter(messageItems);
        activity.showToast(R.string.no_sec_mode_forbidden_send_msg);
    }

    protected void showSecurityHint() {
        showNotSecurityHint();
    }

    public AKSessionBean getSessionInfo() {
        return session;
    }

    /** Whether the server may be asked for messages while this chat has no session yet. */
    public boolean sessionInfoIsNullAllowPullMsg() {
        return false;
    }

    protected boolean isGroupChat() {
        return "group".equals(chatType);
    }

    /** Whether gaps in the loaded seq numbers are expected (filtered views). */
    protected boolean ignoreLostMsgSeqRange() {
        return false;
    }

    public void destroy() {
        cancelPageLoader();
        messagePool.clear();
    }

    protected void cancelPageLoader() {
        if (newerPageObserver != null && !newerPageObserver.isDisposed()) {
            newerPageObserver.dispose();
        }
        if (olderPageObserver != null && !olderPageObserver.isDisposed()) {
            olderPageObserver.dispose();
        }
    }

    // ---- items ----

    protected ChatMessageItem createMessageItem(ChatMessage message) {
        return new ChatMessageItem(message);
    }

    protected ChatMessageItem createHistoryMessageHint() {
        return new ChatMessageItem(HISTORY_HINT);
    }

    /**
     * Adds the new (not yet listed, displayable) messages in their place by seq (a pulled one older than
     * the listed ones stands at its time); returns how many went after the listed ones.
     */
    protected int appendMessageItems(List list) {
        int added = 0;
        for (Object o : list) {
            if (o instanceof ChatMessage && accept((ChatMessage) o)) {
                int at = seqPosition((ChatMessage) o);
                messageItems.add(at, createMessageItem((ChatMessage) o));
                if (at == messageItems.size() - 1) added++;
            }
        }
        return added;
    }

    protected int appendMessages(List list) {
        return appendMessageItems(list);
    }

    /** Adds the new messages (in their order) before the first item; returns how many. */
    protected int prependMessageItems(List list) {
        List<ChatMessageItem> front = new ArrayList<>();
        for (Object o : list) {
            if (o instanceof ChatMessage && accept((ChatMessage) o)) {
                front.add(createMessageItem((ChatMessage) o));
            }
        }
        messageItems.addAll(0, front);
        chatView.notifyDataChanged();
        return front.size();
    }

    protected int prependMessages(List list) {
        return prependMessageItems(list);
    }

    /**
     * Puts each older message in its place by seq number; returns the position of the newest one
     * inserted (where the list should stay), 0 when none was.
     */
    protected int insertOlderMessagesAndGetIndex(List list) {
        int last = 0;
        for (Object o : list) {
            if (!(o instanceof ChatMessage) || !accept((ChatMessage) o)) {
                continue;
            }
            ChatMessage m = (ChatMessage) o;
            int at = 0;
            while (at < messageItems.size()) {
                Object v = messageItems.get(at).getValue();
                if (v instanceof ChatMessage && ((ChatMessage) v).getmSeqNO() > m.getmSeqNO()) {
                    break;
                }
                at++;
            }
            messageItems.add(at, createMessageItem(m));
            last = at;
        }
        chatView.notifyDataChanged();
        return last;
    }

    protected int insertOlderMessages(List list) {
        return insertOlderMessagesAndGetIndex(list);
    }

    /** Puts newly loaded messages in seq (then time) order; returns the same list. */
    @SuppressWarnings("unchecked")
    protected List handleLoadedMessages(List list) {
        if (list != null && list.size() > 1) {
            Collections.sort((List<ChatMessage>) list, Comparator.comparing((ChatMessage m) -> !m.isSeqNOValid())
                    .thenComparingLong(ChatMessage::getmSeqNO)
                    .thenComparing(m -> m.getTimestamp() == null ? "" : m.getTimestamp()));
        }
        return list;
    }

    protected List decorateMessages(List list) {
        return handleLoadedMessages(list);
    }

    /**
     * After a load: received messages not read yet are marked read (locally and to the server), and
     * the statuses of the loaded seq range are refreshed from the server.
     */
    protected void handleMessageStatusAfterLoadDB(List list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        ArrayList<String> unread = new ArrayList<>();
        String sessionId = session == null ? null : session.getSessionId();
        long min = Long.MAX_VALUE;
        long max = Long.MIN_VALUE;
        for (Object o : list) {
            if (!(o instanceof ChatMessage)) {
                continue;
            }
            ChatMessage m = (ChatMessage) o;
            if (sessionId != null && "recv_message".equals(m.getDir()) && "unread".equals(m.getReadStatus())) {
                m.setReadStatus("read");
                MessageManager.getInstance().updateReadStatusByUniqueId(m.getUniqueId(), "read");
                unread.add(m.getUniqueId());
            }
            if (m.isSeqNOValid()) {
                min = Math.min(min, m.getmSeqNO());
                max = Math.max(max, m.getmSeqNO());
            }
        }
        if (sessionId == null) {
            return;
        }
        if (!unread.isEmpty()) {
            MessageManager.setReadToServer(unread, sessionId, chatType);
        }
        if (min <= max && !ignoreLostMsgSeqRange()) {
            List<ChatMessage> pulled = MessageManager.pullChatMessageStatus(sessionId, min, max, "feedback".equals(chatType));
            // the shown sent rows take the states the pull brought (delivered, read, burnt)
            for (ChatMessage p : pulled == null ? new ArrayList<ChatMessage>() : pulled) {
                ChatMessage shown = messagePool.getOneMessage(p.getUniqueId());
                if (shown != null && "send_message".equals(shown.getDir()) && p.getReadStatus() != null
                        && !p.getReadStatus().equals(shown.getReadStatus())) {
                    shown.setReadStatus(p.getReadStatus());
                    EventBusHelper.sendEvent(new MessageRefreshEvent(shown, false, false));
                }
            }
        }
    }

    /** Widens the session's fetched seq range to include first..last and stores it. */
    protected void recordSeqRange(long first, long last) {
        if (session == null || first < 1 || last < 1) {
            return;
        }
        long low = Math.min(first, last);
        long high = Math.max(first, last);
        long fetchedFirst = session.getFetchedFirstSeqNo();
        long fetchedLast = session.getFetchedLastSeqNo();
        long newFirst = fetchedFirst > 0 ? Math.min(fetchedFirst, low) : low;
        long newLast = Math.max(fetchedLast, high);
        session.setFetchedFirstSeqNo(newFirst);
        session.setFetchedLastSeqNo(newLast);
        SessionManager.getInstance().updateSessionFetchedInfoAsync(newFirst, newLast, chatWith);
    }

    protected void updatePullRange(long first, long last) {
        recordSeqRange(first, last);
    }

    protected int getItemCountBeforeLoad() {
        return messageItems.size();
    }

    protected int countPendingItems() {
        return getItemCountBeforeLoad();
    }

    /** Steadies the list before older messages go in above it. */
    protected void beforeLoadOlder() {
        chatView.getRecyclerView().stopScroll();
    }

    // ---- messages ----

    /** The message belongs to this chat. */
    protected boolean shouldHandleMessage(ChatMessage message) {
        return message != null && chatWith != null && chatWith.equals(message.getWith());
    }

    /** Hidden and deleted messages are not shown. */
    public boolean isDoNotDisplayMessage(ChatMessage message) {
        return message == null || "hide".equals(message.getStatus()) || "delete".equals(message.getStatus());
    }

    public int getMessagePosition(ChatMessage message) {
        if (message == null || message.getUniqueId() == null) {
            return -1;
        }
        for (int i = 0; i < messageItems.size(); i++) {
            Object v = messageItems.get(i).getValue();
            if (v instanceof ChatMessage && message.getUniqueId().equals(((ChatMessage) v).getUniqueId())) {
                return i;
            }
        }
        return -1;
    }

    public ChatMessage getOneMessageByUid(String uniqueId) {
        return messagePool.getOneMessage(uniqueId);
    }

    public void addMessageIntoMessagePool(ChatMessage message) {
        addOneMessageIntoChatView(message);
    }

    /** Shows one message (replacing its old version, or in its place by seq). */
    protected void addOneMessageIntoChatView(ChatMessage message) {
        if (message == null || isDoNotDisplayMessage(message)) {
            return;
        }
        messagePool.addOneMessage(message);
        int position = getMessagePosition(message);
        if (position >= 0) {
            messageItems.set(position, createMessageItem(message));
            chatView.notifyItemChanged(position);
            return;
        }
        int at = seqPosition(message);
        messageItems.add(at, createMessageItem(message));
        chatView.notifyItemAdded(at);
    }

    /** Where a message goes: after the listed ones, or before those with a larger seq at the list's end. */
    private int seqPosition(ChatMessage message) {
        int at = messageItems.size();
        if (message.isSeqNOValid()) {
            while (at > 0) {
                Object v = messageItems.get(at - 1).getValue();
                if (!(v instanceof ChatMessage) || !((ChatMessage) v).isSeqNOValid()
                        || ((ChatMessage) v).getmSeqNO() < message.getmSeqNO()) {
                    break;
                }
                at--;
            }
        }
        return at;
    }

    public void removeMessage(ChatMessage message) {
        if (message == null) {
            return;
        }
        messagePool.keySet().remove(message.getUniqueId());
        int position = getMessagePosition(message);
        if (position >= 0) {
            messageItems.remove(position);
        }
        chatView.notifyDataChanged();
    }

    /** Drops every message sent by src (a JID). */
    protected void removeMessageBySrc(String src) {
        if (TextUtils.isEmpty(src)) {
            return;
        }
        Iterator<String> keys = messagePool.keySet().iterator();
        while (keys.hasNext()) {
            ChatMessage m = messagePool.getOneMessage(keys.next());
            if (m != null && m.getFrom() != null && m.getFrom().startsWith(src)) {
                keys.remove();
            }
        }
    }

    /** Rebuilds the list from the pool (in seq order, without hidden messages). */
    protected void displayAllMessageInPool() {
        List<ChatMessage> all = new ArrayList<>();
        for (String uid : messagePool.keySet()) {
            ChatMessage m = messagePool.getOneMessage(uid);
            if (m != null && !isDoNotDisplayMessage(m)) {
                all.add(m);
            }
        }
        handleLoadedMessages(all);
        messageItems.clear();
        for (ChatMessage m : all) {
            messageItems.add(createMessageItem(m));
        }
        chatView.notifyDataChanged();
    }

    /** A voice message has been played: it is read now (locally and to the server). */
    public void refreshMessageReadStatus(ChatMessage message) {
        if (message == null || "read".equals(message.getReadStatus())) {
            return;
        }
        message.setReadStatus("read");
        MessageManager.getInstance().updateReadStatusByUniqueId(message.getUniqueId(), "read");
        if (session != null) {
            ArrayList<String> ids = new ArrayList<>();
            ids.add(message.getUniqueId());
            MessageManager.setReadToServer(ids, session.getSessionId(), chatType);
        }
        int position = getMessagePosition(message);
        if (position >= 0) {
            chatView.notifyItemChanged(position);
        }
    }

    /**
     * Whether the message's file is here to work with; when it is not, download starts (if asked)
     * and the user is told to wait.
     */
    public boolean beforeOpCheckMessageAttach(ChatMessage message, boolean download) {
        Attachment attachment = message == null ? null : message.getAttachment();
        if (attachment == null) {
            return false;
        }
        if (FileUtil.isFileExist(attachment.getSrcUri())) {
            return true;
        }
        if (download) {
            AudioDownloader.downloadAudio(message);
            activity.showToast(R.string.please_wait);
        }
        return false;
    }

    // ---- positioning ----

    public void jumpToMessage(String uniqueId) {
        ChatMessage message = messagePool.getOneMessage(uniqueId);
        if (message != null) {
            jumpToMessage(message, false);
        }
    }

    public void jumpToMessage(ChatMessage message, boolean highlight) {
        int position = getMessagePosition(message);
        if (position >= 0) {
            chatView.positioningMessageListView(position, highlight, 0);
        }
    }

    public void jumpToMessageListBottom() {
        if (!messageItems.isEmpty()) {
            chatView.positioningMessageListView(messageItems.size() - 1, false, 0);
        }
    }

    /** Scrolls to the newest message. */
    protected void pushUpChatRecord() {
        jumpToMessageListBottom();
    }

    private boolean accept(ChatMessage message) {
        if (isDoNotDisplayMessage(message) || getMessagePosition(message) >= 0) {
            return false;
        }
        messagePool.addOneMessage(message);
        return true;
    }

    // ---- per chat kind ----

    public abstract boolean checkMessageCanBeDestroyed(ChatMessage message);

    public abstract String getDisplayNameIgnoreRemark(String name);

    public abstract void handleRefreshEvent(MessageRefreshEvent event);

    public abstract void handleSessionRemoteDestroy(Object event);

    public abstract void handleSyncAllFinishEvent();

    public abstract void loadMessageFromDatabase(boolean showSkeleton);

    public abstract void loadMessageFromDatabase(boolean showSkeleton, boolean isLoadChat);

    public abstract void loadOneNewerPage(ChatMessage target, ChatMessage jumpTo);

    public abstract void loadOneOlderPage(ChatMessage target, ChatMessage jumpTo, boolean pullFromServer);

    public abstract void loadOneOlderPageFromServer(long seq);

    public abstract boolean needShowEncryption();

    public abstract List<ChatMessage> readNewerPageMessageFromDB(String who, String time);

    public abstract List<ChatMessage> readOlderPageMessageFromDB(String who, String time);
}
