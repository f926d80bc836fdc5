/*
 * Sends one file message to a group chat over XMPP multi-user chat. execute finds the group's chat
 * room and, after an optional configured pause, either schedules the send at once for a message
 * whose message storage is non-empty or uploads the file through the configured cloud storage.
 * scheduleSend runs doSend on an RxJava IO thread. doSend calls sendFileMessage, which builds the
 * stanza, encrypts the attachment body, applies the group speaking rules and sends, then reports a
 * final status to sentResultListener. The message, attachment, stanza, encryptInfo and transformId
 * state is inherited and shared by these steps.
 */
package ak.worker;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupSpeakBean;
import ak.im.module.Server;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.TokenManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;
import com.view.akcencrypt.api.AKCEncryptWrapper;

import codec.Base64Codec;

import io.reactivex.Observable;

import event.DlpLimitView;
import g.MessageChangedEvent;
import g.SpeakForbiddenEvent;
import event.ToastEventFactory;

import io.reactivex.schedulers.Schedulers;

import app.AppContextProvider;

import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import ak.im.R;

public class SendGroupFileMsgHandler extends BaseFileMsgHandler {

    private static final String TAG = "SendGroupFileMsgHandler";

    /**
     * Set only in execute; null when the group is unknown or the manager returns no room, in which
     * case execute ends the send before sendFileMessage can use it.
     */
    private MultiUserChat muc;
    /**
     * Resolved once in the constructor from the `with` address, so a handler always targets the
     * group known at construction time; it can be null.
     */
    private final Group group;

    /**
     * True when the message already has message storage; such messages skip the upload and the
     * local file existence check in sendFileMessage.
     */
    private boolean isTransmit;

    /**
     * Returns "finish" when the message is dropped, "error" after it has already told the
     * listener, or "success". It throws a bare Exception when a group speaking rule blocks the
     * send, which doSend turns into offline queueing.
     */
    private String sendFileMessage() throws Exception {
        String msgid = message.getUniqueId();
        // A message marked as destroyed is never sent: the DLP limit event is posted and the
        // stored row is deleted.
        if (MessageManager.isInDestroy(msgid)) {
            EventBusHelper.sendEvent(new DlpLimitView(message));
            MessageManager.getInstance().delMessageByUniqueId(msgid);
            Log.w(TAG, "you destroy msg so we burn it and del it in db:" + msgid);
            return "finish";
        }
        // Falls back to the message's own attachment; with neither there is nothing to upload or
        // describe, so the send ends quietly.
        if (attachment == null) {
            attachment = message.getAttachment();
            if (attachment == null) {
                Log.i(TAG, "error msg do not continue");
                return "finish";
            }
        }
        // 判断文件的敏感性
        if (AccountManager.getInstance().checkSensitive(message)) {
            // A sensitive file is removed locally: the row is deleted, the session's last message
            // is recomputed and a change event lets views drop it.
            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(AppContextProvider.get().getString(R.string.lng_sensitive_file_fobid_send_info)));
            boolean del_message_by_unique_id = MessageManager.getInstance().delMessageByUniqueId(message.getUniqueId()) > 0;
            Log.i(TAG, "checkSensitive del msg is " + del_message_by_unique_id);
            SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(message);
            EventBusHelper.sendEvent(new MessageChangedEvent(message));
            return "finish";
        }


        // A new stanza is built on every call; the field is also what doSend queues offline if
        // anything below throws.
        stanza = new Message();

        MessageManager.addProperty(stanza, "message.prop.id", msgid);
        MessageManager.addProperty(stanza,
                "message.prop.type",
                "message.prop.type.ctrl");
        MessageManager.addProperty(stanza, "message.prop.time", message.getTime());
        MessageManager.addProperty(stanza,
                "message.prop.timestamp",
                message.getTimestamp());
        MessageManager.addProperty(stanza, "message.prop.with", message.getWith());
        MessageManager.addProperty(stanza, "message.prop.destroy",
                message.getDestroy());
        // 加入attention标记
        MessageManager.addProperty(stanza, "message.prop.attention",
                message.getmAttention());

        MessageManager.addProperty(stanza, "message.prop.chattype",
                "group");
        // The mention list is sent as its toString form, so the receiver gets a single string, not
        // separate properties.
        if (message.getmBeAtJidsList() != null) {// 加入再其中提到的人
            MessageManager.addProperty(stanza, "message.prop.at",
                    message.getmBeAtJidsList().toString());
        }
        if (message.isNewTransform()) {
            MessageManager.addProperty(stanza, "message.prop.sign.type", "bulk_forward");
        }
        // The full JID has the form user@domain/resource. The text after the first slash, up to
        // any next slash, is sent as the source device.
        String full = XMPPConnectionManager.Companion.getInstance().getConnection().getUser().toString();
        if (full.contains("/")) {
            MessageManager.addProperty(stanza, "message.prop.source_device", full.split("/")[1]);
        }
        stanza.setStanzaId(message.getUniqueId());
        stanza.setType(Message.Type.groupchat);
        stanza.setTo(message.getWith());
        // This local holds the reference taken before refreshAttachment runs. Later lines mix it
        // with this.attachment, and the two are the same object unless refreshAttachment reassigns
        // the field.
        Attachment attachment = this.attachment;
        refreshAttachment();
        boolean need_encrypt = !message.getSecurity().equals("plain");
        String refUid = attachment.getRefUid();
        String refSrc = attachment.getRefSrc();
        String refBody = attachment.getRefBody();
        byte[] refMsgHead = attachment.getRefMsgHead();
        String refMsgType = attachment.getRefMsgType();
        String[] result = null;
        String refBodyValue;
        // An empty string means the role allows this text length and row count. Any non-empty text
        // is later shown as a tip and stops the send.
        String speakLimit = "";
        if (message.getAttachment() != null) {
            Attachment a = message.getAttachment();
            speakLimit = RoleManager.getInstance().judgeSpeakLimitByRole(a.getOriginTextLen(), a.getOriginTextRow());
        }
        if (need_encrypt) {
            AKeyManager.EncryptInfo ecryptInfo = getEncryptInfo();
            if (AccountManager.getInstance().isUseNewEncryptFile()) {
                // The file key is derived only when absent: 32 bytes from HKDF over the cached
                // encrypt key, then Base64. A retried send therefore keeps the key already stored
                // in the attachment.
                if (TextUtils.isEmpty(this.attachment.getFileKeyBase64())) {
                    String keyInfo = Base64Codec.encodeBytes(AKCEncryptWrapper.getInstance().NativeHKDF(getEncryptInfo().key, 32L));
                    attachment.setFileKeyBase64(keyInfo);
                }
                attachment.setVerson(1);
            }
            // The chosen version is both announced as encryptVer (2 or 1) and used to mark the
            // attachment read-only when it is 2.
            boolean encryV2 = checkEncryptVersion(this.attachment, message);
            MessageManager.addProperty(stanza, "message.prop.encryptVer", encryV2 ? 2L : 1L);

            this.attachment.setReadOnly(encryV2);
            // A server file encryption version of 1 makes encryption use the group itself. Any
            // other value uses the per-file encrypt info from getEncryptInfo.
            boolean isNew = AccountManager.getInstance().getServer().getFile_encrypt_ver() == 1;
            Log.i(TAG, "test attachment is " + this.attachment.toString());
            if (isNew) {
                result = AKeyManager.getInstance().encryptAttachment(group, attachment.dumps(false), refBody, refMsgHead, message);
            } else {
                result = AKeyManager.getInstance().encryptAttachment(ecryptInfo, attachment.dumps(false), refBody, refMsgHead, message);
            }
            // A null result means nothing can be sent; the listener is told here, so doSend
            // returns without a second callback.
            if (result == null) {
                message.setStatus("error");
                sentResultListener.onSentResult(message, null);
                Log.w(TAG, "encrypted data is null");
                return "error";
            }
            stanza.setBody(result[0]);
            MessageManager.addProperty(stanza, "message.prop.security",
                    message.getSecurity());
            String akeyType = message.getAKeyType();
            if (TextUtils.isEmpty(akeyType)) {
                akeyType = "akey.sw";
            }

            MessageManager.addProperty(stanza, "message.prop.akey",
                    akeyType);
            // A second array element, when present, is the encrypted quoted body; otherwise the
            // quote is sent with a null body.
            refBodyValue = result.length > 1 ? result[1] : null;

        } else {
            MessageManager.addProperty(stanza, "message.prop.security",
                    "plain");
            stanza.setBody(attachment.dumps(false));
            refBodyValue = !TextUtils.isEmpty(refBody) ? refBody : null;
        }

        //引用消息
        if ((!TextUtils.isEmpty(refUid)) && (!TextUtils.isEmpty(refSrc)) && (!TextUtils.isEmpty(refBody))) {
            MessageManager.addProperty(stanza, "message.prop.ref_uid", refUid);
            MessageManager.addProperty(stanza, "message.prop.ref_src", refSrc);
            MessageManager.addProperty(stanza, "message.prop.ref_body", refBodyValue);
            MessageManager.addProperty(stanza, "message.prop.ref_original_msg_type", refMsgType);
        }

        Log.i(TAG, "send file with attachment: " + stanza.getBody());
        String sendMsgType = message.getType();
        MessageManager.addProperty(stanza, "message.prop.ctrl.msgtype", sendMsgType);
        // && binds tighter than ||. So the send fails either when a non-forwarded message's local
        // file is gone, or when the message row has been deleted, for example by a user who
        // removed it during upload.
        if (!isTransmit && !FileUtil.isFileExist(message.getAttachment().getSrcUri()) ||
                MessageManager.getInstance().getOneMessageByUniqueId(message.getUniqueId()) == null) {
            message.setStatus("error");
            sentResultListener.onSentResult(message, null);
            return "error";
        }

        //禁言检查
        //黑板报检查
        if ("attention".equals(message.getmAttention()) && group.isForbiddenBlackBoard()
                && !group.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID())
                ) {
            message.setStatus("error");
            MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()), group.getName(), "group", "recv_message", DateUtils.getRightTime(), StringUtils.getStrByResId(R.string.group_no_black_board), true);
            throw new Exception();
        }
        // A muted member is refused before the group-wide check, so a muted manager is still
        // blocked.
        boolean memberBan = group.isMemberBanSpeak(AccountManager.getInstance().getUsername());
        //是否成员被禁言了
        if (memberBan) {
            EventBusHelper.sendEvent(new SpeakForbiddenEvent());
            message.setStatus("error");
            MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()), group.getName(), "group", "recv_message", DateUtils.getRightTime(), "您已被禁言", true);
            throw new Exception();
        }
        // Owners and managers bypass the owner-only speaking mode; everyone else is blocked when
        // it is on.
        if (!group.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID())) {
            if (group.isOnlyOwnerVoice()) {
                EventBusHelper.sendEvent(new SpeakForbiddenEvent());
                message.setStatus("error");
                MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()), group.getName(), "group", "recv_message", DateUtils.getRightTime(), "该群已被禁言", true);
                throw new Exception();
            } else {
                Log.i(TAG, "group is no speak," + group.getName() + "version is " + group.getmVersionCode());
            }
        } else {
            Log.i(TAG, "user is manager," + group.getName());
        }
        // The rate check is passed the empty-speakLimit flag. The frequency shown in the tip is
        // "10" when the group setting is 1, "5" for any value other than 0 or 1, and the role's
        // own limit when it is 0. In the 0 case the formatted tip has its first two characters
        // removed.
        if (!AccountManager.getInstance().CheckGroupSpeakBeans(new GroupSpeakBean(group.getName(), message.getUniqueId(), DateUtils.format2ymFormat(message.getTime())), true, TextUtils.isEmpty(speakLimit))) {
            Log.d("lxw", DateUtils.format2ymFormat(message.getTime()) + "send time is " + message.getTime());
            String frequency = null;
            String role_limit_str = null;
            if (group.getSpeakFrenquency() == 1) {
                frequency = "10";
            } else if (group.getSpeakFrenquency() == 0) {
                frequency = RoleManager.getInstance().getUserMeRole().getRole_send_message_limit();
                role_limit_str = AppContextProvider.get().getString(R.string.tips_group_speak_limite, frequency).substring(2);
            } else {
                frequency = "5";
            }
            if (role_limit_str == null) {
                role_limit_str = AppContextProvider.get().getString(R.string.tips_group_speak_limite, frequency);
            }
            MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()), group.getName(), "group", "recv_message", DateUtils.getRightTime(), role_limit_str, true);
            throw new Exception();
        }

        // Checked after the rate check so that a role length limit blocks the send even when the
        // rate allows it.
        if (!TextUtils.isEmpty(speakLimit)) {
            MessageManager.getInstance().generateOneTipsMessage(StringUtils.getJidByName(group.getOwner()), group.getName(), "group", "recv_message", DateUtils.getRightTime(), speakLimit, true);
            throw new Exception();
        }


        // Dispatch and the storage update happen before the network send, so local state is
        // updated even if sendMessage then throws.
        dispatchMessage(stanza, sendMsgType, isTransmit);
        MessageManager.getInstance().updateMsgStorage(message.getUniqueId(), message.getMsgStorage());
        muc.sendMessage(stanza);
        return "success";
    }

    /**
     * Invoked with the single value the timer emits; the value itself is not read.
     */
    private void doSend(Long aLong) throws Exception {
        StringBuilder sb = new StringBuilder();
        try {
            // Any normal return from sendFileMessage other than "error", including "finish", ends
            // with status inprogress (or the success of a server receipt that came first) and a
            // listener call below; only a thrown exception takes the catch path.
            String sendResult = sendFileMessage();
            sb.append("sendXMPPMessage ").append(sendResult);
            Log.i(TAG, sb.toString());
            MessageManager.getInstance().removeFromTransformTable(transformId);
            if ("error".equals(sendResult)) {
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "send group file excp");
            // Every thrown exception, including a blocked speaking rule, queues the stanza as it
            // stood at that point for offline reliability handling.
            MessageReliabilityManager.getInstance().addOFFLineMessage(stanza);
            MessageManager.getInstance().removeFromTransformTable(transformId);
            return;
        }
        // Locking the MessageManager singleton serializes this status decision with other code
        // that locks the same instance.
        synchronized (MessageManager.getInstance()) {
            // the server's receipt (MessageReliabilityManager) may have come first: its success stays
            ChatMessage stored = MessageManager.getInstance().getOneMessageByUniqueId(message.getUniqueId());
            // When the stored row exists and the manager says it should not be moved back to
            // inprogress, the stored status and timestamp are copied so the listener sees the
            // later result.
            boolean done = stored != null && !MessageManager.getInstance().checkIsUpdateMsgSendStatus(stored, "inprogress");
            message.setStatus(done ? stored.getStatus() : "inprogress");
            if (done) message.setTimestamp(stored.getTimestamp());
            sentResultListener.onSentResult(message, null);
        }
    }

    /**
     * Runs when doSend throws past its own catch, for example from the listener. The transform
     * entry may already be gone, so it is removed again.
     */
    private void onSendError(Throwable throwable) throws Exception {
        throwable.printStackTrace();
        Log.d("lxw", "mSendMsg is " + message.getMsgStorage());
        MessageManager.remindSendEventFinish(message);
        MessageManager.getInstance().removeFromTransformTable(transformId);
    }

    /**
     * The zero-delay timer emits once and then completes, so this cleanup follows every doSend
     * that returned normally.
     */
    private void onSendComplete() throws Exception {
        Log.d("lxw", "mSendMsg is " + message.getMsgStorage());

        MessageManager.remindSendEventFinish(message);
        MessageManager.getInstance().removeFromTransformTable(transformId);
    }

    /**
     * The with value is mapped to a simple name and then to a Group; an unknown group leaves the
     * group field null.
     */
    public SendGroupFileMsgHandler(boolean isNew, ChatMessage m,
                                   AbstractSentResultHandler callback, String with) {
        super(isNew, m, callback);
        group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(with));
    }

    /**
     * 按云存储类型请求上传token
     */
    @Override
    protected void requestUploadToken(String name, long msgSessionId) {
        // -1 stands for an attachment type that could not be read, including a message without an
        // attachment.
        int flag;
        try {
            flag = message.getAttachment().getAttType();
        } catch (Exception e) {
            flag = -1;
        }
        // seaweedfs and qiniu fetch a token into the matching inherited field. aliyun and aws
        // request nothing here. Any other type is only logged.
        if ("seaweedfs".equals(AccountManager.getInstance().getServer().getCloudFS())) {
            seaweedToken = TokenManager.getSingleton().getSeaweedUploadTokenFromServer(name, msgSessionId, Akeychat.ChatType.GroupChat, flag);
        } else if ("qiniu".equals(AccountManager.getInstance().getServer().getCloudFS())) {
            qiniuToken = TokenManager.getSingleton().getUploadToken(group.getSimpleName(), Akeychat.ChatType.GroupChat, msgSessionId, flag);
        } else if ("aliyun".equals(AccountManager.getInstance().getServer().getCloudFS()) || "aws".equals(AccountManager.getInstance().getServer().getCloudFS())) {
        } else {
            Log.w(TAG, "unknown cloudfs type:" + AccountManager.getInstance().getServer().getCloudFS());
        }
    }

    @SuppressLint("CheckResult")
    @Override
    protected void scheduleSend() {
        super.scheduleSend();
        // A zero-millisecond timer on the IO scheduler moves doSend and its callbacks off the
        // caller's thread, emitting exactly one value.
        Observable.timer(0L, TimeUnit.MILLISECONDS, Schedulers.io())
                .subscribe(this::doSend, this::onSendError, this::onSendComplete);
    }

    /**
     * Must run before any send, because it sets muc and isTransmit, which sendFileMessage reads.
     */
    @Override
    public void execute() {
        Log.d(TAG, "Handler execute");
        if (group != null) {
            muc = GroupManager.getInstance().getMUC(group.getName());
        } else {
            Log.w(TAG, "group doesn't exist.");
            muc = null;
        }
        AKCAppConfiguration config = AKCAppConfiguration.INSTANCE;
        // The pause spaces out successive forwards; an interrupted sleep is logged and the send
        // continues.
        if (config.forwardInterval() > 0) {
            try {
                Thread.sleep(config.forwardInterval());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        isTransmit = (!TextUtils.isEmpty(message.getMsgStorage()));
        Log.d(TAG, "is transmit " + isTransmit);
        // A missing room is reported as an error, and the send-finished and transform cleanup runs
        // here because no Rx chain is started.
        if (muc == null) {// 群组不存在或者被解散了
            Log.w(TAG, "muc is null");
            message.setStatus("error");
            sentResultListener.onSentResult(message, null);
            MessageManager.remindSendEventFinish(message);
            MessageManager.getInstance().removeFromTransformTable(transformId);
            return;
        } else {
            Log.i(TAG, "mGroup :" + group.getName());
            Log.i(TAG, "mGroup.isjion :" + group.isJoined());
            prepareSend();
            // Called here so the encrypt info is cached before the upload and before
            // sendFileMessage reads it.
            getEncryptInfo();
            stage = 4;
            Server s = AccountManager.getInstance().getServer();
            // Forwarded messages already have storage, so they are sent directly. Other messages
            // go through the upload for the four supported storage types.
            if (isTransmit) {
                scheduleSend();
            } else {
                if (s != null) {
                if ("seaweedfs".equals(s.getCloudFS()) ||
                            "aliyun".equals(s.getCloudFS()) ||
                            "aws".equals(s.getCloudFS()) ||
                            "qiniu".equals(s.getCloudFS())) {
                        /*
                        waiting for the token ,and then upload the file
                         */
                        uploadFile("groupchat", Akeychat.ChatType.GroupChat, s.getCloudFS());
                    } else {
                        Log.w(TAG, "unknown cloudfs type:" + s.getCloudFS());
                    }
                } else {
                    Log.i(TAG, "server is null");
                }
            }
        }

    }

    @Override
    protected AKeyManager.EncryptInfo getEncryptInfo() {
        // Computed once from the group and the attachment's source path and then reused, so every
        // encryption step in one send uses the same info.
        if (encryptInfo == null) {
            String path = message.getAttachment().getSrcUri();
            encryptInfo = AKeyManager.getInstance().getGroupAttachEncryptInfo(group, path);
            return encryptInfo;
        } else {
            return encryptInfo;
        }
    }
}
