package ak.im.sdk.manager;

import ak.im.module.AKTopic;
import ak.im.module.Attachment;
import ak.im.module.BroadcastBaseMessage;
import ak.im.module.ChatMessage;
import ak.im.module.PureLinkInfo;
import ak.im.module.User;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.BitmapUtil;
import ak.im.utils.DateUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

import codec.Base64Codec;
import res.StringRes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;

public class MessageManager {
    private HashMap<String, PureLinkInfo> pureLinkInfos;
    private ConcurrentMap<String, AKTopic> topicMap;

    /**
     * Caches the link info under jid. Without an article, it returns the message for id unchanged.
     * Otherwise it fills the article fields into the first message mapped to the content URL that
     * has no article yet, and returns null if every mapped message already has one.
     */
    private ChatMessage attachArticleInfo(String jid, String id, HashMap<String, List<String>> mappings, PureLinkInfo info) throws Exception {
        pureLinkInfos.put(jid, info);
        PureLinkInfo.Article article = info.getArticleInfo();
        if (article == null) {
            return getOneMessageByUniqueId(id);
        }
        Log.w("MessageManager", article.toString());
        List<String> msgIds = mappings.get(article.getContent_url());
        // The loop works on a copy because msgIds is changed inside it. Removing from the list
        // being iterated would throw ConcurrentModificationException.
        List<String> copyMsgIds = new ArrayList<>();
        copyMsgIds.addAll(msgIds);
        for (String msgId : copyMsgIds) {
            ChatMessage msg = getOneMessageByUniqueId(msgId);
            Attachment weburl = msg.getAttachment();
            if (weburl == null) {
                weburl = new Attachment();
                msg.setAttachment(weburl);
            } else if (ChatMessage.isArticle(weburl)) {
                continue;
            }
            // The id leaves the mapping once it gets the article, so a later call for the same
            // content URL moves on to the next waiting message.
            msgIds.remove(msgId);
            weburl.setArticleTitle(article.getTitle());
            weburl.setArticleTitleImg(article.getTitle_img_url());
            weburl.setArticleDescription(article.getDescription());
            weburl.setArticleContentUrl(article.getContent_url());
            MessageManager.getInstance().updateIMMessage(msg);
            // Only one message is filled per call, even when several messages share the same
            // content URL.
            return msg;
        }
        return null;
    }

    /**
     * Builds partial updates from the server status list: only uniqueId, seqNo, status, readStatus
     * and the @-list are set. Ids with no local message are skipped. A null response or a null
     * list gives null, not an empty list.
     */
    private static List<ChatMessage> parseMessageStatuses(Akeychat.ChatSessionMessageStatusGetResponse chatSessionMessageStatusGetResponse) {
        if (chatSessionMessageStatusGetResponse == null) {
            Log.w("MessageManager", "response is null parse session message failed");
            return null;
        }
        List<Akeychat.IMMessageStatus> list = chatSessionMessageStatusGetResponse.getMsgsList();
        if (list == null) {
            Log.w("MessageManager", "we query nothing message");
            return null;
        }
        List<ChatMessage> res = new ArrayList<>();
        for (Akeychat.IMMessageStatus status : list) {
            if (status == null) {
                Log.w("MessageManager", "im msg is null skip it");
                continue;
            }
            ChatMessage old = MessageManager.getInstance().getOneMessageByUniqueId(status.getId());
            if (old == null) {
                continue;
            }
            ChatMessage msg = new ChatMessage();
            msg.setReadStatus(old.getReadStatus());
            // The sequence number is taken from the server only when the local copy has none (-1).
            // An existing one is never overwritten.
            if (old.getmSeqNO() == -1L) {
                msg.setmSeqNO(status.getSeqNo());
            }
            if ("send_message".equals(old.getDir())) {
                if ("hide".equals(old.getStatus()) || "on_destroy".equals(old.getStatus())) {
                    msg.setStatus(null);
                } else {
                    msg.setStatus("success");
                }

                if ("group".equals(old.getChatType())) {
                    if (status.getStatus() == Akeychat.MessageStatus.Deleted) {
                        msg.setStatus("hide");
                        msg.setReadStatus(null);
                    } else if (status.getStatus() == Akeychat.MessageStatus.SomeReaded) {
                        if ("all_read".equals(old.getReadStatus())
                                || "someone_destroyed".equals(old.getReadStatus())
                                || "all_destroyed".equals(old.getReadStatus())
                                || "on_destroy".equals(old.getStatus())) {
                            msg.setReadStatus(null);
                        } else {
                            msg.setReadStatus("someone_read");
                        }
                    } else if (status.getStatus() == Akeychat.MessageStatus.AllReaded) {
                        if ("someone_destroyed".equals(old.getReadStatus())
                                || "all_destroyed".equals(old.getReadStatus())
                                || "on_destroy".equals(old.getStatus())) {
                            msg.setReadStatus(null);
                        } else {
                            msg.setReadStatus("all_read");
                        }
                    } else if (status.getStatus() == Akeychat.MessageStatus.SomeDestroyed) {
                        if ("all_destroyed".equals(old.getReadStatus())
                                || "on_destroy".equals(old.getStatus())) {
                            msg.setReadStatus(null);
                        } else {
                            msg.setReadStatus("someone_destroyed");
                        }
                    } else if (status.getStatus() == Akeychat.MessageStatus.AllDestroyed) {
                        // AllDestroyed hides the message unless it is already being destroyed
                        // locally.
                        if (!"on_destroy".equals(old.getStatus())) {
                            msg.setStatus("hide");
                            msg.setReadStatus("all_destroyed");
                        } else {
                            msg.setReadStatus(null);
                        }
                    } else {
                        msg.setReadStatus(null);
                    }
                } else if ("single".equals(old.getChatType()) || "channel".equals(old.getChatType())
                        || "bot".equals(old.getChatType()) || "feedback".equals(old.getChatType())) {
                    if (status.getStatus() == Akeychat.MessageStatus.Deleted) {
                        msg.setStatus("delete");
                        msg.setReadStatus(null);
                    } else if (status.getStatus() == Akeychat.MessageStatus.Received) {
                        if ("peer_read".equals(old.getReadStatus())
                                || "peer_destroyed".equals(old.getReadStatus())
                                || "on_destroy".equals(old.getStatus())) {
                            msg.setReadStatus(null);
                        } else {
                            msg.setReadStatus("peer_received");
                        }
                    } else if (status.getStatus() == Akeychat.MessageStatus.Readed) {
                        if ("peer_destroyed".equals(old.getReadStatus())
                                || "on_destroy".equals(old.getStatus())) {
                            msg.setReadStatus(null);
                        } else {
                            msg.setReadStatus("peer_read");
                        }
                    } else if (status.getStatus() == Akeychat.MessageStatus.Destroyed) {
                        // Destroyed hides only burn_after_read messages. For the others it sets
                        // readStatus to null.
                        if ("burn_after_read".equals(old.getDestroy())) {
                            msg.setStatus("hide");
                        } else {
                            msg.setReadStatus(null);
                        }
                    } else {
                        msg.setReadStatus(null);
                    }
                }
            } else {
                // A received message that is already hidden stays hidden and read on Deleted,
                // instead of being marked delete.
                if (status.getStatus() == Akeychat.MessageStatus.Deleted) {
                    if ("hide".equals(old.getStatus())) {
                        msg.setStatus("hide");
                        msg.setReadStatus("read");
                    } else {
                        msg.setStatus("delete");
                        msg.setReadStatus(null);
                    }
                } else if (status.getStatus() == Akeychat.MessageStatus.Destroyed) {
                    msg.setStatus("hide");
                    msg.setReadStatus("read");
                }else if("hide".equals(old.getStatus())){
                    msg.setStatus("hide");
                    msg.setReadStatus("read");
                }else {
                    msg.setStatus("success");
                    if (status.getStatus() == Akeychat.MessageStatus.Readed) {
                        msg.setReadStatus("read");
                    } else if ("group".equals(old.getChatType()) && (status.getStatus() == Akeychat.MessageStatus.Sended)) {
                        // A group Sended status for a received message is left out of the result
                        // entirely when the account has no group receipt support.
                        if (!AccountManager.getInstance().isSupportGroupReceipt()) {
                            continue;
                        }
                    } else if (status.getStatus() == Akeychat.MessageStatus.Confirmed) {
                        // Confirmed clears the @-mention list by setting an empty array.
                        msg.setmBeAtJidsList(new JSONArray());
                    }
                }
            }
            msg.setUniqueId(status.getId());
            res.add(msg);
        }
        return res;
    }

    /**
     * 从游标当前行的value列解析出JSONArray对象
     */
    private static JSONArray parseJsonArrayFromCursor(Cursor cursor, int columnIdx) {
        if (cursor != null) {
            return JSON.parseArray(cursor.getString(cursor.getColumnIndex("value")));
        } else {
            return null;
        }
    }

    /**
     * Converts a Smack message into a ChatMessage. It returns null for a null message, a failed
     * decryption, an attachment that cannot be loaded, or a type other than image, video, audio or
     * file.
     */
    private static ChatMessage parseRawMessage(Message message) {
        if (message == null) {
            Log.w("MessageManager", "raw message is null ,cancel parse");
            return null;
        }
        String from = getJid(message, true);
        String fromHD = null;
        // For customer service senders the resource is not used as the device, and from is
        // normalised to the single customerservice jid.
        if (!from.contains("customerservice")) {
            fromHD = getResource(message);
        }
        if (from.contains("customerservice")){
            from = StringUtils.getJidByName("customerservice");
        }
        Map<String, Object> customProperties = JivePropertiesManager
                .getProperties(message);
        String time = (String) customProperties.get("message.prop.time");
        String destroy = (String) customProperties.get("message.prop.destroy");
        String security = (String) customProperties.get("message.prop.security");
        String chattype = (String) customProperties.get("message.prop.chattype");
        String type = (String) customProperties.get("message.prop.ctrl.msgtype");
        String uniqueId = (String) customProperties.get("message.prop.id");
        String timestamp = (String) customProperties.get("message.prop.timestamp");
        String sourceDevice = (String) customProperties.get("message.prop.source_device");
        String refUid = (String) customProperties.get("message.prop.ref_uid");
        String refSrc = (String) customProperties.get("message.prop.ref_src");
        String refBody = (String) customProperties.get("message.prop.ref_body");
        String refMsgHead = (String) customProperties.get("message.prop.ref_original_msg_head");
        String refOriginalMsgType = (String) customProperties.get("message.prop.ref_original_msg_type");

        String seqNo = (String) customProperties.get("message.prop.seqNo");
        String with = (String) customProperties.get("message.prop.with");
        String storage = (String) customProperties.get("message.prop.storage");
        // With no resource, the source_device property names the device, except for the assistant
        // account.
        if ((fromHD == null || fromHD.equals("")) && !AkeyChatUtils.isAKeyAssistant(from)) {
            fromHD = sourceDevice;
        }
        Object rawEncryptVer = customProperties.get("message.prop.encryptVer");
        long encVer = -1L;
        // encryptVer may arrive as a Long or a String. If it is absent or of any other type,
        // encVer stays -1.
        if (rawEncryptVer instanceof Long)
            encVer = (Long) rawEncryptVer;
        else if (rawEncryptVer instanceof String) {
            encVer = Long.parseLong((String) rawEncryptVer);
        }
        final ChatMessage chatMessage = new ChatMessage();
        final String localUserName = AccountManager.getInstance().getUsername();
        String userName = UserManager.getInstance().getUserNameByJid(from);
        String to = message.getTo().toString();
        // A message counts as sent when its sender is the local account. In feedback chats on a
        // master account, messages from operator count as sent instead.
        boolean isSentMessage = localUserName.equals(userName);
        if ("feedback".equals(chattype) && AccountManager.getInstance().isFeedBackMaster()) {
            isSentMessage = "operator".equals(userName);
        }
        if (isSentMessage) {
            chatMessage.setDir("send_message");
            //always read
            chatMessage.setReadStatus("read");
        } else {
            chatMessage.setDir("recv_message");
        }
        // For received messages the conversation partner is the sender, replacing the with
        // property.
        if (!isSentMessage) {
            with = from;
        }
        Log.debug("MessageManager", "zqyfeed before with is " + with + ",from " + from + ",to " + to + ",chattype " + chattype + ",from name is " + userName);
        if ("feedback".equals(chattype)) {
            boolean isFeedBackMsgFromEmployee = from.contains("operator");
            if (!isSentMessage) {
                // Master accounts key the conversation on the sender unless it is an operator, in
                // which case they use the recipient. Other accounts key on the sender only when it
                // is an operator.
                if (AccountManager.getInstance().isFeedBackMaster()) {
                    with = UserManager.getFeedBackWithByJid(!isFeedBackMsgFromEmployee ? from : to);
                } else {
                    with = UserManager.getFeedBackWithByJid(isFeedBackMsgFromEmployee ? from : to);
                }

            }
            Log.debug("MessageManager", "zqyfeed with is " + with);
        }
        chatMessage.setUniqueId(uniqueId);
        chatMessage.setFrom(from);
        chatMessage.setFromHD(fromHD);
        chatMessage.setWith(with);
        chatMessage.setDestroy(destroy);
        chatMessage.setChatType(chattype);
        chatMessage.setMsgStorage(storage);
        long seqNoLong = -1L;
        try {
            // unstable chats carry no seqNo and keep -1. A seqNo that cannot be parsed also leaves
            // -1 and logs the raw XML rather than dropping the message.
            if (!"unstable".equals(chattype)) {
                seqNoLong = Long.parseLong(seqNo);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.w("MessageManager", "this message is:" + message.toXML());
        }
        chatMessage.setmSeqNO(seqNoLong);

        String content;
        String refContent = null;
        String refHead = null;
        // Decryption takes one of four paths. With no akey, or an akey containing "null", the body
        // is kept as is. With a known encVer, the body is a Base64 protobuf E2E message. Otherwise
        // the working key decrypts with the per-message akey. With no working key, the raw body is
        // stored hidden.
        if (security.contains("encryption")) {
            try {
                String akey = (String) customProperties.get("message.prop.akey");
                if (akey == null || akey.contains("null")) {
                    Log.i("MessageManager", "recv encr file message from old app ver user");
                    content = message.getBody();
                    if(!TextUtils.isEmpty(refBody)){
                        refContent = refBody;
                    }
                } else {//pb msg
                    Log.i("MessageManager", "recv encryption file message and akey online, decrypt it.");
                    if (AKeyManager.getInstance().isIncluded(encVer)) {
                        chatMessage.setEncryptVer(encVer);
                        chatMessage.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(message.getBody())));
                        User u = UserManager.getInstance().getUserInfoByName(UserManager.getInstance().getUserNameByJid(with), true, false);
                        String[] ret = AKeyManager.getInstance().decryptSingle(u, chatMessage, refBody, refMsgHead);
                        if (ret != null) {
                            content = ret[0];
                            // decryptSingle returns the content first, then optionally the quoted
                            // content and the quoted head.
                            if (ret.length > 1) {
                                refContent = ret[1];
                            }
                            if (ret.length > 2) {
                                refHead = ret[2];
                            }
                        } else {
                            Log.w("MessageManager", "we get attach single msg but decrypt failed");
                            // A failed decryption, here or through any exception below, drops the
                            // message.
                            return null;
                        }
                    } else if (AKeyManager.getInstance().getWorkingAKey() != null) {
                        User user;
                        if (!isSentMessage) {
                            user = UserManager.getInstance().getUserInfoByName(userName);
                        } else {
                            user = UserManager.getInstance().getUserMe();
                        }
                        content = AKeyManager.getInstance().decryptData(user, message.getBody(), akey);
                        if (!TextUtils.isEmpty(refBody)) {
                            refContent = AKeyManager.getInstance().decryptData(user, refBody, akey);
                        }
                    } else {
                        Log.i("MessageManager", "recv encryption file message and akey offline, save the raw data.");
                        content = message.getBody();
                        chatMessage.setStatus("hide");
                        if (!TextUtils.isEmpty(refBody)) {
                            refContent = refBody;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("MessageManager", "decrypt the received s-file message error.");
                e.printStackTrace();
                return null;
            }
        } else {
            content = message.getBody();
            if (!TextUtils.isEmpty(refBody)) {
                refContent = refBody;
            }
        }
        setSecurity(chatMessage, "encryption".equals(security));
        chatMessage.setContent(content);
        // A missing time falls back to the local clock. A missing timestamp is then derived from
        // that time.
        if (time == null || time.length() == 0) {
            time = DateUtils.getCurDateStr();
            Log.e("MessageManager", "time is error!  local time:" + time);
        }
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = DateUtils.dateToStr(time);
        }
        chatMessage.setTime(time);
        chatMessage.setTimestamp(timestamp);
        chatMessage.setType(type);
        // Attachments are parsed only when security is not raw_encryption. In that case the
        // content stays as decrypted and the status is not forced to success.
        if (!"raw_encryption".equals(chatMessage.getSecurity())) {
            Attachment att = Attachment.loads(content);
            if (att == null) {
                Log.w("MessageManager", "att is null");
                return null;
            }
            boolean isReadonly = att.isReadOnly();
            attachReplyReference(chatMessage, att, refUid, refSrc, refContent, refOriginalMsgType,refHead);

            if ("image".equals(type) || "video".equals(type)) {
                // originUri is cleared unless anti-screenshot is 1.
                if(att.getAntiShot()!=1){
                    att.setOriginUri("");
                }
                String pathname;
                String dir = chatMessage.getDir();
                if ("video".equals(type)) {
                    pathname = FileUtil.getVideoPathByWith(with, isReadonly);
                    if ("recv_message".equals(dir)) {
                        // For media, the content is replaced by a localised summary text. The data
                        // itself lives in the attachment.
                        chatMessage.setContent(StringUtils.getStrByResId(StringRes.get_a_video));
                    } else {
                        chatMessage.setContent(StringUtils.getStrByResId(StringRes.you_send_a_video));
                    }
                    // The local video file is the key plus ".decr", under the per-conversation
                    // video directory.
                    att.setSrcUri(pathname + att.getKey() + ".decr");
                } else {
                    pathname = FileUtil.getImagePathByWith(with, isReadonly);
                    // An image with a nonzero originTextLen is shown as a burn message.
                    if (att.getOriginTextLen() != 0) {
                        if ("recv_message".equals(dir)) {
                            chatMessage.setContent(StringUtils.getStrByResId(StringRes.get_a_burn_message));
                        } else {
                            chatMessage.setContent(StringUtils.getStrByResId(StringRes.you_send_a_burn));
                        }
                    } else {
                        if ("recv_message".equals(dir)) {
                            chatMessage.setContent(StringUtils.getStrByResId(StringRes.get_a_picture));
                        } else {
                            chatMessage.setContent(StringUtils.getStrByResId(StringRes.you_send_a_picture));
                        }
                    }
                    // With anti-screenshot on, the local image is named from originKey rather than
                    // key.
                    att.setSrcUri(pathname+BitmapUtil.getLocalSrcImageNameByKey(att.getAntiShot()==1?att.getOriginKey():att.getKey()));
                }
                att.setThumbUri(pathname+BitmapUtil.getLocalSrcImageNameByKey(att.getThumbKey()));
                Log.i("MessageManager", "att is " + att);
                chatMessage.setAttachment(att);
                chatMessage.setStatus("success");
                // Image and video return here, marked success.
                return chatMessage;
            } else if ("audio".equals(type)) {
                if (isSentMessage) {
                    chatMessage.setContent(StringUtils.getStrByResId(StringRes.you_send_a_voice));
                } else {
                    chatMessage.setContent(StringUtils.getStrByResId(StringRes.get_a_voice));
                }
            } else if ("file".equals(type)) {
                if ("recv_message".equals(chatMessage.getDir())) {
                    chatMessage.setContent(StringUtils.getStrByResId(StringRes.get_a_file));
                } else {
                    chatMessage.setContent(StringUtils.getStrByResId(StringRes.you_send_a_file));
                }
                // Files start as undownload. Their thumbnail sits in the user file directory, not
                // a per-conversation one.
                att.setFileStatus("undownload");
                String thumbKey = att.getThumbKey();
                if (!TextUtils.isEmpty(thumbKey)) {
                    String fileName = BitmapUtil.getLocalSrcImageNameByKey(thumbKey);
                    final String basePath = FileUtil.getUserFilePath();
                    att.setThumbUri(basePath + fileName);
                }
            } else {
                Log.i("MessageManager", "RECV A UNKWON");
                return null;
            }
            chatMessage.setAttachment(att);
        }
        if (!"raw_encryption".equals(chatMessage.getSecurity())) {
            chatMessage.setStatus("success");
        }
        return chatMessage;
    }

    /**
     * 将topic缓存
     */
    private void cacheTopic(AKTopic topic) {
        if (topic == null) {
            return;
        }
        // The map is created on first use.
        if (topicMap == null) {
            topicMap = new ConcurrentHashMap<>();
        }
        // A topic with the same key replaces the cached one.
        topicMap.put(topicToKey(topic), topic);
    }


    /**
     * 加载广播消息
     */
    private  BroadcastBaseMessage loadBroadcastMessage(Cursor c,int pos){
        return assembleBroadcastMessage(c);
    }

}
