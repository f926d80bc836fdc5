/*
 * Carries the state of one chat session: the peer, unread count, last and pinned message text,
 * sequence-number bounds and read flag, exposed through plain accessors. Only a few accessors add
 * logic. The read status also consults the account and user managers, the last sequence number
 * passes through a protobuf helper on the way in, and toString encodes its text as Base64.
 */
package ak.im.module;

import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.ProtobufUtils;

import codec.Base64Codec;

import sync.UnSyncSeq;

/**
 * 封装实体类
 *
 */

public class AKSessionBean {
    private String with;
    private int unread;
    private long premierTime;
    private String lastMessage = "";
    private String lastTopMessage = "";//最后一条置顶的消息
    private String sessionId = "";
    private String chatType = "";
    private long firstMessageSeqNo;
    private long lastMessageSeqNo;
    private long localLastMessageSeq;
    /**
     * Both fetched bounds start at -1 until a setter runs, while the other sequence numbers start
     * at 0.
     */
    private long fetchedFirstSeqNo = -1;
    private long fetchedLastSeqNo = -1;
    /**
     * Created with the bean and handed out by reference from getUnSyncToLocalSeq; it has no
     * setter, so callers change it in place.
     */
    private UnSyncSeq mUnSyncToLocalSeq = new UnSyncSeq();

    private boolean readStatus = false;//默认是未读状态
    FeedbackSession feedbackSession = null;

    public String getChatType() {
        return chatType;
    }

    public FeedbackSession getFeedbackSession() {
        return feedbackSession;
    }

    public long getFetchedFirstSeqNo() {
        return fetchedFirstSeqNo;
    }

    public long getFetchedLastSeqNo() {
        return fetchedLastSeqNo;
    }

    public long getFirstMessageSeqNo() {
        return firstMessageSeqNo;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public long getLastMessageSeqNo() {
        return lastMessageSeqNo;
    }

    public String getLastTopMessage() {
        // Turns a null passed to setLastTopMessage back into an empty string; the other String
        // getters return null as stored.
        return lastTopMessage == null ? "" : lastTopMessage;
    }

    public long getLocalLastMessageSeq() {
        return localLastMessageSeq;
    }

    /**
     * The primitive is boxed here, and setPremierTime unboxes, so passing null to that setter
     * throws NullPointerException.
     */
    public Long getPremierTime() {
        return premierTime;
    }

    public String getSessionId() {
        return sessionId;
    }

    public UnSyncSeq getUnSyncToLocalSeq() {
        return mUnSyncToLocalSeq;
    }

    public int getUnread() {
        return unread;
    }

    public String getWith() {
        return with;
    }

    /**
     * True only when the session's own flag or the account-wide only-read setting is on and the
     * peer is neither the current user nor the assistant. For example, readStatus true with with
     * naming the current user still returns false.
     */
    public boolean isReadStatus() {
        return (readStatus || AccountManager.getInstance().isOnlyReadSession())
                && !UserManager.getInstance().isMeOrAssistant(with);
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public void setFeedbackSession(FeedbackSession feedbackSession) {
        this.feedbackSession = feedbackSession;
    }

    public void setFetchedFirstSeqNo(long fetchedFirstSeqNo) {
        this.fetchedFirstSeqNo = fetchedFirstSeqNo;
    }

    /**
     * The only synchronized accessor, so it locks the bean while none of the getters do.
     */
    public synchronized void setFetchedLastSeqNo(long fetchedLastSeqNo) {
        this.fetchedLastSeqNo = fetchedLastSeqNo;
    }

    public void setFirstMessageSeqNo(long firstMessageSeqNo) {
        this.firstMessageSeqNo = firstMessageSeqNo;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public void setLastMessageSeqNo(long seqNo) {
        // Stores the result of cut32Protobuf rather than the raw argument, so getLastMessageSeqNo
        // may differ from the value passed in.
        this.lastMessageSeqNo = ProtobufUtils.cut32Protobuf(seqNo);
    }

    public void setLastTopMessage(String lastTopMessage) {
        this.lastTopMessage = lastTopMessage;
    }

    public void setLocalLastMessageSeq(long localLastMessageSeq) {
        this.localLastMessageSeq = localLastMessageSeq;
    }

    public void setPremierTime(Long time) {
        this.premierTime = time;
    }

    public void setReadStatus(boolean readStatus) {
        this.readStatus = readStatus;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setUnread(int unread) {
        this.unread = unread;
    }

    public void setWith(String with) {
        this.with = with;
    }

    @Override
    public String toString() {
        // Returns the Base64 encoding of the field dump's bytes in the platform default charset,
        // so logged output must be decoded before it can be read.
        return Base64Codec.encodeBytes(("AKSessionBean{" +
                "with='" + with + '\'' +
                ", unread=" + unread +
                ", premierTime=" + premierTime +
                ", lastMessage='" + lastMessage + '\'' +
                ", lastTopMessage='" + lastTopMessage + '\'' +
                ", sessionId='" + sessionId + '\'' +
                ", chatType='" + chatType + '\'' +
                ", firstMessageSeqNo=" + firstMessageSeqNo +
                ", lastMessageSeqNo=" + lastMessageSeqNo +
                ", localLastMessageSeq=" + localLastMessageSeq +
                ", fetchedFirstSeqNo=" + fetchedFirstSeqNo +
                ", fetchedLastSeqNo=" + fetchedLastSeqNo +
                ", mUnSyncToLocalSeq=" + mUnSyncToLocalSeq +
                ", readStatus=" + readStatus +
                '}').getBytes());
    }
}
