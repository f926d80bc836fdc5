/*
 * Holds one recent-conversation row, mostly as plain strings with getters and setters. The only
 * derived value is the unread count. It is not stored in the bean but is looked up in
 * SessionManager by the with field each time it is requested. toString prints a short identifying
 * subset of the fields for logs.
 */
package ak.im.module;

import ak.im.sdk.manager.SessionManager;

/**
 * 最近会话列表的一行：会话的最后一条消息（im_msg_his 的一行）
 */
public class ChatHisBean {
    private String id;
    private String from;
    /**
     * Conversation key; getUnreadCount uses it to find the session.
     */
    private String with;
    private String timestamp;
    private String chatType;
    private String dir;
    private String destroy;
    private String type;
    private String content;
    private String mAtmsg;              // at_msg 列：被@的用户名 JSON 数组
    private String mAttention;          // attention_msg 列
    private String mReplyInfo;          // replyInfo 列
    private String mAtOrAttenMsgSrc;    // @我/公告/回复我的消息的发送者用户名

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getWith() {
        return with;
    }

    public void setWith(String with) {
        this.with = with;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getDestroy() {
        return destroy;
    }

    public void setDestroy(String destroy) {
        this.destroy = destroy;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getmAtmsg() {
        return mAtmsg;
    }

    public void setmAtmsg(String mAtmsg) {
        this.mAtmsg = mAtmsg;
    }

    public String getmAttention() {
        return mAttention;
    }

    public void setmAttention(String mAttention) {
        this.mAttention = mAttention;
    }

    public String getmReplyInfo() {
        return mReplyInfo;
    }

    public void setmReplyInfo(String mReplyInfo) {
        this.mReplyInfo = mReplyInfo;
    }

    public String getmAtOrAttenMsgSrc() {
        return mAtOrAttenMsgSrc;
    }

    public void setmAtOrAttenMsgSrc(String mAtOrAttenMsgSrc) {
        this.mAtOrAttenMsgSrc = mAtOrAttenMsgSrc;
    }

    /**
     * 未读条数取自会话管理中这个会话的记录，没有记录时为 0
     */
    public int getUnreadCount() {
        // A null with returns 0 without calling SessionManager. Otherwise the session's current
        // unread value is read on every call, so the count follows the session and not the moment
        // the bean was filled.
        AKSessionBean session = with == null ? null : SessionManager.getInstance().getAKSession(with);
        return session == null ? 0 : session.getUnread();
    }

    @Override
    public String toString() {
        // Only id, with, chatType, type and timestamp are printed; content and the mention,
        // attention and reply columns stay out of log output.
        return "ChatHisBean{id='" + id + "', with='" + with + "', chatType='" + chatType + "', type='" + type
                + "', timestamp='" + timestamp + "'}";
    }
}
