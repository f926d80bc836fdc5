package ak.im.sdk.manager;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.PureLinkInfo;
import ak.im.module.User;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.uitls.GsonUtil;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.DateUtils;
import android.database.Cursor;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.asim.protobuf.Akeychat;

import codec.Base64Codec;

import fc.b0_2;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.jiveproperties.JivePropertiesManager;
import org.pjsip.pjsua2.app.AKCallInfo;

import app.redpacket.RedPacketManager;

public class MessageManager {

    //读取字段
    private static String getWithFromCursor(Cursor cursor, int idx) {
        return cursor.getString(cursor.getColumnIndex("with"));
    }

    /**
     * A null response returns null; otherwise the messages are parsed for the given session type.
     */
    private static List<ChatMessage> parseSessionMessages(Akeychat.ChatSessionMessageGetResponse getResponse, String sessionType) {
        if (getResponse == null) {
            Log.w("MessageManager", "response is null parse session message failed");
            return null;
        }
        return parseIMMessages(getResponse.getMsgsList(), sessionType);
    }

    /**
     * Emits exactly one value and then completes.
     */
    private static void emitPureLinkInfo(PureLinkInfo pureLinkInfo, b0_2 emitter) throws Exception {
        emitter.onNext(pureLinkInfo);
        emitter.onComplete();
    }


    /**
     * A null list returns null, not an empty list; null entries and messages that fail to parse
     * are skipped.
     */
    private static List<ChatMessage> parseIMMessages(List<Akeychat.IMMessage> msgs, String sessionType) {
        if (msgs == null) {
            Log.w("MessageManager", "we query nothing message");
            return null;
        }
        List<ChatMessage> retData = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        for (Akeychat.IMMessage imMessage : msgs) {
            if (imMessage == null) {
                Log.w("MessageManager", "im msg is null skip it");
                continue;
            }
            // Content is trimmed before it is parsed as a packet.
            Message imsg = MessageManager.parsePacket(imMessage.getContent().trim());
            ChatMessage chatMessage = null;
            if ("single".equals(sessionType)
                    || "channel".equals(sessionType)
                    || "bot".equals(sessionType)
                    || "approval_notice".equals(sessionType)
                    || "session_type_notification".equals(sessionType)
                    || "feedback".equals(sessionType)) {
                Log.debug("lwxfeed", "msg is " + imsg.toXML());
                chatMessage = MessageManager.parseSingleChatMessage(imsg, false);
            } else if ("group".equals(sessionType)) {
                chatMessage = MessageManager.parseGroupChatMessage(imsg, false);
            }
            // A session type outside the listed ones also leaves this null, so such messages are
            // skipped.
            if (chatMessage == null) {
                Log.w("MessageManager", "after parse content ,chat message is null,seqNO:" + imMessage.getSeqNo() + ",im msg:" + imMessage.toString());
                continue;
            }
            long seqNO = chatMessage.getmSeqNO();


            //将msg的状态转化为内部使用的状态

            chatMessage.setReadStatus(transformMessageStatus(imMessage.getStatus(), "send_message".equals(chatMessage.getDir())));

            // A message without a sequence number is still kept; it is only logged.
            if (-1 == seqNO) {
                Log.w("MessageManager", "this message seqNO is empty," + imsg.toXML());
            }
            retData.add(chatMessage);
        }
        long endTime = System.currentTimeMillis();
        long consumeTimeMS = endTime - startTime;
        Log.i("MessageManager", "check parse msg,consume time:" + consumeTimeMS + ",count:" + retData.size());
        return retData;
    }


    private static ChatMessage buildChatMessage(Message imsg)
    {
        Map<String, Object> properties = JivePropertiesManager.getProperties(imsg);
        String from = MessageManager.getJid(imsg,true);
        // Only the local part before "@" is compared with the username; a JID without "@" is
        // compared whole.
        String jid = from.split("@")[0];
        String timestamp = (String) properties.get("message.prop.time");
        String with = (String) properties.get("message.prop.with");
        String msgType = (String) properties.get("message.prop.ctrl.msgtype");
        String destroy = (String) properties.get("message.prop.destroy");
        String attention = (String) properties.get("message.prop.attention");
        String beAtJids = (String) properties.get("message.prop.at");
        String security = (String) properties.get("message.prop.security");
        String chatType = (String) properties.get("message.prop.chattype");
        String uniqueID = (String) properties.get("message.prop.id");
        String serverReceiveTime = (String) properties.get("message.prop.timestamp");
        String from_hd = (String) properties.get("message.prop.source_device");
        String refUniqueID = (String) properties.get("message.prop.ref_uid");
        String refSource = (String) properties.get("message.prop.ref_src");
        String refContent = (String) properties.get("message.prop.ref_body");
        String refImMsgHead = (String) properties.get("message.prop.ref_original_msg_head");
        String refImMsgType = (String) properties.get("message.prop.ref_original_msg_type");
        String seqNO = (String) properties.get("message.prop.seqNo");
        Object version = properties.get("message.prop.encryptVer");
        long encryptVer;
        // encryptVer may arrive as a Long or a String; anything else gives -1, while a non-numeric
        // String throws.
        if (version instanceof Long) {
            encryptVer = (Long) version;
        } else if (version instanceof String) {
            encryptVer = Long.parseLong((String) version);
        } else {
            encryptVer = -1;
        }
        ChatMessage message = new ChatMessage();
        Log.i("MessageManager", "ctrl type:" + msgType + "," + properties.get("message.prop.im.msgtype"));
        message.setUniqueId(uniqueID);
        boolean isSendMessage;
        // Messages from this account are outgoing and start as read.
        if (AccountManager.getInstance().getUsername().equals(jid)) {
            message.setDir("send_message");
            message.setReadStatus("read");
            isSendMessage = true;
        } else {
            message.setDir("recv_message");
            isSendMessage = false;
        }
        long seqNOInLong;
        String body;
        String refContentWithNoDecrypt = null;

        // A missing or non-numeric seqNo becomes -1.
        try {
            seqNOInLong = Long.parseLong(seqNO);
        } catch (Exception e) {
            e.printStackTrace();
            seqNOInLong = -1;
            Log.w("MessageManager", "this message is:" + imsg.toXML());
        }
        message.setmSeqNO(seqNOInLong);
        message.setFrom(from);
        message.setWith(with);
        message.setDestroy(destroy);
        message.setmAttention(attention);
        message.setFromHD(from_hd);
        //这里末尾@的人是我，客户端伪造一个，
        if ("attention".equals(attention) && !isSendMessage) {
            beAtJids = "[\"" + AccountManager.getInstance().getUsername() + "\"]";
        }
        try {
            message.setmBeAtJidsList((JSONArray) JSON.parse(beAtJids));
        } catch (JSONException e) {
            Log.w("MessageManager", "recv one at_message,parse be at jids failed");
        }
        message.setChatType(chatType);
        // The security property must be present; a missing value throws here, outside the try
        // below, so the whole call fails rather than returning null.
        boolean isEncryptionType = security.contains("encryption");
        boolean isMsgHiden = false;
        if (isEncryptionType) {//如果是加密
            Group group;
            User messageUserInfo;
            try {
                GroupManager groupManager = GroupManager.getInstance();
                // Encrypted messages need their group, found through the with property; without it
                // the message is dropped.
                group = groupManager.getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(with));
                if (group != null) {
                    if (!isSendMessage) {
                        UserManager userManager = UserManager.getInstance();
                        messageUserInfo = userManager.getUserInfoByName(jid, AKeyManager.getInstance().isIncluded(encryptVer),
                                !AKeyManager.getInstance().isIncluded(encryptVer));
                    } else {
                        messageUserInfo = UserManager.getInstance().getUserMe();
                    }

                    String akey = (String) properties.get("message.prop.akey");
                    // An absent akey, or one containing "null", takes the else branch, which keeps
                    // the body as sent.
                    if ((akey != null) && (!akey.contains("null"))) {
                        Log.i("MessageManager", "recv encryption  message and akey online, decrypt it.");
                        //数据被akey加密，使用akey解密
                        if (AKeyManager.getInstance().isIncluded(encryptVer)) {
                            // The body is a Base64 protobuf E2EMessage; it and encryptVer are set
                            // on the message before decryptGroup, which receives that message.
                            message.setE2EMessage(Akeychat.E2EMessage.parseFrom(Base64Codec.decode(imsg.getBody())));
                            message.setEncryptVer(encryptVer);
                            String[] originalContent = AKeyManager.getInstance().decryptGroup(group, message, refContent, refImMsgHead);
                            if (originalContent == null) {
                                Log.w("MessageManager", "decrypt group text failed");
                                return null;
                            }
                            // decryptGroup's result holds the body at index 0, the decrypted reply
                            // text at 1 and the reference content at 2; missing entries become
                            // null.
                            body = originalContent[0];
                            refContentWithNoDecrypt = (originalContent.length > 1) ? originalContent[1] : null;
                            refContent = (originalContent.length > 2) ? originalContent[2] : null;
                        } else if (AKeyManager.getInstance().getWorkingAKey() == null) {
                            Log.i("MessageManager", "recv encryption file message and akey offline, save the raw data.");
                            isMsgHiden = true;
                            body = imsg.getBody();
                            message.setSecurity("raw_encryption");
                            if (!TextUtils.isEmpty(refContent)) {
                                refContentWithNoDecrypt = refContent;
                                refContent = null;
                            }
                        } else {
                            body = AKeyManager.getInstance().decryptData(messageUserInfo, imsg.getBody(), akey);
                            body = body.trim();
                            message.setSecurity(security);
                            if (!TextUtils.isEmpty(refContent)) {
                                refContentWithNoDecrypt = AKeyManager.getInstance().decryptData(messageUserInfo, refContent, akey);
                                refContentWithNoDecrypt = refContentWithNoDecrypt.trim();
                                refContent = null;
                            }
                        }
                    } else {
                        Log.i("MessageManager", "recv encr file message from old app ver " + messageUserInfo.getAppVer() + " user");
                        body = imsg.getBody();
                        message.setSecurity(security);
                        if (!TextUtils.isEmpty(refContent)) {
                            refContentWithNoDecrypt = refContent;
                            refContent = null;
                        }
                    }
                } else {
                    Log.w("MessageManager", "group is null maybe lost message:" + with);
                    return null;
                }

            } catch (AKeyManager.NoWorkingAKey e) {
                e.printStackTrace();
                isMsgHiden = true;
                body = imsg.getBody();
                message.setSecurity("raw_encryption");
                refContentWithNoDecrypt = null;
                refContent = null;
            } catch (AKeyManager.NoUser noUser) {
                noUser.printStackTrace();
                isMsgHiden = true;
                body = imsg.getBody();
                message.setSecurity("raw_encryption");
                refContentWithNoDecrypt = null;
                refContent = null;
            } catch (Exception e) {
                Log.e("MessageManager", "decrypt the received g-t message error:" + imsg.toXML());
                AkeyChatUtils.logException(e);
                return null;
            }

        } else {
            // Unencrypted path: the reply text is used as-is, so refContent moves into
            // refContentWithNoDecrypt and refContent is cleared.
            body = imsg.getBody();
            message.setSecurity(security);
            refContentWithNoDecrypt = refContent;
            refContent = null;
        }
        //被@列表中包含自己时，只保留自己
        String atjsonString = (message.getmBeAtJidsList() != null) ? message.getmBeAtJidsList().toString() : "";
        if (atjsonString.contains(AccountManager.getInstance().getUsername())) {
            beAtJids = "[\"" + AccountManager.getInstance().getUsername() + "\"]";
            try {
                message.setmBeAtJidsList((JSONArray) JSON.parse(beAtJids));
            } catch (JSONException e) {
                Log.w("MessageManager", "recv one at_message,parse be at jids failed");
            }
        }


        // Content is set before the type switch because the webpage and tips_redpocket branches
        // read it back through getContent().
        message.setContent(body);
        if ("card".equals(msgType)) {//名片类型
            message.setType("card");
            message.loadsCardInfo(body);
        }else if("articles".equals(msgType)){//文章类型
            message.setType("articles");
        } else if ("webpage".equals(msgType)) {//丰富分享连接
            message.loadShareInfoFromContent(message.getContent());
            message.setType(msgType);
        } else if ("redpocket".equals(msgType)) {//红包消息
            message.setType(msgType);
            message.setRedPacketMessageBody(GsonUtil.akGson().fromJson(body, RedPacketMessageBody.class));
        } else if ("ak_mcu_call".equals(msgType)) {//多人通话消息
            message.setType("ak_mcu_call");
            message.setCallInfo(GsonUtil.akGson().fromJson(body, AKCallInfo.class));
        } else if ("tips_redpocket".equals(msgType)) {//红包提醒消息
            message.setRedPacketTipsBody(RedPacketManager.newInstance().parseTips(message.getContent()));
            message.setType(msgType);
        } else {
            message.setType("text");
        }
        setSecurity(message, isEncryptionType);
        // A reply reference is attached only when its id, source and reply text are all non-empty.
        if (!TextUtils.isEmpty(refUniqueID) && !TextUtils.isEmpty(refSource) && !TextUtils.isEmpty(refContentWithNoDecrypt)) {
            //需要处理消息引用
            Log.i("MessageManager", "recv reply-message and package local message.");
            // Marks replies whose quoted source is the current user.
            if (AccountManager.getInstance().getUsername().equals(refSource.split("@")[0])) {
                message.setReplyInfo("replyMe");
            }

            attachReplyReference(message, refUniqueID, refSource, refContentWithNoDecrypt, refImMsgType, refContent);
        }
        // Hidden means ciphertext was kept instead of plain text.
        if (isMsgHiden) {
            message.setStatus("hide");
        } else {
            message.setStatus("success");
        }


        // A missing send time falls back to the local current time.
        if (timestamp == null || timestamp.length() == 0) {
            timestamp = DateUtils.getCurDateStr();
            Log.e("MessageManager", "time is error!  local time:" + timestamp);
        }
        // The server time falls back to the send time, which is always set by now.
        if (serverReceiveTime == null || serverReceiveTime.isEmpty()) {
            serverReceiveTime = DateUtils.dateToStr(timestamp);
        }
        message.setTime(timestamp);
        message.setTimestamp(serverReceiveTime);
        // Runs last so it sees the final content, with and chat type.
        getInstance().handleTopicInText(message.getContent(), message.getWith(), message.getChatType());
        return message;
    }
}
