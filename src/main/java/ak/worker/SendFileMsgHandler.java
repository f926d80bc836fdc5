/*
 * Sends a chat message that carries a file attachment over XMPP, after an optional upload and
 * encryption step. execute() works out the recipient JID, the protobuf chat type and the session
 * and cloud folder, then either schedules the send at once for messages that already have stored
 * content or starts an upload through the base class. scheduleSendTask() runs sendXmppMessage() on
 * the RxJava io scheduler, which builds the stanza properties, encrypts or serializes the
 * attachment and sends it. onTimerNext() then reconciles the reported status with the stored
 * record. Fields set in execute() (toJid, xmppConnection, chatType, isTransmit) are read later by
 * the send and token code, so execute() must run first.
 */
package ak.worker;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Server;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.TokenManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.DateUtils;
import ak.im.utils.StringUtils;
import ak.im.utils.EventBusHelper;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;
import com.view.akcencrypt.api.AKCEncryptWrapper;

import codec.Base64Codec;

import io.reactivex.Observable;

import event.SessionUpdateEvent;
import event.ToastEventFactory;
import event.DlpLimitView;

import io.reactivex.schedulers.Schedulers;


import app.AppContextProvider;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jxmpp.jid.BareJid;
import ak.im.R;

/**
 * 该类的功能是发送各种ChatMessage
 */

public class SendFileMsgHandler extends BaseFileMsgHandler {
    private static final String TAG = "SendFileMsgHandler";
    /**
     * Taken from the connection manager in execute() and used by sendXmppMessage() to send the
     * stanza.
     */
    private XMPPConnection xmppConnection;
    /**
     * Recipient bare JID; for assistant chats it is the domain JID "customerservice." plus the
     * domain part of the message's with.
     */
    private BareJid toJid;
    /**
     * Protobuf chat type mapped from the message's string chat type in execute() and passed to
     * token and upload calls; sendXmppMessage declares a String local of the same name, so inside
     * that method the name means the string.
     */
    private Akeychat.ChatType chatType;
    /**
     * True when the message already has msgStorage; then the upload is skipped, the source-path
     * check before sending is bypassed, and fillSendProperties receives it.
     */
    private boolean isTransmit;
    /**
     * When set, execute() reports an error after resolving the recipient and chat type, before any
     * upload or send.
     */
    private final boolean forceError;


    public SendFileMsgHandler(boolean needEncrypt, boolean forceError_, ChatMessage message, AbstractSentResultHandler sentResultHandler) {
        super(needEncrypt, message, sentResultHandler);
        this.forceError = forceError_;
    }

    /**
     * Returns "finish" on every path that stops without sending (destroyed, no attachment,
     * sensitive, read-only restriction, failed encryption, missing file) and "success" once
     * sendStanza has been called; exceptions propagate to onTimerNext.
     */
    private String sendXmppMessage() throws Exception {
        String msgID = message.getUniqueId();
        // A message destroyed locally is deleted from storage and a DlpLimitView event posted
        // instead of sending.
        if (MessageManager.isInDestroy(msgID))//你自己销毁了消息
        {
            EventBusHelper.sendEvent(new DlpLimitView(message));
            MessageManager.getInstance().delMessageByUniqueId(msgID);
            Log.w(TAG, "you destroy msg so we burn it and del it in db:" + msgID);
            return "finish";
        }
        // Falls back to the message's own attachment when the base-class field was not filled; a
        // message with neither is dropped.
        if (attachment == null)
            attachment = message.getAttachment();
        if (attachment == null)
        {
            Log.i(TAG, "error msg do not continue");
            return "finish";
        }

        // Sensitive content is deleted from storage, the session's last message is recomputed, and
        // a toast explains why nothing was sent.
        if (AccountManager.getInstance().checkSensitive(message)) {
            //add to avoid send sensitive data
            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(AppContextProvider.get().getString(R.string.lng_sensitive_file_fobid_send_info)));
            Log.i(TAG, "checkSensitive del msg is " + MessageManager.getInstance().delMessageByUniqueId(message.getUniqueId()));
            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(message);
            EventBusHelper.sendEvent(new SessionUpdateEvent(message));
            return "finish";
        }


        xmppMessage = new Message();
        xmppMessage.setType(Message.Type.chat);
        MessageManager.addProperty(xmppMessage, "message.prop.id", msgID);
        MessageManager.addProperty(xmppMessage, "message.prop.type", "message.prop.type.ctrl");
        MessageManager.addProperty(xmppMessage, "message.prop.time", message.getTime());
        MessageManager.addProperty(xmppMessage, "message.prop.timestamp", message.getTimestamp());

        String with = message.getWith();
        if (AkeyChatUtils.isAKeyAssistant(with)) {
            String chatToJid = "customerservice." + with.split("@")[1];
            with = chatToJid;
        }
        if (message.isNewTransform()) {
            MessageManager.addProperty(xmppMessage, "message.prop.sign.type", "bulk_forward");
        }
        MessageManager.addProperty(xmppMessage, "message.prop.with", with);
        MessageManager.addProperty(xmppMessage, "message.prop.destroy", message.getDestroy());
        // Adds the resource of the own full JID as the source device, e.g. "u@d/phone" gives
        // "phone"; nothing is added when the JID has no '/'.
        String jid = XMPPConnectionManager.Companion.getInstance().getConnection()
                .getUser().toString();//multi_device
        if (jid.contains("/")) {
            MessageManager.addProperty(xmppMessage, "message.prop.source_device", jid.split("/")[1]);
        }
        MessageManager.addProperty(xmppMessage, "message.prop.chattype", message.getChatType());
        prepareAttachment();
        String ref_uid = attachment.getRefUid();
        String ref_src = attachment.getRefSrc();
        String ref_body = attachment.getRefBody();
        String ref_original_msg_type = attachment.getRefMsgType();
        byte[] ref_original_msg_head = attachment.getRefMsgHead();
        // Any security value other than exactly "plain", null included, takes the encrypted
        // branch.
        boolean isEncryptedMsg = !"plain".equals(message.getSecurity());
        //here write the prop:security for new encrypt
        MessageManager.addProperty(xmppMessage, "message.prop.security", message.getSecurity());
        final String chatType = message.getChatType();

        boolean isUnstableMsg = "unstable".equals(chatType);
        // In a read-only account, non-audio messages to the assistant, a bot or a channel are
        // deleted and replaced by a local tip message; note the assistant test here uses with
        // after the rewrite above.
        if (AccountManager.getInstance().isOnlyReadSession() && (AkeyChatUtils.isAKeyAssistant(with) || "bot".equals(message.getChatType())
                || "channel".equals(message.getChatType())) && !"audio".equals(message.getType())) {
            MessageManager.getInstance().delMessageByUniqueId(message.getUniqueId());
            MessageManager.getInstance().generateOneTipsMessage(message.getWith(), message.getWith(), message.getChatType()
                    , "recv_message", DateUtils.getRightTime(), AppContextProvider.get().getString(R.string.send_hint_content1), false);
            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(message);
            EventBusHelper.sendEvent(new SessionUpdateEvent(message));
            return "finish";
        }
        // values sent as ref_body and ref_original_msg_head
        String refBodyProp = null, refHeadProp = null;
        if (isEncryptedMsg) {
            String akeyType = message.getAKeyType();
            if (TextUtils.isEmpty(akeyType)) {
                // A missing akey type defaults to "akey.sw" so the property is always present on
                // encrypted messages.
                akeyType = "akey.sw";
            }
            MessageManager.addProperty(xmppMessage, "message.prop.akey", akeyType);
            //new encrypt
            if (AccountManager.getInstance().isUseNewEncryptFile()) {
                //use new encrypt
                //here we got the file encrypt key to encrypt the file,the do the new hash key algorithm to gen the enc key
                if (TextUtils.isEmpty(attachment.getFileKeyBase64())) {
                    // Derives a 32-byte file key from the attachment's key material with HKDF and
                    // stores it Base64 encoded, only when no key is stored yet; the attachment is
                    // then marked version 1.
                    attachment.setFileKeyBase64(Base64Codec.encodeBytes(AKCEncryptWrapper.getInstance().NativeHKDF(getAttachEncryptInfo().keyMaterial, 32)));
                }
                Log.d("dbg", "new key is ready");
                attachment.setVerson(1);
            }
            boolean isNewEncryptVersion = false;
            // encryptVer is 2 only when isNewEncryptVersion(...) holds and the chat is not
            // "unstable", otherwise 1, and readOnly on the attachment mirrors that choice.
            if (isNewEncryptVersion(attachment, message) && !isUnstableMsg) {
                isNewEncryptVersion = true;
            }
            MessageManager.addProperty(xmppMessage, "message.prop.encryptVer", isNewEncryptVersion ? 2L : 1L);
            attachment.setReadOnly(isNewEncryptVersion);
            // Serialized after version and readOnly are set, so both are part of the encrypted
            // payload.
            String aboutToEncrypt = attachment.dumps(false);
            Log.i(TAG, "before sending size:" + aboutToEncrypt.length());
            AKeyManager.AttachEncryptInfo encryptInfo = getAttachEncryptInfo();
            String[] encryptedData;

            // Server file_encrypt_ver 1 encrypts against the recipient's user info; any other
            // value uses the per-attachment encrypt info computed just above.
            if (AccountManager.getInstance().getServer().getFile_encrypt_ver() == 1) {
                encryptedData = AKeyManager.getInstance().encryptAttachment(UserManager.getInstance()
                        .getUserInfoByJid(with), aboutToEncrypt, ref_body, ref_original_msg_head, message);
            } else {
                encryptedData = AKeyManager.getInstance().encryptAttachment(encryptInfo, aboutToEncrypt, ref_body, ref_original_msg_head,message);
            }

            // A null result means encryption failed: the message is reported as "error" through
            // the result handler and no stanza is sent.
            if (encryptedData == null) {
                message.setStatus("error");
                sentResultHandler.onSentResult(message, null);
                Log.w(TAG, "encrypted data is null");
                return "finish";
            } else {
                // Element 0 is the body, element 1 the encrypted ref body and element 2 the
                // encrypted ref head; a shorter array leaves the missing ones null.
                xmppMessage.setBody(encryptedData[0]);
                if (encryptedData.length > 1)
                    refBodyProp = encryptedData[1];
                if (encryptedData.length > 2)
                    refHeadProp = encryptedData[2];
            }
        } else {
            //set to plain readsonly according to server config
            if ("feedback".equals(message.getChatType())) {
                // Plain feedback attachments take readOnly from the account's read-only setting.
                boolean isreadonly = AccountManager.getInstance().isOnlyReadSession();
                attachment.setReadOnly(isreadonly);
            }
            xmppMessage.setBody(message.getAttachment().dumps(false));
            // In plain mode the ref body is sent unchanged.
            if (!TextUtils.isEmpty(ref_body))
                refBodyProp = ref_body;
        }
        // Reference properties are added only when uid, source and body are all non-empty; the
        // body sent is refBodyProp, the ciphertext for encrypted messages, and the head only when
        // encryption produced one.
        if (!TextUtils.isEmpty(ref_uid) && !TextUtils.isEmpty(ref_src) && !TextUtils.isEmpty(ref_body)) {
            MessageManager.addProperty(xmppMessage, "message.prop.ref_uid", ref_uid);
            MessageManager.addProperty(xmppMessage, "message.prop.ref_src", ref_src);
            MessageManager.addProperty(xmppMessage, "message.prop.ref_body", refBodyProp);
            MessageManager.addProperty(xmppMessage, "message.prop.ref_original_msg_type", ref_original_msg_type);
            if (!TextUtils.isEmpty(refHeadProp)) {
                MessageManager.addProperty(xmppMessage, "message.prop.ref_original_msg_head", refHeadProp);
            }

        }
        Log.w(TAG,"mSendMsg the getTime is " + message.getTime());
        String msgType = message.getType();
        MessageManager.addProperty(xmppMessage, "message.prop.ctrl.msgtype", msgType);
        // The stanza id equals the message's unique id, the same id onTimerNext uses to look up
        // the stored record.
        xmppMessage.setStanzaId(message.getUniqueId());
        if (isUnstableMsg) {
            Log.i(TAG, "is unstable msg");
            // Unstable chats also carry their owner and the currently active unstable session id.
            MessageManager.addProperty(xmppMessage, "message.prop.unstablechatowner", message.getUnStableChatOwner());
            MessageManager.addProperty(xmppMessage, "message.prop.unstable.sessionid",
                    UnstableChatManager.getIntance().getmActiveUnstableChatID());
        }
        // Sends only when the source file path is valid or the message is transmitted from
        // storage; otherwise a toast is shown and the message reported as "error".
        if (FileUtil.checkPathValid(message.getAttachment().getSrcUri()) || isTransmit) {
            fillSendProperties(xmppMessage, msgType,isTransmit);
            // Stored content is persisted before the stanza leaves.
            MessageManager.getInstance().updateMsgStorage(message.getUniqueId(),message.getMsgStorage());
            xmppMessage.setTo(toJid);
            xmppConnection.sendStanza(xmppMessage);
        }else{
            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(StringUtils.getStrByResId(R.string.media_file_does_not)));
            message.setStatus("error");
            sentResultHandler.onSentResult(message, null);
            return "finish";
        }
        return "success";
    }


    @Override
    protected void fetchUploadToken(String userName, long total) {
        // Local part of the recipient JID, used for the qiniu token request.
        String name = message.getWith().split("@")[0];
        Log.i(TAG, "init token " + userName + "," + name);
        Attachment att = message.getAttachment();
        // Stays -1 when the message has no attachment.
        int attType = -1;
        if (att != null)
            attType = att.getAttType();
        // The token kind follows the server's cloud FS; seaweedfs and qiniu fetch a token using
        // the chatType field set in execute(), while aliyun and aws fetch nothing here.
        if ("seaweedfs".equals(AccountManager.getInstance().getServer().getCloudFS()))
            seaweedUploadToken = TokenManager.getSingleton().getSeaweedUploadTokenFromServer(userName, total, chatType, attType);
        else if ("qiniu".equals(AccountManager.getInstance().getServer().getCloudFS()))
            qiniuUploadToken = TokenManager.getSingleton().getUploadToken(name, chatType, total, attType);
        else if ("aliyun".equals(AccountManager.getInstance().getServer().getCloudFS())) {
            //do nothing
        } else if ("aws".equals(AccountManager.getInstance().getServer().getCloudFS())) {

        } else
            Log.w(TAG, "unknown cloudfs type:" + AccountManager.getInstance().getServer().getCloudFS());

    }

    @SuppressLint("CheckResult")
    @Override
    protected void scheduleSendTask() {
        // A zero-delay timer only moves the send onto the io scheduler; onTimerNext runs once,
        // then onTimerComplete, and anything thrown out of onTimerNext goes to onTimerError
        // instead.
        Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(
                this::onTimerNext,
                this::onTimerError,
                this::onTimerComplete);
    }

    /**
     * Runs the send, always clears the transform-table entry, and reports a status only after an
     * actual send.
     */
    private void onTimerNext(Long aLong) throws Exception {
        try {
            String sendRes = sendXmppMessage();
            Log.i(TAG, "sendXMPPMessage " + sendRes);
            MessageManager.getInstance().removeFromTransformTable(transformKey);
            if ("finish".equals(sendRes)) return;
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "send file msg error");
            // On an exception the stanza is queued with the reliability manager as an offline
            // message and no status is reported.
            MessageReliabilityManager.getInstance().addOFFLineMessage(xmppMessage);
            //If it is an error, we delete the element id in the m message map
            MessageManager.getInstance().removeFromTransformTable(transformKey);
            return;
        }
        synchronized (MessageManager.getInstance()) {
            // the server's receipt (MessageReliabilityManager) may have come first: its success stays
            ChatMessage stored = MessageManager.getInstance().getOneMessageByUniqueId(message.getUniqueId());
            // When the stored record exists and the check says its status must not be replaced by
            // "inprogress", the stored status and timestamp are copied; a missing record gives
            // "inprogress".
            boolean done = stored != null && !MessageManager.getInstance().checkIsUpdateMsgSendStatus(stored, "inprogress");
            message.setStatus(done ? stored.getStatus() : "inprogress");
            if (done) message.setTimestamp(stored.getTimestamp());
            sentResultHandler.onSentResult(message, null);
        }
    }

    /**
     * Runs after onTimerNext returns normally, including the "finish" paths, to signal that the
     * send event ended.
     */
    private void onTimerComplete() throws Exception {
        Log.d("dbg","mSendMsg is " + message.getMsgStorage());
        MessageManager.remindSendEventFinish(message);
        MessageManager.getInstance().removeFromTransformTable(transformKey);
    }

    /**
     * Same clean-up as onTimerComplete when the timer pipeline fails.
     */
    private void onTimerError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        Log.d("dbg","mSendMsg is " + message.getMsgStorage());
        MessageManager.remindSendEventFinish(message);
        //If it is an error, we delete the element id in the m message map
        MessageManager.getInstance().removeFromTransformTable(transformKey);
    }

    protected User getTargetUser() {
        User user;
        if (UserManager.getInstance().isUserMebyJID(message.getWith())) {
            user = UserManager.getInstance().getUserMe();
        } else {
            String[] cc = message.getWith().split("@");
            String serverIdByDomain;
            String userID = "";
            if (cc.length > 1 && (serverIdByDomain = AccountManager.getInstance().getServerIdByDomain(cc[1])) != null) {
                userID = UserManager.getInstance().getUserNameByJid(cc[0] + "#" + serverIdByDomain);
            }
            String userName = TextUtils.isEmpty(userID) ? cc[0] : userID;
            user = UserManager.getInstance().getUserInfoByName(userName);
        }
        return user;

    }

    @Override
    public void execute() {
        // Feedback chats log an analytics record before sending; any exception is swallowed so
        // logging never stops the send.
        if(message!=null && "feedback".equals(message.getChatType())){
            try {
                AKCCheckPoint.aliyunLog(new HashMap<String,String>(){{
                    put("t", AccountManager.getInstance().canDealFeedback()? "1":"0");
                    // For a feedback agent the id names the customer, otherwise the own account.
                    put("id","feedback_"+ (AccountManager.getInstance().canDealFeedback()?UserManager.getInstance().getUserNameByJid(message.getWith()):AccountManager.getInstance().getUsername()));
                    if(AccountManager.getInstance().isLoginByFeedBack()){
                        put("fr",""+AccountManager.getInstance().getCurrentFeedbackCode());
                    }else{
                        put("fr","0");
                    }
                }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FEEDBACK.getValue());
                if(AccountManager.getInstance().canDealFeedback()) {
                    //如果是客服登录的，记录客服回复时长，每个客户第一次回复才记录
                    String sender = UserManager.getInstance().getUserNameByJid(message.getWith());
                    // Logs only the first reply to each customer: the sender is added to the reply
                    // list right after logging.
                    if(!AccountManager.getInstance().getFeedbackMasterReplyList().contains(sender)) {
                        //计算第一次回复时间
                        long firsttimestamp = Long.parseLong(MessageManager.getMinSeqVisibleMessage(message.getWith()).
                                getTimestamp());
                        // Elapsed time from the earliest visible message to now, e.g. a first
                        // timestamp of 1000 and a current time of 61000 logs "60000".
                        long interval = DateUtils.getRightTime() - firsttimestamp;
                        AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                            put("id", "feedback_" + UserManager.getInstance().getUserNameByJid(message.getWith()));
                            put("tt", "" + interval);
                        }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_FEEDBACK_AVG.getValue());
                        AccountManager.getInstance().addToFeedbackMasterReplyList(sender);
                    }
                }
            }catch (Exception e){e.printStackTrace();}
        }
        Log.d(TAG, "Handler execute");
        // Any non-empty msgStorage marks the message as already stored, so no upload is needed.
        isTransmit =  !TextUtils.isEmpty(message.getMsgStorage());
        Log.d(TAG,message.getMsgStorage() + "is transmit " +isTransmit);


        String with = message.getWith();

        xmppConnection = XMPPConnectionManager.Companion.getInstance().getConnection();

        // The assistant path sends to a domain JID and skips the connection null check done in the
        // other branch.
        if (AkeyChatUtils.isAKeyAssistant(with)) {
            String chatToJid = "customerservice." + message.getWith().split("@")[1];
            BareJid cs = UserManager.getDomainJid(chatToJid);
            toJid = cs;
        } else {
            BareJid bareJid = UserManager.getEntityJid(with);
            toJid = bareJid;
            if (xmppConnection == null) {
                message.setStatus("error");
                sentResultHandler.onSentResult(message, null);
                Log.w(TAG, "chat is null");
                MessageManager.remindSendEventFinish(message);
                MessageManager.getInstance().removeFromTransformTable(transformKey);
                return;
            }
        }
        AKCAppConfiguration instance = AKCAppConfiguration.INSTANCE;
        // A positive forward interval blocks this thread for that many milliseconds before
        // continuing.
        if (instance.forwardInterval() > 0) {
            try {
                Thread.sleep(instance.forwardInterval());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only "channel", "bot" and "feedback" get their own type; every other value, "single" and
        // "unstable" included, maps to SingleChat.
        String chatType = message.getChatType();
        if ("channel".equals(chatType)) {
            this.chatType = Akeychat.ChatType.ChannelChat;
        } else if ("bot".equals(chatType)) {
            this.chatType = Akeychat.ChatType.BotChat;
        } else if ("feedback".equals(chatType)) {
            this.chatType = Akeychat.ChatType.FeedbackChat;
        } else {
            this.chatType = Akeychat.ChatType.SingleChat;
        }
        if (forceError) {
            message.setStatus("error");
            sentResultHandler.onSentResult(message, null);
            Log.w(TAG, "is error");
            MessageManager.remindSendEventFinish(message);
            MessageManager.getInstance().removeFromTransformTable(transformKey);
            return;
        }

        // Clears upload state from earlier runs before a new session type and upload are chosen.
        resetState();

        String cloudFS = "";
        Server server = AccountManager.getInstance().getServer();
        // The own JID wins over the chat type: self chat gets session type 1 and folder "miyun",
        // even for a channel or bot type.
        if (UserManager.getInstance().isUserMebyJID(message.getWith())) {
            sessionType = 1;
            cloudFS = "miyun";
        } else if ("feedback".equals(message.getChatType())
                || "single".equals(message.getChatType()) || "unstable".equals(message.getChatType())) {
            sessionType = 2;
            cloudFS = "chat";
        } else if ("channel".equals(message.getChatType())) {
            sessionType = 3;
            cloudFS = "channel";
        } else if ("bot".equals(message.getChatType())) {
            sessionType = 5;
            cloudFS = "bot";
        } else {
            Log.w(TAG, "illegal session");
            // Any other chat type is handled as illegal: the send event is finished and the
            // transform-table entry cleared without uploading.
            handleIllegalSession();
            MessageManager.remindSendEventFinish(message, null);
            MessageManager.getInstance().removeFromTransformTable(transformKey);
            return;
        }
        if(isTransmit){
            // Stored content needs no upload, so the send is scheduled directly.
            scheduleSendTask();
        }else {

            if (server != null) {

                // Only these four providers start an upload; an unknown provider or a null server
                // only logs, and this method schedules no send in those cases.
                if ("seaweedfs".equals(server.getCloudFS()) || "aliyun".equals(server.getCloudFS()) ||
                        "aws".equals(server.getCloudFS()) || "qiniu".equals(server.getCloudFS())) {
                    startUpload(cloudFS, this.chatType, server.getCloudFS());
                } else {
                    Log.w(TAG, "unknown cloudfs type:" + server.getCloudFS());
                }

            } else {
                Log.i(TAG, "server is null");
            }
        }
    }

    @Override
    protected AKeyManager.AttachEncryptInfo getAttachEncryptInfo() {
        // Computed once from the target user and the attachment's source URI, then cached, so
        // later calls return the first result.
        if (attachEncryptInfo == null) {
            String srcUri = message.getAttachment().getSrcUri();
            attachEncryptInfo = AKeyManager.getInstance().getSingleAttachEncryptInfo(getTargetUser(), srcUri);
        }
        return attachEncryptInfo;
    }


}
