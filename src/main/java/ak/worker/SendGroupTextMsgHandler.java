/*
 * Sends one ChatMessage to a group room as a groupchat stanza and reports the outcome through the
 * SentResultListener. execute first checks that the room is still known, then waits the configured
 * forward interval, drops the message if it is flagged sensitive, and checks that the user may
 * speak. It then sets the stanza's properties and encrypts the body and any quoted body unless
 * security is "plain", and sends through the MultiUserChat. A send reports "inprogress", and any
 * failure reports "error" through fail; a stanza that was fully built but failed to send is queued
 * with MessageReliabilityManager for resend.
 */
package ak.worker;

import android.text.TextUtils;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;

import ak.im.R;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;
import app.AppContextProvider;
import app.chat.handler.DbTask;
import app.chat.handler.SentResultListener;
import event.MessageDeletedEvent;
import event.ToastEventFactory;

/** Sends a text-like message to a group room (the group counterpart of SendTextMsgHandler). */
public class SendGroupTextMsgHandler implements DbTask {
    private static final String TAG = "SendGroupTextMsgHandler";
    private final ChatMessage message;
    private final boolean forward;
    private final SentResultListener listener;
    private final String with;

    public SendGroupTextMsgHandler(ChatMessage message, boolean forward, SentResultListener listener, String with) {
        this.message = message;
        this.forward = forward;
        this.listener = listener;
        this.with = with;
    }

    @Override
    public void execute() {
        // The group is found by the simple name derived from with; a null group leaves muc null,
        // so both cases end in fail.
        Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(with));
        MultiUserChat muc = group == null ? null : GroupManager.getInstance().getMUC(group.getName());
        if (muc == null) {
            Log.w(TAG, "group gone: " + with);
            fail();
            return;
        }
        // A positive interval blocks the calling thread before sending; an interrupt restores the
        // thread's flag and the send goes on.
        if (AKCAppConfiguration.INSTANCE.forwardInterval() > 0) {
            try {
                Thread.sleep(AKCAppConfiguration.INSTANCE.forwardInterval());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // A sensitive message is not sent: it is deleted locally, the session's last message is
        // recomputed, screens are told, and the listener is not called.
        if (AccountManager.getInstance().checkSensitive(message)) {
            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(
                    AppContextProvider.get().getString(R.string.lng_sensitive_text_fobid_send_info)));
            MessageManager.getInstance().delMessageByUniqueId(message.getUniqueId());
            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(message);
            EventBusHelper.sendEvent(new MessageDeletedEvent(message));
            return;
        }
        String myJid = UserManager.getInstance().getUserMe().getJID();
        // && binds before ||, so speaking is refused when this account is banned, or when only
        // owners may speak and this user is neither owner nor manager.
        if (group.isMemberBanSpeak(AccountManager.getInstance().getUsername())
                || group.isOnlyOwnerVoice() && !group.isOwnerOrManager(myJid)) {
            Log.w(TAG, "not allowed to speak in " + group.getName());
            fail();
            return;
        }
        Message stanza = new Message();
        // built separates failures while building, which are only reported, from a failed
        // sendMessage, whose complete stanza is kept for resend.
        boolean built = false;
        try {
            stanza.setType(Message.Type.groupchat);
            stanza.setTo(group.getName());
            // The stanza id is the message's unique id; the resend queue checks that id with
            // MessageManager.isInDestroy.
            stanza.setStanzaId(message.getUniqueId());
            MessageManager.addProperty(stanza, "message.prop.id", message.getUniqueId());
            // Without a formatted time, one is built from the timestamp, which must then parse as
            // a long; a NumberFormatException reaches the catch before built is set, so nothing is
            // queued.
            String time = TextUtils.isEmpty(message.getTime())
                    ? DateUtils.getDate(Long.parseLong(message.getTimestamp())) : message.getTime();
            MessageManager.addProperty(stanza, "message.prop.time", time);
            MessageManager.addProperty(stanza, "message.prop.timestamp", message.getTimestamp());
            MessageManager.addProperty(stanza, "message.prop.chattype", "group");
            MessageManager.addProperty(stanza, "message.prop.with", group.getName());
            MessageManager.addProperty(stanza, "message.prop.destroy", message.getDestroy());
            MessageManager.addProperty(stanza, "message.prop.attention", message.getmAttention());
            if (message.getmBeAtJidsList() != null) {
                MessageManager.addProperty(stanza, "message.prop.at", message.getmBeAtJidsList().toString());
            }
            if (message.isNewTransform() || forward) {
                MessageManager.addProperty(stanza, "message.prop.sign.type", "bulk_forward");
            }
            String refUid = null;
            String refSrc = null;
            String refBody = null;
            byte[] refHead = null;
            String refType = null;
            if (message.getAttachment() != null) {
                refUid = message.getAttachment().getRefUid();
                refSrc = message.getAttachment().getRefSrc();
                refBody = message.getAttachment().getRefBody();
                refHead = message.getAttachment().getRefMsgHead();
                refType = message.getAttachment().getRefMsgType();
            }
            // An empty quoted body counts as none; with encryption, the second element of the
            // encrypted result replaces it.
            String refBodyValue = TextUtils.isEmpty(refBody) ? null : refBody;
            if (!"plain".equals(message.getSecurity())) {
                // A null result aborts the send before built is set, so nothing is queued for
                // resend.
                String[] encrypted = AKeyManager.getInstance().encryptAttachment(group, message.getContent(), refBody, refHead, message);
                if (encrypted == null) {
                    Log.w(TAG, "group encryption failed, not sent");
                    fail();
                    return;
                }
                stanza.setBody(encrypted[0]);
                refBodyValue = encrypted.length > 1 ? encrypted[1] : null;
                MessageManager.addProperty(stanza, "message.prop.security", message.getSecurity());
                MessageManager.addProperty(stanza, "message.prop.akey", AKeyManager.getInstance().getWorkingAKey().getType());
                MessageManager.addProperty(stanza, "message.prop.encryptVer", 1L);
            } else {
                MessageManager.addProperty(stanza, "message.prop.security", "plain");
                stanza.setBody(message.getContent());
            }
            // The quote is attached only when its id, source and body value are all non-empty;
            // refType may still be null.
            if (!TextUtils.isEmpty(refUid) && !TextUtils.isEmpty(refSrc) && !TextUtils.isEmpty(refBodyValue)) {
                MessageManager.addProperty(stanza, "message.prop.ref_uid", refUid);
                MessageManager.addProperty(stanza, "message.prop.ref_src", refSrc);
                MessageManager.addProperty(stanza, "message.prop.ref_body", refBodyValue);
                MessageManager.addProperty(stanza, "message.prop.ref_original_msg_type", refType);
            }
            // Only "text" goes out as a chat message; every other type is sent as a control
            // message, with its type under a different key.
            if ("text".equals(message.getType())) {
                MessageManager.addProperty(stanza, "message.prop.type", "message.prop.type.chat");
                MessageManager.addProperty(stanza, "message.prop.im.msgtype", message.getType());
            } else {
                MessageManager.addProperty(stanza, "message.prop.type", "message.prop.type.ctrl");
                MessageManager.addProperty(stanza, "message.prop.ctrl.msgtype", message.getType());
            }
            XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
            // The resource part of the full JID, after the slash, is sent as the source device; a
            // JID without a slash adds nothing.
            if (connection != null && connection.getUser() != null && connection.getUser().toString().contains("/")) {
                MessageManager.addProperty(stanza, "message.prop.source_device", connection.getUser().toString().split("/")[1]);
            }
            built = true;
            muc.sendMessage(stanza);
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
            if (built) {
                MessageReliabilityManager.getInstance().addOFFLineMessage(stanza);
            }
            fail();
            return;
        }
        // inprogress, not success: a server receipt handled by MessageReliabilityManager later
        // marks the message success.
        message.setStatus("inprogress");
        listener.onSentResult(message, null);
    }

    /**
     * This is the shared failure path: it marks the message error and reports it with a null
     * second argument, as the success path does.
     */
    private void fail() {
        message.setStatus("error");
        listener.onSentResult(message, null);
    }
}
