package ak.im.sdk.manager;

import ak.db.DatabaseHelper;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageBuilder;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.BitmapUtil;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.LongSparseArray;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import e.Base64Codec;
import e.StringConstants;

import fc.ObservableEmitter;
import fc.Observable;
import g.ToastEventFactory;

import j.StringRes;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.pjsip.pjsua2.app.AKCallInfo;

public class MessageManager{

    private HashMap<String, HashMap<String, HashMap<String, String[]>>> nestedStringArrayMap = new HashMap<>();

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
                attachment.setWidth(thumb.getWidth() + StringConstants.getEmptyString());
                attachment.setHeight(thumb.getHeight() + StringConstants.getEmptyString());
                BitmapUtil.saveImage(thumb, destImageThumb);
            }
            attachment.setThumbUri(destImageThumb);
            inflateReplyContent(attachment, builder.getReplyedMessage());
            attachment.setFileStatus("download");
            cm.setAttachment(attachment);
        }
        cm.setContent(StringUtils.getStrByResId(StringRes.you_send_a_video));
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
                attachment.setWidth(thumb.getWidth() + StringConstants.getEmptyString());
                attachment.setHeight(thumb.getHeight() + StringConstants.getEmptyString());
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
        cm.setContent(StringUtils.getStrByResId(StringRes.you_send_a_video));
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

    /**
     * Created lazily with capacity 4 and keyed by the long form of key.hashCode().
     */
    private static LongSparseArray<JSONArray> sessionMessageCache;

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
                "SELECT * FROM simple_data WHERE key=?", new String[]{key + StringConstants.keySuffix});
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
                                .getStrByResId(StringRes.not_friend_ship_snd_card_msg_failed)));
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
                    EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(StringRes.exclude_in_group_cannt_snd_card_msg)));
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

    private ChatMessage parseStanza(Stanza packet) {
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
}
