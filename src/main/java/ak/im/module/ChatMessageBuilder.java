/*
 * Collects, through chained setters, every input needed to create one outgoing chat message, so
 * each caller fills only the fields that matter for its message kind. Each setter stores its
 * argument unchanged and returns the same builder, so one call chain keeps filling one object. No
 * setter validates, trims or copies its value. Getters return exactly what was last set, or null,
 * 0 or false when nothing was set, so a consumer has to treat those defaults as absent. Reusing
 * one instance for a second message carries over every field set for the first.
 */
package ak.im.module;

/**
 * 生成待发送消息的参数（接收方、会话类型、阅后即焚、文件路径、名片/网页分享内容等），
 * 由 MessageManager.generateOneXxxMessage(builder) 使用
 */
public class ChatMessageBuilder {
    /**
     * Target of the message, kept exactly as the caller passes it; nothing here checks or
     * normalizes the form of the name.
     */
    private String with;
    private String chatType;
    private String destroy;
    private String destroyType;
    private String attention;
    /**
     * Text body of the message; it is independent of messageContentType, so the two can be set in
     * either order before the builder is read.
     */
    private String content;
    private String messageContentType;
    /**
     * Only a path string: nothing here checks that the file exists or can be read, and a null
     * value simply stays null.
     */
    private String srcFilePath;
    private String thumbnailPath;
    /**
     * Both lengths are plain ints with 0 as the unset default, so a consumer cannot tell an
     * explicit 0 from a value that was never set.
     */
    private int audioLen;
    private int noshotLength;
    /**
     * These four flags default to false, so a caller that skips a setter gets the false case
     * without any warning.
     */
    private boolean imageFile;
    private boolean emoticon;
    private boolean directory;
    private boolean doNotZip;
    /**
     * transform and replyedMessage hold references to existing ChatMessage objects, so later
     * changes to those messages are seen through this builder.
     */
    private ChatMessage transform;
    private ChatMessage replyedMessage;
    /**
     * The card fields describe a shared contact card; they are separate strings, and nothing here
     * checks that they are set together or at all.
     */
    private String cardName;
    private String cardType;
    private String cardNickname;
    private String cardAKeyID;
    private String cardAvatarUrl;
    /**
     * The web fields carry a shared link's title, description, address and thumbnail; each is
     * optional as far as this class is concerned.
     */
    private String webTitle;
    private String webDes;
    private String webUrl;
    private String webThumbUrl;
    /**
     * appId, appName and appIcon are plain strings stored as given, like every other field, with
     * null when unset.
     */
    private String appId;
    private String appName;
    private String appIcon;

    public String getWith() {
        return with;
    }

    public ChatMessageBuilder setWith(String with) {
        this.with = with;
        return this;
    }

    public String getChatType() {
        return chatType;
    }

    public ChatMessageBuilder setChatType(String chatType) {
        this.chatType = chatType;
        return this;
    }

    public String getDestroy() {
        return destroy;
    }

    public ChatMessageBuilder setDestroy(String destroy) {
        this.destroy = destroy;
        return this;
    }

    public String getDestroyType() {
        return destroyType;
    }

    public ChatMessageBuilder setDestroyType(String destroyType) {
        this.destroyType = destroyType;
        return this;
    }

    public String getAttention() {
        return attention;
    }

    public ChatMessageBuilder setAttention(String attention) {
        this.attention = attention;
        return this;
    }

    public String getContent() {
        return content;
    }

    public ChatMessageBuilder setContent(String content) {
        this.content = content;
        return this;
    }

    public String getMessageContentType() {
        return messageContentType;
    }

    public ChatMessageBuilder setMessageContentType(String messageContentType) {
        this.messageContentType = messageContentType;
        return this;
    }

    public String getSrcFilePath() {
        return srcFilePath;
    }

    /**
     * The setter name differs from the field and the getter, but it still writes srcFilePath;
     * search for both names when tracing the path.
     */
    public ChatMessageBuilder setSrcPath(String srcFilePath) {
        this.srcFilePath = srcFilePath;
        return this;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public ChatMessageBuilder setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
        return this;
    }

    public int getAudioLen() {
        return audioLen;
    }

    public ChatMessageBuilder setAudioLen(int audioLen) {
        this.audioLen = audioLen;
        return this;
    }

    public int getNoshotLength() {
        return noshotLength;
    }

    public ChatMessageBuilder setNoshotLength(int noshotLength) {
        this.noshotLength = noshotLength;
        return this;
    }

    public boolean isImageFile() {
        return imageFile;
    }

    public ChatMessageBuilder setImageFile(boolean imageFile) {
        this.imageFile = imageFile;
        return this;
    }

    public boolean isEmoticon() {
        return emoticon;
    }

    public ChatMessageBuilder setEmoticon(boolean emoticon) {
        this.emoticon = emoticon;
        return this;
    }

    public boolean isDirectory() {
        return directory;
    }

    public ChatMessageBuilder setDirectory(boolean directory) {
        this.directory = directory;
        return this;
    }

    public boolean isDoNotZip() {
        return doNotZip;
    }

    public ChatMessageBuilder setDoNotZip(boolean doNotZip) {
        this.doNotZip = doNotZip;
        return this;
    }

    public ChatMessage getTransform() {
        return transform;
    }

    /**
     * Stores the reference as given; passing null clears a value set earlier on a reused builder.
     */
    public ChatMessageBuilder setTransform(ChatMessage transform) {
        this.transform = transform;
        return this;
    }

    public ChatMessage getReplyedMessage() {
        return replyedMessage;
    }

    /**
     * Like setTransform, this keeps the caller's object rather than a copy.
     */
    public ChatMessageBuilder setReplyedMessage(ChatMessage replyedMessage) {
        this.replyedMessage = replyedMessage;
        return this;
    }

    public String getCardName() {
        return cardName;
    }

    public ChatMessageBuilder setCardName(String cardName) {
        this.cardName = cardName;
        return this;
    }

    public String getCardType() {
        return cardType;
    }

    public ChatMessageBuilder setCardType(String cardType) {
        this.cardType = cardType;
        return this;
    }

    public String getCardNickname() {
        return cardNickname;
    }

    public ChatMessageBuilder setCardNickname(String cardNickname) {
        this.cardNickname = cardNickname;
        return this;
    }

    public String getCardAKeyID() {
        return cardAKeyID;
    }

    public ChatMessageBuilder setCardAKeyID(String cardAKeyID) {
        this.cardAKeyID = cardAKeyID;
        return this;
    }

    public String getCardAvatarUrl() {
        return cardAvatarUrl;
    }

    public ChatMessageBuilder setCardAvatarUrl(String cardAvatarUrl) {
        this.cardAvatarUrl = cardAvatarUrl;
        return this;
    }

    public String getWebTitle() {
        return webTitle;
    }

    public ChatMessageBuilder setWebTitle(String webTitle) {
        this.webTitle = webTitle;
        return this;
    }

    public String getWebDes() {
        return webDes;
    }

    public ChatMessageBuilder setWebDes(String webDes) {
        this.webDes = webDes;
        return this;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public ChatMessageBuilder setWebUrl(String webUrl) {
        this.webUrl = webUrl;
        return this;
    }

    public String getWebThumbUrl() {
        return webThumbUrl;
    }

    public ChatMessageBuilder setWebThumbUrl(String webThumbUrl) {
        this.webThumbUrl = webThumbUrl;
        return this;
    }

    public String getAppId() {
        return appId;
    }

    public ChatMessageBuilder setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public ChatMessageBuilder setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public String getAppIcon() {
        return appIcon;
    }

    public ChatMessageBuilder setAppIcon(String appIcon) {
        this.appIcon = appIcon;
        return this;
    }
}
