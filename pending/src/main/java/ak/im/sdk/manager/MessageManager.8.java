package ak.im.sdk.manager;
import ak.im.module.BroadcastAudioMessage;
import ak.im.module.BroadcastBaseMessage;
import ak.im.module.BroadcastCardMessage;
import ak.im.module.BroadcastFileMessage;
import ak.im.module.BroadcastImageMessage;
import ak.im.module.BroadcastTxtMessage;
import ak.im.module.BroadcastVideoMessage;
import ak.im.module.ChatMessage;
import ak.im.module.ThirdAppInfo;
import ak.im.module.User;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.uitls.GsonUtil;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.DateUtils;
import ak.im.utils.StringUtils;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Xml;
import com.asim.protobuf.Akeychat;

import common.Base64Codec;
import common.TextHelper;

import fc.b0_2;

import res.StringRes;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.util.PacketParserUtils;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.pjsip.pjsua2.app.AKCallInfo;
import org.xmlpull.v1.XmlPullParser;

import app.redpacket.RedPacketManager;

/**
 * Turns received XMPP stanzas into ChatMessage objects for single and group chats, and builds
 * broadcast messages from database rows.
 */
public class MessageManager {

    private List<ChatMessage> chatMessages;

    private ConcurrentHashMap<String, ThirdAppInfo> thirdAppInfos;

    /**
     * Builds a ChatMessage from a single-chat style stanza. Returns null for a null stanza, a
     * failed decryption or any exception during parsing.
     */
    private static ChatMessage parseChatTypeMessage(Message stanza) {
        if (stanza == null) {
            Log.w("MessageManager", "raw message is null ,cancel parse");
            return null;
        }
        try {
            String from = getJid(stanza, true);
            String fromHD = getResource(stanza);
            // Every sender whose jid contains "customerservice" is folded into one jid, so all
            // such agents share one conversation.
            if (from.contains("customerservice")) {
                from = StringUtils.getJidByName("customerservice");
            }
            Map<String, Object> properties = JivePropertiesManager.getProperties(stanza);
            String id = (String) properties.get("message.prop.id");
            ChatMessage chatMessage = new ChatMessage();
            String type = (String) properties.get("message.prop.type");
            String ctrlMsgType = (String) properties.get("message.prop.ctrl.msgtype");
            String time = (String) properties.get("message.prop.time");
            String destroy = (String) properties.get("message.prop.destroy");
            String security = (String) properties.get("message.prop.security");
            String chatType = (String) properties.get("message.prop.chattype");
            String timestamp = (String) properties.get("message.prop.timestamp");
            String srcDevice = (String) properties.get("message.prop.source_device");
            String refUid = (String) properties.get("message.prop.ref_uid");
            String refSrc = (String) properties.get("message.prop.ref_src");
            String refBody = (String) properties.get("message.prop.ref_body");
            String oriMsgHead = (String) properties.get("message.prop.ref_original_msg_head");
            String oriMsgType = (String) properties.get("message.prop.ref_original_msg_type");
            String seqStr = (String) properties.get("message.prop.seqNo");
            String mimoChatType = (String) properties.get("message.prop.type.mimoTalk");
            String mimoAddress = (String) properties.get("message.prop.type.mimoAddress");
            if (properties.containsKey("message.prop.bot_msgtype")) {
                chatMessage.setBot_type((String) properties.get("message.prop.bot_msgtype"));
            } else {
                chatMessage.setBot_type("");
            }
            if (properties.containsKey("message.prop.bot_original_msgid")) {
                chatMessage.setBot_original_msg((String) properties.get("message.prop.bot_original_msgid"));
            } else {
                chatMessage.setBot_original_msg("");
            }
            // A missing seqNo becomes "-1", the same value used below when parsing fails, so -1
            // marks an unknown sequence.
            String seqNo;
            if (seqStr == null) {
                seqNo = "-1";
            } else {
                seqNo = seqStr;
            }

            // encryptVer may arrive as Long or String; absence or any other type leaves -1. A
            // non-numeric string throws, and the outer catch then drops the message.
            Object verStr = properties.get("message.prop.encryptVer");
            long encryptVer = -1;
            if (verStr instanceof Long) {
                encryptVer = (long) verStr;
            } else if (verStr instanceof String) {
                encryptVer = Long.parseLong((String) verStr);
            }


            // A missing send time falls back to the local current time, and a missing timestamp is
            // derived from that time, so both are always set.
            if (time == null || time.length() == 0) {
                time = DateUtils.getCurDateStr();
            }
            if (timestamp == null || timestamp.isEmpty()) {
                timestamp = DateUtils.dateToStr(time);
            }
            chatMessage.setMimoTalkChatType(mimoChatType);
            chatMessage.setMimoTalkAddress(mimoAddress);
            chatMessage.setTime(time);
            chatMessage.setTimestamp(timestamp);

            String with = (String) properties.get("message.prop.with");
            String to = stanza.getTo().toString();
            String userName = UserManager.getInstance().getUserNameByJid(from);
            // A message whose sender is the logged-in account is an echo of the user's own
            // message, so it is stored as sent and already read.
            boolean isReadOnly = AccountManager.getInstance().getUsername().equals(userName);
            // On the feedback-master account the rule changes: only messages from "operator" count
            // as the user's own.
            if ("feedback".equals(chatType) && AccountManager.getInstance().isFeedBackMaster()) {
                isReadOnly = "operator".equals(userName);
            }

            if (isReadOnly) {
                chatMessage.setDir("send_message");
                chatMessage.setReadStatus("read");

            } else {
                chatMessage.setDir("recv_message");
            }
            // For received messages the conversation peer is the sender; for the user's own echoes
            // it comes from message.prop.with.
            if (!isReadOnly)
                with = from;

            Log.debug("MessageManager", "lwxfeed before with is " + with + ",from " + from +
                    ",to " + to + ",chattype " + chatType + ",from name is " + userName);
            // The master side files a feedback message under the non-operator party, every other
            // account under the operator party.
            if ("feedback".equals(chatType)) {
                boolean isMsgFromOperator = from.contains("operator");
                if (!isReadOnly) {
                    if (AccountManager.getInstance().isFeedBackMaster()) {
                        with = UserManager.getFeedBackWithByJid(isMsgFromOperator ? to : from);
                    } else {
                        with = UserManager.getFeedBackWithByJid(isMsgFromOperator ? from : to);
                    }
                }
                Log.debug("MessageManager", "lwxfeed with is " + with);
            }
            // Without a resource the device comes from the source_device property; the assistant
            // account always gets an empty device.
            if (fromHD == null || fromHD.equals("")) {
                if (AkeyChatUtils.isAKeyAssistant(from)) {
                    fromHD = "";
                } else {
                    fromHD = srcDevice;
                }
            }

            chatMessage.setUniqueId(id);
            chatMessage.setFrom(from);
            chatMessage.setFromHD(fromHD);
            chatMessage.setWith(with);
            chatMessage.setDestroy(destroy);
            chatMessage.setChatType(chatType);
            long seq;
            // A bad seqNo is logged and stored as -1 instead of dropping the message.
            try {
                seq = Long.parseLong(seqNo);
            } catch (Exception e) {
                seq = -1;
                e.printStackTrace();
                Log.w("MessageManager", "seq no is illegal this message is:" + stanza.toXML());
            }
            chatMessage.setmSeqNO(seq);

            // Any security value containing "encryption" takes the decryption branch.
            boolean needDecrypted = security.contains("encryption");
            setSecurity(chatMessage, needDecrypted);
            String content;
            String refAttachmentSource = null;
            // Three decryption paths follow. Without a usable akey property the body is kept as
            // sent, which covers older app versions. An encryptVer known to AKeyManager means a
            // Base64 E2E protobuf. Otherwise a working AKey decrypts the body with the akey
            // property. With no working AKey the ciphertext is stored hidden.
            if (needDecrypted) {
                String aKey = (String) properties.get("message.prop.akey");
                // An akey that reads as the text "null" is handled the same as a missing one.
                if (aKey == null || aKey.contains("null")) {
                    Log.i("MessageManager", "recv encr message from old app ver  user");
                    content = stanza.getBody();
                    chatMessage.setSecurity(security);
                    if (TextUtils.isEmpty(refBody)) {
                        refBody = null;
                    }
                } else {
                    Log.i("MessageManager", "receive encryption message and aKey online, decrypt it,ver:" + encryptVer);
                    if (AKeyManager.getInstance().isIncluded(encryptVer)) {
                        byte[] buf = Base64Codec.decode(stanza.getBody());
                        chatMessage.setE2EMessage(Akeychat.E2EMessage.parseFrom(buf));
                        chatMessage.setEncryptVer(encryptVer);
                        User withUser = UserManager.getInstance().getUserInfoByName(UserManager.getInstance().getUserNameByJid(with), true, false);
                        // decryptSingle returns content first, then an optional reply body, then
                        // an optional reply attachment source; a null result drops the whole
                        // message.
                        String[] contents = AKeyManager.getInstance().decryptSingle(withUser, chatMessage, refBody, oriMsgHead);
                        if (contents == null) {
                            Log.w("MessageManager", "decrypt msg failed or exception");
                            return null;
                        }

                        content = contents[0];
                        // A one-element result clears refBody, so a stale encrypted reference is
                        // never shown; three elements also fill refAttachmentSource.
                        if (contents.length > 1) {
                            refBody = contents[1];
                        } else {
                            refBody = null;
                        }
                        if (contents.length > 2)
                            refAttachmentSource = contents[2];
                    } else if (AKeyManager.getInstance().getWorkingAKey() != null) {
                        User fromUser;
                        if (!isReadOnly) {
                            fromUser = UserManager.getInstance().getUserInfoByName(userName);
                        } else {
                            fromUser = UserManager.getInstance().getUserMe();
                        }
                        content = AKeyManager.getInstance().decryptData(fromUser, stanza.getBody(), aKey).trim();
                        if (!TextUtils.isEmpty(refBody)) {
                            refBody = AKeyManager.getInstance().decryptData(fromUser, refBody, aKey).trim();
                        } else {
                            refBody = null;
                        }
                    } else {
                        Log.i("MessageManager", "receive encryption message and aKey offline, save the raw data.");
                        content = stanza.getBody();
                        chatMessage.setSecurity("raw_encryption");
                        chatMessage.setStatus("hide");
                        if (TextUtils.isEmpty(refBody)) {
                            refBody = null;
                        }
                    }
                    chatMessage.setSecurity(security);
                }

            } else {
                content = stanza.getBody();
                chatMessage.setSecurity(security);
                if (TextUtils.isEmpty(refBody)) {
                    refBody = null;
                }
            }
            chatMessage.setContent(content);

            // ctrlMsgType selects the display type. Notifications are matched by property type
            // plus sender prefix instead, and anything unmatched is plain text.
            if ("card".equals(ctrlMsgType)) {
                chatMessage.setType("card");
                chatMessage.loadsCardInfo(content);
            } else if ("articles".equals(ctrlMsgType)) {
                chatMessage.setType("articles");
            } else if ("ak_call".equals(ctrlMsgType)) {
                chatMessage.setType("ak_call");
                // Content is expected to be AKCallInfo JSON; malformed JSON throws and the outer
                // catch returns null.
                AKCallInfo callInfo = GsonUtil.akGson().fromJson(content, AKCallInfo.class);
                chatMessage.setCallInfo(callInfo);
            } else if ("webpage".equals(ctrlMsgType)) {
                chatMessage.loadShareInfoFromContent(chatMessage.getContent());
                chatMessage.setType(ctrlMsgType);
            } else if ("message.prop.type.notification".equals(type) && from.startsWith("notification_workflow")) {
                //表示是审批的提醒消息，需要单独处理
                chatMessage.setChatType("approval_notice");
                chatMessage.setType("notification");//表示是通知消息，而不是聊天类型的消息
                chatMessage.setApprovalNoticeInfo(content);
            } else if ("message.prop.type.notification".equals(type) && from.startsWith("notification_friendsandmucrooms")) {
                //好友与群组相关的通知消息
                chatMessage.setChatType("session_type_notification");
                String rawNotifyType = (String) properties.get("message.prop.notification.msgtype");
                chatMessage.setType(rawNotifyType);
                chatMessage.setNotificationBean(content, rawNotifyType);
            } else if ("redpocket".equals(ctrlMsgType)) {
                chatMessage.setType("redpocket");
                chatMessage.setRedPacketMessageBody(GsonUtil.akGson().fromJson(content, RedPacketMessageBody.class));
            } else if ("tips_redpocket".equals(ctrlMsgType)) {
                chatMessage.setRedPacketTipsBody(RedPacketManager.newInstance().parseTips(chatMessage.getContent()));
                chatMessage.setType("tips_redpocket");
            } else {
                chatMessage.setType("text");
            }
            if(!"raw_encryption".equals(chatMessage.getSecurity())) {
                chatMessage.setStatus("success");
                Log.i("MessageManager","get message status success");
            }
            attachReplyReference(chatMessage, refUid, refSrc, refBody, oriMsgType, refAttachmentSource);
            // Topics are extracted from the final content, after decryption and type handling.
            getInstance().handleTopicInText(chatMessage.getContent(), chatMessage.getWith(), chatMessage.getChatType());
            return chatMessage;
        } catch (Exception e) {
            Log.e("MessageManager", "parse received txt-like message error.");
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Maps one broadcast-table row to the subclass chosen by msg_content_type.
     */
    private BroadcastBaseMessage assembleBroadcastMessage(Cursor queryCursor) {
        if (queryCursor == null) {
            new Exception("cursor is null assemble chat-msg failed").printStackTrace();
            return null;
        }
        // Column indexes are resolved from the first cursor only, so every cursor passed here must
        // share that column layout.
        if (!CursorColumns.isInilize) {
            CursorColumns.initColumns((short) queryCursor.getColumnIndex("_id"),
                    (short) queryCursor.getColumnIndex("msg_content_type"),
                    (short) queryCursor.getColumnIndex("timestamp"),
                    (short) queryCursor.getColumnIndex("destroy"),
                    (short) queryCursor.getColumnIndex("broadcast_attach"),
                    (short) queryCursor.getColumnIndex("targets"));

        }
        BroadcastBaseMessage base = null;
        long id = queryCursor.getLong(CursorColumns.ID);
        String contentType = queryCursor.getString(CursorColumns.MSG_CONTENT_TYPE);
        long timestamp = queryCursor.getLong(CursorColumns.TIMESTAMP);
        String destroy = queryCursor.getString(CursorColumns.DESTROY);
        String attach = queryCursor.getString(CursorColumns.ATTACH);
        String targets = queryCursor.getString(CursorColumns.TARGETS);
        if ("text".equals(contentType)) {
            base = new BroadcastTxtMessage(contentType, timestamp, destroy, attach, targets);

        } else if ("image".equals(contentType)) {
            base = new BroadcastImageMessage(contentType, timestamp, destroy, attach, targets);

        } else if ("video".equals(contentType)) {
            base = new BroadcastVideoMessage(contentType, timestamp, destroy, attach, targets);
        } else if ("audio".equals(contentType)) {
            base = new BroadcastAudioMessage(contentType, timestamp, destroy, attach, targets);
        } else if ("file".equals(contentType)) {
            base = new BroadcastFileMessage(contentType, timestamp, destroy, attach, targets);
        } else if ("card".equals(contentType)) {
            base = new BroadcastCardMessage(contentType, timestamp, destroy, attach, targets);
        }
        base.setId(id);
        return base;

    }

    /**
     * The whole list is emitted as a single item, then the stream completes.
     */
    private void emitBroadcastMessages(b0_2 emitter) throws Exception {
        List<BroadcastBaseMessage> ret = getBroadcastMessageList();
        emitter.onNext(ret);
        emitter.onComplete();
    }


    private HashMap<String, HashMap<String, HashMap<String, String[]>>> nestedCacheMap = new HashMap<>();

    /**
     * Returns null when the request throws. A parsed list is saved together with the requested
     * range before it is returned.
     */
    private static List<ChatMessage> pullGroupMessages(String with, long startSeq, long count) {
        Log.i("MessageManager", "start pull group message,session id:" + with + ",startSeqNO:" + startSeq + ",offset:" + count);
        List<ChatMessage> msgList = null;
        Akeychat.ChatSessionMessageGetResponse response = null;
        try {
            response = getChatSessionResponse(with, startSeq, count);
        } catch (Exception e) {
            Log.w("MessageManager", "get response is null");
            e.printStackTrace();
            return null;
        }
        msgList = parseSessionMessages(response, "group");
        if (msgList != null) {
            batchSaveMessages(msgList, startSeq, count);
        }
        Log.i("MessageManager", "pull message count:" + (msgList == null ? 0 : msgList.size()));
        return msgList;
    }

    /**
     * 解析群组聊天的消息
     *
     * @param download true表示下载附件,false表示不下载附件
     */
    public static ChatMessage parseGroupChatMessage(Stanza packet, boolean download) {

        if (!(packet instanceof Message)) {
            Log.w("MessageManager", "packet is not message cancel parse single message");
            return null;
        }
        Message message = (Message) packet;
        ChatMessage chatMessage = null;
        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        String type = (String) properties.get("message.prop.type");
        String ctrlMsgType = (String) properties.get("message.prop.ctrl.msgtype");
        // Each equals is null-safe, so missing properties fall through to later branches. Group
        // calls use ak_mcu_call, while single chats use ak_call.
        if ("message.prop.type.chat".equals(type) | "card".equals(ctrlMsgType)
                | "articles".equals(ctrlMsgType) |
                "webpage".equals(ctrlMsgType) | "redpocket".equals(ctrlMsgType)
                | "tips_redpocket".equals(ctrlMsgType) | "ak_mcu_call".equals(ctrlMsgType)) {
            //如果是一般的消息
            chatMessage = buildChatMessage(message);

        } else if ("muc_signin".equals(ctrlMsgType)) {
            //签到类型的消息
            chatMessage = parseSignInMessage(message);
        } else if ("screenshot".equals(ctrlMsgType)) {
            //截屏类型的消息
            chatMessage = parseGroupScreenShotMessage(message);

        } else if ("image".equals(ctrlMsgType) | "audio".equals(ctrlMsgType)
                | "video".equals(ctrlMsgType) | "file".equals(ctrlMsgType)) {
            //如果是文件类型的消息
            chatMessage = parseChatMessage(message);
            // The attachment is fetched synchronously on the calling thread, and only when
            // download is true.
            if (download) {
                FileUtil.downloadMessageAttachmentSync(chatMessage);
            }

        } else if ("muc_vote".equals(ctrlMsgType) | "muc_review".equals(ctrlMsgType)) {
            //如果是投票，评审类型消息
            chatMessage = parseSelroZaReviewMessage(message);
        } else {
            chatMessage = parseUnknownMessage(message);
            Log.w("MessageManager", "unknown mesage:" + message.toXML());
        }

        // Any branch that yields null falls back to parseUnknownMessage, so the caller still gets
        // a representation of the packet.
        if (chatMessage == null) {
            chatMessage = parseUnknownMessage(message);
            Log.w("MessageManager", "unknown mesage:" + message.toXML());
        }
        return chatMessage;
    }

    /**
     * 这个方法用于解析群组消息中的截屏消息
     */
    public static ChatMessage parseGroupScreenShotMessage(Message message) {
        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        String from = getJid(message, true);
        String time = (String) properties.get("message.prop.time");
        String with = (String) properties.get("message.prop.with");
        String chatType = (String) properties.get("message.prop.chattype");
        String id = (String) properties.get("message.prop.id");
        String timestamp = (String) properties.get("message.prop.timestamp");
        String seqNo = (String) properties.get("message.prop.seqNo");
        String body = message.getBody();
        long seqNOLong;
        try {
            seqNOLong = Long.parseLong(seqNo);
        } catch (Exception e) {
            e.printStackTrace();
            seqNOLong = -1;
            Log.w("MessageManager", "this message is:" + message.toXML());
        }
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.setmSeqNO(seqNOLong);
        chatMessage.setUniqueId(id);
        chatMessage.setDir("recv_message");
        chatMessage.setFrom(from);
        chatMessage.setWith(with);
        chatMessage.setType("tips");
        chatMessage.setDestroy("never_burn");
        chatMessage.setChatType(chatType);
        chatMessage.setSecurity("plain");
        // Only the bodies "group_chat" and "burn_message" produce text and force the group chat
        // type; other bodies leave the content unset.
        if ("group_chat".equals(body)) {
            chatMessage.setChatType("group");
            chatMessage.setContent(StringUtils.getStrByResId(StringRes.you_recv_a_screenshot_group));
        } else if ("burn_message".equals(body)) {
            chatMessage.setChatType("group");
            chatMessage.setContent(StringUtils.getStrByResId(StringRes.you_recv_a_screenshot_burn));
        }
        chatMessage.setStatus("success");

        // The same time fallback as single chat, but logged as an error here.
        if (time == null || time.length() == 0) {
            time = DateUtils.getCurDateStr();
            Log.e("MessageManager", "time is error!  local time:" + time);
        }
        if (timestamp == null || timestamp.isEmpty()) {
            timestamp = DateUtils.dateToStr(time);
        }
        chatMessage.setTime(time);
        chatMessage.setTimestamp(timestamp);
        return chatMessage;
    }


    /**
     * 解析群聊天服务器发送过来的评审（包括投票类型的）消息
     */
    public static ChatMessage parseSelroZaReviewMessage(Message packet) {
        String content = packet.getBody();
        ChatMessage chatMessage = new ChatMessage();
        try {
            Map<String, Object> properties = JivePropertiesManager.getProperties(packet);
            String from = getJid(packet, true);
            // The user name is the part before "@", e.g. "u1@host" gives "u1".
            String userName = from.split("@")[0];
            String with = (String) properties.get("message.prop.with");
            String ctrlMsgType = (String) properties.get("message.prop.ctrl.msgtype");
            String chatType = (String) properties.get("message.prop.chattype");
            String id = (String) properties.get("message.prop.id");
            String timestamp = (String) properties.get("message.prop.timestamp");
            String seqNo = (String) properties.get("message.prop.seqNo");
            // The timestamp is required here; a missing or non-numeric value throws, and the
            // method returns null. The display time is derived from it, the reverse of the other
            // parsers.
            long time = Long.parseLong(timestamp);
            // Encryption is decided locally from chat type and peer, not read from a message
            // property.
            boolean needDecryption = AkeyChatUtils.needEncryption(chatType, with);
            if (AccountManager.getInstance().getUsername().equals(userName))
                chatMessage.setDir("send_message");
            else {
                chatMessage.setDir("recv_message");
                chatMessage.setReadStatus("unread");
            }
            long msgSeq;
            try {
                msgSeq = Long.parseLong(seqNo);
            } catch (Exception e) {
                msgSeq = -1;
                e.printStackTrace();
                Log.w("MessageManager", "this message is:" + packet.toXML());
            }
            chatMessage.setmSeqNO(msgSeq);
            chatMessage.setFrom(from);
            chatMessage.setType(ctrlMsgType);
            chatMessage.setDestroy("never_burn");
            chatMessage.setmAttention(TextHelper.getEmptyString());
            if ("muc_vote".equals(ctrlMsgType)) {
                chatMessage.setContent(content);
                chatMessage.loadVoteInfoFromContent(chatMessage.getContent());
            } else if ("muc_review".equals(ctrlMsgType)) {
                chatMessage.setContent(content);
                chatMessage.loadReviewInfoFromContent(chatMessage.getContent());
            }
            chatMessage.setTime(DateUtils.getDate(time));
            chatMessage.setTimestamp(time + TextHelper.getEmptyString());
            chatMessage.setSecurity(needDecryption ? "encryption" : "plain");
            setSecurity(chatMessage, needDecryption);
            chatMessage.setChatType(chatType);
            chatMessage.setWith(with);
            chatMessage.setUniqueId(id);
            return chatMessage;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }


    /**
     * Returns null unless the first parser event is a message start tag; any parse exception also
     * yields null.
     */
    public static Message parsePacket(String strPacket) {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(new StringReader(strPacket));
            int eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals(Message.ELEMENT)) {
                return PacketParserUtils.parseMessage(parser);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
            Log.w("MessageManager", "parse packet failed");
        }
        return null;
    }

    /**
     * 解析单聊时的消息
     *
     * @param download true表示下载附件,false表示不下载附件
     */
    public static ChatMessage parseSingleChatMessage(Stanza packet, boolean download) {
        if (!(packet instanceof Message)) {
            Log.w("MessageManager", "packet is not message cancel parse single message");
            return null;
        }
        Message message = (Message) packet;
        ChatMessage chatMessage = null;
        Map<String, Object> properties = JivePropertiesManager.getProperties(message);
        String type = (String) properties.get("message.prop.type");
        String ctrlMsgType = (String) properties.get("message.prop.ctrl.msgtype");
        // The sender id is needed before dispatch because notification types are routed by sender
        // prefix.
        String uid = getJid(message, true);
        // Chat, card, call, article, webpage, red packet and the two notification kinds share
        // parseChatTypeMessage; unmatched packets become unknown messages.
        if ("message.prop.type.chat".equals(type) | "card".equals(ctrlMsgType) |
                "ak_call".equals(ctrlMsgType) | "articles".equals(ctrlMsgType)
                | "webpage".equals(ctrlMsgType) | "redpocket".equals(ctrlMsgType)
                | "tips_redpocket".equals(ctrlMsgType) | ("message.prop.type.notification".equals(type) && uid.startsWith("notification_workflow"))
                | ("message.prop.type.notification".equals(type) && uid.startsWith("notification_friendsandmucrooms"))) {
            //如果是一般的消息
            chatMessage = parseChatTypeMessage(message);

        } else if ("screenshot".equals(ctrlMsgType)) {
            //截屏类型的消息
            chatMessage = parseSinglePlainMessage(message);

        } else if ("image".equals(ctrlMsgType) | "audio".equals(ctrlMsgType)
                | "video".equals(ctrlMsgType) | "file".equals(ctrlMsgType)) {
            //如果是文件
            chatMessage = parseRawMessage(message);
            // The attachment is fetched synchronously on the calling thread, and only when
            // download is true.
            if (download) {
                FileUtil.downloadMessageAttachmentSync(chatMessage);
            }
        } else {
            chatMessage = parseUnknownMessage(message);
            Log.w("MessageManager", "unknown mesage:" + message.toXML());
        }

        if (chatMessage == null) {
            chatMessage = parseUnknownMessage(message);
            Log.w("MessageManager", "unknown mesage:" + message.toXML());
        }
        return chatMessage;
    }

    // Column indexes of the broadcast table, looked up once from the first cursor
    private static class CursorColumns {
        static short ID = -1;
        static short MSG_CONTENT_TYPE=-1;
        static short TIMESTAMP=-1;
        static short DESTROY = -1;
        static short ATTACH = -1;
        static short TARGETS =-1;
        static boolean isInilize = false;

        /**
         * Arguments must come in the order id, content type, timestamp, destroy, attach, targets;
         * fewer than six throws before isInilize is set.
         */
        static void initColumns(short... columns) {
            ID = columns[0];
            MSG_CONTENT_TYPE = columns[1];
            TIMESTAMP = columns[2];
            DESTROY = columns[3];
            ATTACH = columns[4];
            TARGETS = columns[5];
            // The flag is set only after all six indexes are assigned.
            isInilize = true;
        }
    }
}
