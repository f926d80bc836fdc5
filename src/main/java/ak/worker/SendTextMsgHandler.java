/*
 * Sends one chat message as an XMPP chat stanza to the peer of a ChatMessage. execute first logs
 * feedback statistics, then optionally waits a configured interval. It then either drops the
 * message (sensitive content, or a feedback "card") or works out the destination JID and builds a
 * Message with string properties. The body is encrypted unless security is "plain" or the receiver
 * is the assistant, and the stanza is sent over the shared XMPP connection. Outcomes from the
 * encryption step onward go to resultListener with a null response; dropped messages only post a
 * MessageDeletedEvent.
 */
package ak.worker;

import app.chat.handler.SentResultListener;

import ak.im.module.ChatMessage;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;

import android.text.TextUtils;

import event.MessageDeletedEvent;
import event.ToastEventFactory;


import java.util.HashMap;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;
import ak.im.R;

/**
 * 发送文字消息
 */
public class SendTextMsgHandler extends BaseFileMsgHandler {
    /**
     * May be null at construction, since the constructor passes "" to the superclass instead of
     * dereferencing it.
     */
    private final ChatMessage chatMessage;
    private XMPPConnection connection;
    /**
     * Set in execute to one of three forms: the assistant domain JID, a "ptn." JID for Mimo chats,
     * or the plain entity JID.
     */
    BareJid toJid;
    /**
     * Receives the final status through onSentResult: "error" on failure or "inprogress" once the
     * stanza was handed to the connection.
     */
    private final SentResultListener resultListener;

    public SendTextMsgHandler(ChatMessage newChatMessage, boolean forward, SentResultListener l) {
        super(forward, newChatMessage != null ? newChatMessage.getUniqueId() : "");
        this.chatMessage = newChatMessage;
        resultListener = l;
    }


    @Override
    public void execute() {
        //统计反馈消息数据
        try {
            // Statistics block for feedback chats; any exception in it, including a bad timestamp
            // parse, is printed and sending still continues.
            if (chatMessage != null && "feedback".equals(chatMessage.getChatType())) {
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                    // "t" is "1" when the logged-in account handles feedback, otherwise "0".
                    put("t", AccountManager.getInstance().canDealFeedback() ? "1" : "0");
                    // A feedback handler logs the peer's username; a feedback user logs its own
                    // username.
                    put("id", "feedback_" + (AccountManager.getInstance().canDealFeedback() ? UserManager.getInstance().getUserNameByJid(chatMessage.getWith()) : AccountManager.getInstance().getUsername()));//用户名
                    //反馈账号编号，未以反馈账号登录时为0
                    put("fr", AccountManager.getInstance().isLoginByFeedBack() ?
                        AccountManager.getInstance().getCurrentFeedbackCode() + "" : "0");
                }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FEEDBACK.getValue());
                //处理反馈且尚未回复过该用户
                if (AccountManager.getInstance().canDealFeedback()) {
                    String currentFeedbackPerson = UserManager.getInstance().getUserNameByJid(chatMessage.getWith());
                    // Only the first reply to each feedback person is timed; adding the person to
                    // the reply list afterwards stops later replies from logging again.
                    if (!AccountManager.getInstance().getFeedbackMasterReplyList().contains(currentFeedbackPerson)) {
                        long currentTime = Long.parseLong(MessageManager.getMinSeqVisibleMessage(chatMessage.getWith()).getTimestamp());
                        long feedbackTime = DateUtils.getRightTime();
                        // Reply delay is now minus the earliest visible message's timestamp, e.g.
                        // 61000 - 1000 = 60000.
                        long avgTime = feedbackTime - currentTime;
                        //统计反馈首次回复用时
                        AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                            put("id", "feedback_" + (UserManager.getInstance().getUserNameByJid(chatMessage.getWith())));//用户名
                            //反馈回复用时
                            put("tt", avgTime + "");
                        }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FEEDBACK_AVG.getValue());
                        AccountManager.getInstance().addToFeedbackMasterReplyList(currentFeedbackPerson);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.i("SendTextMsgHandler", "Handler execute:" + chatMessage.getWith());
        // Throttles sends by sleeping forwardInterval milliseconds when positive; an interrupted
        // sleep is printed and ignored.
        if (AKCAppConfiguration.INSTANCE.forwardInterval() > 0) {
            try {
                Thread.sleep(AKCAppConfiguration.INSTANCE.forwardInterval());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String receiver = chatMessage.getWith();
        connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        // Sensitive messages are deleted locally and the session's last message is refreshed; no
        // stanza is sent and resultListener is not called.
        if (AccountManager.getInstance().checkSensitive(chatMessage)) {
            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(app.AppContextProvider.get().getString(R.string.lng_sensitive_text_fobid_send_info)));
            Log.i("SendTextMsgHandler", "checkSensitive del msg is " + MessageManager.getInstance().delMessageByUniqueId(chatMessage.getUniqueId()));
            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(chatMessage);
            EventBusHelper.sendEvent(new MessageDeletedEvent(chatMessage));
            return;
        } else if ("feedback".equals(chatMessage.getChatType()) && "card".equals(chatMessage.getType())) {
            MessageManager.getInstance().delMessageByUniqueId(chatMessage.getUniqueId());
            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(chatMessage);
            EventBusHelper.sendEvent(new MessageDeletedEvent(chatMessage));
            try {
                FileUtil.uploadLogFile("error");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        if (AkeyChatUtils.isAKeyAssistant(receiver)) {
            receiver = "customerservice." + chatMessage.getWith().split("@")[1];
            toJid = UserManager.getDomainJid(receiver);
        } else if (!TextUtils.isEmpty(chatMessage.getMimoTalkChatType())) {//密密聊天
            toJid = UserManager.getEntityJid(chatMessage.getWith().split("@")[0] + "@ptn." + chatMessage.getWith().split("@")[1]);
        } else toJid = UserManager.getEntityJid(receiver);
        prepareSend();
        Message mSendMsg = new Message();
        // Lets the catch block queue the message for offline resend only when the stanza was fully
        // assembled.
        boolean built = false;
        try {
            // Any security value other than "plain", including null, takes the encryption branch.
            boolean useEncryption = !"plain".equals(chatMessage.getSecurity());
            mSendMsg.setType(Message.Type.chat);
            MessageManager.addProperty(mSendMsg, "message.prop.id", chatMessage.getUniqueId());
            String stringTime = chatMessage.getTime();
            // When no display time is stored, one is derived from the numeric timestamp.
            if (TextUtils.isEmpty(stringTime)) {

                stringTime = DateUtils.getDate(Long.parseLong(chatMessage.getTimestamp()));
            }
            if (chatMessage.isNewTransform())
                MessageManager.addProperty(mSendMsg, "message.prop.sign.type", "bulk_forward");
            MessageManager.addProperty(mSendMsg, "message.prop.time", stringTime);
            MessageManager.addProperty(mSendMsg, "message.prop.timestamp", chatMessage.getTimestamp());
            MessageManager.addProperty(mSendMsg, "message.prop.chattype", chatMessage.getChatType());
            MessageManager.addProperty(mSendMsg, "message.prop.destroy", chatMessage.getDestroy());
            MessageManager.addProperty(mSendMsg, "message.prop.with", receiver);
            String refUid = null;
            String refBody = null;
            String refSrc = null;
            byte[] refMsgHead = null;
            String refMsgType = null;
            // Quote (reference) fields are read from the attachment only for single and feedback
            // chats; other chat types add only the unstable-chat owner and session id when the
            // type is "unstable".
            if (!"single".equals(chatMessage.getChatType()) && !"feedback".equals(chatMessage.getChatType())) {
                if ("unstable".equals(chatMessage.getChatType())) {//无密聊天
                    MessageManager.addProperty(mSendMsg, "message.prop.unstablechatowner", chatMessage.getUnStableChatOwner());
                    MessageManager.addProperty(mSendMsg, "message.prop.unstable.sessionid", UnstableChatManager.getIntance().getmActiveUnstableChatID());
                }

            } else {
                if (chatMessage.getAttachment() != null) {
                    refUid = chatMessage.getAttachment().getRefUid();
                    refSrc = chatMessage.getAttachment().getRefSrc();
                    refBody = chatMessage.getAttachment().getRefBody();
                    refMsgHead = chatMessage.getAttachment().getRefMsgHead();
                    refMsgType = chatMessage.getAttachment().getRefMsgType();
                }
            }
            String originMsgHead = null;
            String originMsgBody = null;

            if (useEncryption) {
                // Messages to one's own JID encrypt for the local user; otherwise the contact
                // entry is used.
                User user = UserManager.getInstance().isUserMebyJID(chatMessage.getWith()) ? UserManager.getInstance().getUserMe() : UserManager.getInstance().getUserIncontacters(chatMessage.getWith());
                MessageManager.addProperty(mSendMsg, "message.prop.security", chatMessage.getSecurity());
                // The assistant always receives plain text, even when encryption was requested.
                if (!AkeyChatUtils.isAKeyAssistant(chatMessage.getWith())) {
                    MessageManager.addProperty(mSendMsg, "message.prop.akey", AKeyManager.getInstance().getWorkingAKey().getType());
                    MessageManager.addProperty(mSendMsg, "message.prop.encryptVer", 1L);

                    String[] encrypted = null;
                    try {
                        // The result holds the encrypted body at [0], the encrypted quote body at
                        // [1] and the quote head at [2]; a shorter array leaves the later fields
                        // null.
                        encrypted = AKeyManager.getInstance().encryptSingleText(user, chatMessage.getContent(), refBody, refMsgHead);
                    } catch (Exception e) {
                        AkeyChatUtils.logException(e);
                    }
                    // A null result, from failure or a logged exception, marks the message "error"
                    // and returns without sending.
                    if (encrypted != null) {
                        mSendMsg.setBody(encrypted[0]);
                        int extensionCount = encrypted.length;
                        originMsgBody = extensionCount > 1 ? encrypted[1] : null;
                        originMsgHead = extensionCount > 2 ? encrypted[2] : null;
                    } else {
                        Log.w("SendTextMsgHandler", "get illegal encrypted data cancel send");
                        chatMessage.setStatus("error");
                        resultListener.onSentResult(chatMessage, null);
                        return;
                    }
                } else {
                    //发送给客服助手时使用明文
                    Log.i("SendTextMsgHandler", "send to custom ");
                    MessageManager.addProperty(mSendMsg, "message.prop.security", "plain");
                    mSendMsg.setBody(chatMessage.getContent());
                    originMsgBody = TextUtils.isEmpty(refBody) ? null : refBody;
                }
            } else {
                MessageManager.addProperty(mSendMsg, "message.prop.security", "plain");
                mSendMsg.setBody(chatMessage.getContent());
                originMsgBody = TextUtils.isEmpty(refBody) ? null : refBody;

            }
            // Quote properties are added only when uid, source and body are all non-empty, so an
            // encrypted quote needs element [1].
            if (!(TextUtils.isEmpty(refUid) || TextUtils.isEmpty(refSrc) || TextUtils.isEmpty(originMsgBody))) {
                MessageManager.addProperty(mSendMsg, "message.prop.ref_uid", refUid);
                MessageManager.addProperty(mSendMsg, "message.prop.ref_src", refSrc);
                MessageManager.addProperty(mSendMsg, "message.prop.ref_body", originMsgBody);
                MessageManager.addProperty(mSendMsg, "message.prop.ref_original_msg_type", refMsgType);
            }
            //如果为通话请求，扩展增加键值对
            if ("ak_call".equals(chatMessage.getType())) {
                MessageManager.addProperty(mSendMsg, "message.prop.call_type", chatMessage.getCallInfo().getCallType());
            }
            // The quote head is only ever set from the encrypted result.
            if (!TextUtils.isEmpty(originMsgHead)) {
                MessageManager.addProperty(mSendMsg, "message.prop.ref_original_msg_head", originMsgHead);
            }
            //设置设备

            AbstractXMPPConnection con = XMPPConnectionManager.Companion.getInstance().getConnection();
            // The source device is the resource after "/" in the full JID, e.g. "u@d/phone" gives
            // "phone".
            if (con != null && con.getUser() != null) {
                String userInfo = con.getUser().toString();
                if (userInfo.contains("/")) {
                    MessageManager.addProperty(mSendMsg, "message.prop.source_device", userInfo.split("/")[1]);
                }
            }
            // Non-text types are flagged as control messages carrying their type; text is flagged
            // as a chat message.
            if (!"text".equals(chatMessage.getType())) {
                MessageManager.addProperty(mSendMsg, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(mSendMsg, "message.prop.ctrl.msgtype", chatMessage.getType());
            } else {
                MessageManager.addProperty(mSendMsg, "message.prop.im.msgtype", chatMessage.getType());
                MessageManager.addProperty(mSendMsg, "message.prop.type", "message.prop.type.chat");
            }


            // The stanza id matches "message.prop.id", so both carry the message's unique id.
            mSendMsg.setStanzaId(chatMessage.getUniqueId());


            mSendMsg.setTo(toJid);
            // Set before sendStanza so a send failure still queues the complete stanza.
            built = true;
            connection.sendStanza(mSendMsg);
            Log.i("SendTextMsgHandler", "end mSendMsg the getTime is " + chatMessage.getTime());
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
            Log.w("SendTextMsgHandler", "send message failure id is:" + chatMessage.getUniqueId());
            chatMessage.setStatus("error");
            //保存失败的消息
            if (built) {
                MessageReliabilityManager.getInstance().addOFFLineMessage(mSendMsg);
            }
            // Only a NotConnectedException triggers a reconnect; errors from the reconnect itself
            // are logged, and the failure is still reported.
            if (e instanceof SmackException.NotConnectedException) {
                try {
                    XMPPConnectionManager.Companion.getInstance().reconnect(false);
                } catch (Exception e1) {
                    AkeyChatUtils.logException(e1);
                }
            }
            resultListener.onSentResult(chatMessage, null);
            return;
        }
        // A successful sendStanza yields "inprogress" rather than a sent status, again with a null
        // response.
        chatMessage.setStatus("inprogress");
        resultListener.onSentResult(chatMessage, null);
    }

    /**
     * Returns null.
     */
    @Override
    protected AKeyManager.EncryptType getEncryptType() {
        return null;
    }
}
