/*
 * Represents one chat message on top of IMMessage, holding storage columns, routing and security
 * data, plus decoded forms of type-specific content. The load and set methods turn raw content
 * into objects. Card, vote, review and approval-notice JSON are parsed with fastjson; web shares
 * and articles are Base64-decoded and then parsed as protobuf. Each of these logs a failure and
 * leaves null. The security column packs the security type and the AKey type into one text joined
 * by "|". getSecurityOptions builds that text, and the two set...BySecurityOptions methods take it
 * apart. Static helpers classify chat types, articles and reply references.
 */
package ak.im.module;

import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.modules.redpacket.RedPacketTipsBody;
import ak.im.utils.Log;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import org.pjsip.pjsua2.app.AKCallInfo;
import org.pjsip.pjsua2.app.CallLog;

import java.util.ArrayList;
import java.util.List;

import codec.Base64Codec;

/**
 * 一条聊天消息。字段对应表 im_msg_his 的列和消息节的 message.prop.* 属性，取值：
 * chatType single/group/channel/bot/unstable/feedback/approval_notice/session_type_notification；
 * dir send_message/recv_message；security plain/encryption/raw_encryption；
 * destroy never_burn/burn_after_read；timestamp 为毫秒文本
 */
public class ChatMessage extends IMMessage {
    private static final String TAG = "ChatMessage";
    /**
     * security 列中安全类型与 AKey 类型之间的分隔符，例如 "encryption|akey.sw"
     */
    private static final String SECURITY_OPTIONS_SPLIT = "|";

    private String id;                  // 数据库 _id
    private String dir;
    private String fromHD;              // 发送方设备
    private String security;
    /**
     * Second half of the security column text when security is not plain; see getSecurityOptions.
     */
    private String AKeyType;
    private String time;                // 显示用时间文本
    private String replyInfo;           // "replyMe"：回复了我的消息
    private String msgStorage;          // 服务器的存储信息 JSON
    private String mAttention;          // "attention"：群公告
    private String mimoTalkChatType;
    private String mimoTalkAddress;
    private String bot_original_msg;
    private String unStableChatOwner;
    /** The server's sequence number; -1 while there is none (as the readers of the column take it). */
    private long mSeqNO = -1;
    private long encryptVer;
    private boolean newTransform;       // 批量转发
    private boolean imageFile;
    private Attachment attachment;
    private JSONArray mBeAtJidsList;    // 被@的用户名
    /**
     * Also filled by setE2EMessage when the incoming E2E message carries a head.
     */
    private Akeychat.E2EMessageHead e2eHead;
    private Akeychat.E2EMessage e2eMessage;
    private Akeychat.MucSignInInfo inInfo;
    private Akeychat.AKWebShare shareInfo;
    private JSONObject cardInfo;
    private JSONObject voteInfo;
    private JSONObject reviewInfo;
    private JSONObject approvalNoticeInfo;
    private NotificationBean notificationBean;
    /**
     * These call and red-packet objects are transient, so they come back null if the message goes
     * through Java serialization.
     */
    private transient CallLog callLog;
    private transient AKCallInfo callInfo;
    private transient RedPacketMessageBody redPacketMessageBody;
    private transient RedPacketTipsBody redPacketTipsBody;

    public ChatMessage() {
    }

    /**
     * 一对一发送的会话类型（单聊、密聊、客服、机器人、频道），群以外的都是
     */
    public static boolean isGeneralizedSingleMessage(String chatType) {
        // Example: "group" and "approval_notice" return false. A null chatType also returns false,
        // because equals is called on the literals.
        return "single".equals(chatType) || "unstable".equals(chatType) || "feedback".equals(chatType)
                || "bot".equals(chatType) || "channel".equals(chatType);
    }

    /**
     * 附件中已经有链接解析出的文章信息
     */
    public static boolean isArticle(Attachment attachment) {
        // A null attachment or an empty articleContentUrl returns false.
        return attachment != null && !TextUtils.isEmpty(attachment.getArticleContentUrl());
    }

    /**
     * 引用（回复）消息需要被引用消息的 id、发送者和内容都不为空
     */
    public static boolean isRefMessage(String uid, String src, String body) {
        // Example: an empty or null body makes the result false even when uid and src are set.
        return !TextUtils.isEmpty(uid) && !TextUtils.isEmpty(src) && !TextUtils.isEmpty(body);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getFromHD() {
        return fromHD;
    }

    public void setFromHD(String fromHD) {
        this.fromHD = fromHD;
    }

    public String getSecurity() {
        return security;
    }

    public void setSecurity(String security) {
        this.security = security;
    }

    public String getAKeyType() {
        return AKeyType;
    }

    public void setAKeyType(String AKeyType) {
        this.AKeyType = AKeyType;
    }

    /**
     * 保存到 security 列的文本：安全类型，加密时再接上 AKey 类型
     */
    public String getSecurityOptions() {
        // Example: security "encryption" with AKeyType "akey.sw" gives "encryption|akey.sw".
        // Security "plain", or an empty AKeyType, returns security alone with no separator.
        if (TextUtils.isEmpty(AKeyType) || "plain".equals(security)) {
            return security;
        }
        return security + SECURITY_OPTIONS_SPLIT + AKeyType;
    }

    public void setSecurityBySecurityOptions(String options) {
        // Null clears security. Text without "|" is taken whole; otherwise only the part before
        // the first "|" is kept, so "encryption|akey.sw" gives "encryption".
        if (options == null) {
            security = null;
            return;
        }
        int split = options.indexOf(SECURITY_OPTIONS_SPLIT);
        security = split < 0 ? options : options.substring(0, split);
    }

    public void setAKeyTypeBySecurityOptions(String options) {
        // Unlike the security setter, this leaves AKeyType unchanged for null or for text with
        // nothing after the first "|". Example: "plain" and "encryption|" keep the old value,
        // while "encryption|akey.sw" sets "akey.sw". Calling both setters on the text from
        // getSecurityOptions restores both fields when security is not plain and AKeyType is not
        // empty.
        if (options == null) {
            return;
        }
        int split = options.indexOf(SECURITY_OPTIONS_SPLIT);
        if (split >= 0 && split + 1 < options.length()) {
            AKeyType = options.substring(split + 1);
        }
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getReplyInfo() {
        return replyInfo;
    }

    public void setReplyInfo(String replyInfo) {
        this.replyInfo = replyInfo;
    }

    public String getMsgStorage() {
        return msgStorage;
    }

    public void setMsgStorage(String msgStorage) {
        this.msgStorage = msgStorage;
    }

    public String getmAttention() {
        return mAttention;
    }

    public void setmAttention(String mAttention) {
        this.mAttention = mAttention;
    }

    public String getMimoTalkChatType() {
        return mimoTalkChatType;
    }

    public void setMimoTalkChatType(String mimoTalkChatType) {
        this.mimoTalkChatType = mimoTalkChatType;
    }

    public String getMimoTalkAddress() {
        return mimoTalkAddress;
    }

    public void setMimoTalkAddress(String mimoTalkAddress) {
        this.mimoTalkAddress = mimoTalkAddress;
    }

    /**
     * mimo_text 消息保存到 attachment 列的内容：密密聊天的类型、地址和正文
     */
    public String getMimoMessageBody() {
        // Rebuilt on every call from the current fields and getContent(), so it reflects their
        // values at call time.
        JSONObject body = new JSONObject();
        body.put("mimo_type", mimoTalkChatType);
        body.put("mimo_address", mimoTalkAddress);
        body.put("content", getContent());
        return body.toJSONString();
    }

    public String getBot_original_msg() {
        return bot_original_msg;
    }

    public void setBot_original_msg(String bot_original_msg) {
        this.bot_original_msg = bot_original_msg;
    }

    public String getUnStableChatOwner() {
        return unStableChatOwner;
    }

    public void setUnStableChatOwner(String unStableChatOwner) {
        this.unStableChatOwner = unStableChatOwner;
    }

    public long getmSeqNO() {
        return mSeqNO;
    }

    public void setmSeqNO(long mSeqNO) {
        this.mSeqNO = mSeqNO;
    }

    /**
     * 服务器分配的会话序号从 1 开始；0 和 -1 表示还没有序号（本地生成或未发送成功）
     */
    public boolean isSeqNOValid() {
        // Example: -1 (the initial value) and 0 give false; 1 gives true.
        return mSeqNO > 0;
    }

    public boolean hasNormalSeqNO() {
        return isSeqNOValid();
    }

    public long getEncryptVer() {
        return encryptVer;
    }

    public void setEncryptVer(long encryptVer) {
        this.encryptVer = encryptVer;
    }

    public boolean isNewTransform() {
        return newTransform;
    }

    public void setNewTransform(boolean newTransform) {
        this.newTransform = newTransform;
    }

    public boolean isImageFile() {
        return imageFile;
    }

    public void setImageFile(boolean imageFile) {
        this.imageFile = imageFile;
    }

    public Attachment getAttachment() {
        return attachment;
    }

    public void setAttachment(Attachment attachment) {
        this.attachment = attachment;
    }

    public JSONArray getmBeAtJidsList() {
        return mBeAtJidsList;
    }

    public void setmBeAtJidsList(JSONArray mBeAtJidsList) {
        this.mBeAtJidsList = mBeAtJidsList;
    }

    public Akeychat.E2EMessageHead getE2EHead() {
        return e2eHead;
    }

    public void setE2EHead(Akeychat.E2EMessageHead e2eHead) {
        this.e2eHead = e2eHead;
    }

    public Akeychat.E2EMessage getE2EMessage() {
        return e2eMessage;
    }

    /**
     * 收到的端到端密文消息；消息头同时保存为 e2eHead
     */
    public void setE2EMessage(Akeychat.E2EMessage e2eMessage) {
        this.e2eMessage = e2eMessage;
        // A message without a head, or a null message, leaves any earlier e2eHead in place instead
        // of clearing it.
        if (e2eMessage != null && e2eMessage.hasHead()) {
            this.e2eHead = e2eMessage.getHead();
        }
    }

    public CallLog getCallLog() {
        return callLog;
    }

    public void setCallLog(CallLog callLog) {
        this.callLog = callLog;
    }

    public AKCallInfo getCallInfo() {
        return callInfo;
    }

    public void setCallInfo(AKCallInfo callInfo) {
        this.callInfo = callInfo;
    }

    public Akeychat.MucSignInInfo getInInfo() {
        return inInfo;
    }

    public void setInInfo(Akeychat.MucSignInInfo inInfo) {
        this.inInfo = inInfo;
    }

    public JSONObject getApprovalNoticeInfo() {
        return approvalNoticeInfo;
    }

    /**
     * 审批通知的正文是 JSON；不能解析时不保存
     */
    public void setApprovalNoticeInfo(String content) {
        // Empty or unparsable content sets the field to null and replaces any earlier value.
        approvalNoticeInfo = parseObject(content, "approval notice");
    }

    public NotificationBean getNotificationBean() {
        return notificationBean;
    }

    public void setNotificationBean(String content, String type) {
        notificationBean = NotificationBean.parse(content, type);
    }

    public RedPacketMessageBody getRedPacketMessageBody() {
        return redPacketMessageBody;
    }

    public void setRedPacketMessageBody(RedPacketMessageBody redPacketMessageBody) {
        this.redPacketMessageBody = redPacketMessageBody;
    }

    public RedPacketTipsBody getRedPacketTipsBody() {
        return redPacketTipsBody;
    }

    public void setRedPacketTipsBody(RedPacketTipsBody redPacketTipsBody) {
        this.redPacketTipsBody = redPacketTipsBody;
    }

    public JSONObject getCardInfo() {
        return cardInfo;
    }

    /**
     * 名片内容 JSON：name、nickname、akeyid、photo_thumb_url、card_type
     */
    public void loadsCardInfo(String content) {
        cardInfo = parseObject(content, "card");
    }

    public Akeychat.AKWebShare getShareInfo() {
        return shareInfo;
    }

    /**
     * 网页分享的内容是 Base64 编码的 Akeychat.AKWebShare
     */
    public void loadShareInfoFromContent(String content) {
        // Empty content clears shareInfo. Otherwise the content is Base64-decoded and parsed as
        // Akeychat.AKWebShare; a failure in either step is logged and also leaves null.
        if (TextUtils.isEmpty(content)) {
            shareInfo = null;
            return;
        }
        try {
            shareInfo = Akeychat.AKWebShare.parseFrom(Base64Codec.decode(content));
        } catch (Exception e) {
            Log.w(TAG, "parse web share failed:" + e.getMessage());
            shareInfo = null;
        }
    }

    public JSONObject getVoteInfo() {
        return voteInfo;
    }

    public void loadVoteInfoFromContent(String content) {
        voteInfo = parseObject(content, "vote");
    }

    public JSONObject getReviewInfo() {
        return reviewInfo;
    }

    public void loadReviewInfoFromContent(String content) {
        reviewInfo = parseObject(content, "review");
    }

    /**
     * 图文消息的内容是 Base64 编码的 Akeychat.Articles；不是图文或不能解析时为 null
     */
    public List<ArticleMsgInfo> getArticlesInfo() {
        // Only type "articles" with non-empty content is parsed; every other message gets null,
        // not an empty list.
        if (!"articles".equals(getType()) || TextUtils.isEmpty(getContent())) {
            return null;
        }
        try {
            // Nothing is cached, so every call decodes and parses the content again.
            Akeychat.Articles articles = Akeychat.Articles.parseFrom(Base64Codec.decode(getContent()));
            List<ArticleMsgInfo> list = new ArrayList<>(articles.getArticlesCount());
            // Each protobuf Article becomes one ArticleMsgInfo, in the same order; channelName is
            // filled from getChannelInnerId.
            for (Akeychat.Article article : articles.getArticlesList()) {
                ArticleMsgInfo info = new ArticleMsgInfo();
                info.articleId = article.getArticleId();
                info.channelName = article.getChannelInnerId();
                info.articleTitle = article.getTitle();
                info.articleAbstract = article.getDigest();
                info.articleImgKey = article.getTitleImgKey();
                info.allowForward = article.getAllowForwarding();
                list.add(info);
            }
            return list;
        } catch (Exception e) {
            Log.w(TAG, "parse articles failed:" + e.getMessage());
            return null;
        }
    }

    /**
     * 第一篇文章的标题和摘要，作为图文消息在 content 列中可搜索的文本
     */
    public String articleTitleAndAbstract() {
        // Example: first title "News" with abstract "Today" gives "News Today", and an empty
        // abstract gives "News". No articles, or content that fails to parse, gives "".
        List<ArticleMsgInfo> infos = getArticlesInfo();
        if (infos == null || infos.isEmpty()) {
            return "";
        }
        ArticleMsgInfo first = infos.get(0);
        String title = first.articleTitle == null ? "" : first.articleTitle;
        return TextUtils.isEmpty(first.articleAbstract) ? title : title + " " + first.articleAbstract;
    }

    /**
     * Shared by the card, vote, review and approval-notice loaders. Empty text or any fastjson
     * exception gives null, and the what label only names the content kind in the log line.
     */
    private static JSONObject parseObject(String content, String what) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            return JSON.parseObject(content);
        } catch (Exception e) {
            Log.w(TAG, "parse " + what + " content failed:" + e.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {
        // Prints ids, routing, status and security fields and mSeqNO. The attachment goes through
        // its own toString, which includes local paths. The message content is not printed.
        return "ChatMessage{id='" + id + "', uniqueId='" + uniqueId + "', chatType='" + chatType + "', type='" + type
                + "', dir='" + dir + "', from='" + from + "', with='" + with + "', status='" + status
                + "', readStatus='" + readStatus + "', destroy='" + destroy + "', security='" + security
                + "', timestamp='" + timestamp + "', seqNO=" + mSeqNO + ", attachment=" + attachment + '}';
    }
}
