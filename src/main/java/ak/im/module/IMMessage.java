/*
 * Base holder for the fields every chat message carries, all stored as strings, including the
 * timestamp. The fields are protected so subclasses such as ChatMessage can set them directly.
 * Both this class and the nested ArticleMsgInfo implement Serializable.
 */
package ak.im.module;

import java.io.Serializable;

/**
 * 一条即时消息的公共字段（取值见 ChatMessage）
 */
public class IMMessage implements Serializable {
    /**
     * ChatMessagePool keys messages by this value and drops any message where it is null.
     */
    protected String uniqueId;
    protected String chatType;
    protected String type;
    protected String content;
    protected String destroy;
    protected String from;
    protected String with;
    protected String status;
    protected String readStatus;
    /**
     * Readers must parse this text themselves; ChatMessagePool treats null or non-numeric text as
     * 0.
     */
    protected String timestamp;     // 毫秒，文本
    protected String bot_type;

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getChatType() {
        return chatType;
    }

    public void setChatType(String chatType) {
        this.chatType = chatType;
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

    public String getDestroy() {
        return destroy;
    }

    public void setDestroy(String destroy) {
        this.destroy = destroy;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(String readStatus) {
        this.readStatus = readStatus;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getBot_type() {
        return bot_type;
    }

    public void setBot_type(String bot_type) {
        this.bot_type = bot_type;
    }

    /**
     * 图文消息中的一篇文章
     */
    public static class ArticleMsgInfo implements Serializable {
        /**
         * Public fields with no validation; allowForward defaults to false when it is not set.
         */
        public String articleId;
        public String channelName;
        public String articleTitle;
        public String articleAbstract;
        public String articleImgKey;
        public boolean allowForward;

        @Override
        public String toString() {
            // toString prints only the id, channel and title, leaving out the abstract, the image
            // key and allowForward.
            return "ArticleMsgInfo{articleId='" + articleId + "', channelName='" + channelName + "', articleTitle='" + articleTitle + "'}";
        }
    }
}
