/*
 * Holds one support session. Only the auto-reply flag can change after construction, because it is
 * the only field with a setter.
 */
package ak.im.module;

/**
 * 客服（反馈）会话：会话id、是否开启AI自动回复、提问用户的资料和最后活动时间(ms)
 */
public class FeedbackSession {
    private String sessionId;
    /**
     * The field and its accessors keep the snake_case name, while the constructor and setter
     * parameters use isAutoReply.
     */
    private boolean is_auto_reply;
    private String akeyId;
    private String nickName;
    private String phone;
    private long timestamp;

    public FeedbackSession(String sessionId, boolean isAutoReply, String akeyId, String nickName, String phone, long timestamp) {
        this.sessionId = sessionId;
        this.is_auto_reply = isAutoReply;
        this.akeyId = akeyId;
        this.nickName = nickName;
        this.phone = phone;
        this.timestamp = timestamp;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean isIs_auto_reply() {
        return is_auto_reply;
    }

    public void setIs_auto_reply(boolean isAutoReply) {
        this.is_auto_reply = isAutoReply;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getPhone() {
        return phone;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // toString leaves out phone, so logging a session does not print the user's phone number.
        return "FeedbackSession{sessionId='" + sessionId + "', is_auto_reply=" + is_auto_reply + ", akeyId='" + akeyId
                + "', nickName='" + nickName + "', timestamp=" + timestamp + '}';
    }
}
