/*
 * Sends one unstable chat control message over the XMPP connection and then reports the resulting
 * call state. The constructor captures the connection and the control type from the message's
 * sys.msgtype property. execute sends the stanza, doing heartbeat bookkeeping first, and passes
 * the outcome to notifyCallState. notifyCallState maps type and outcome to a state string and
 * updates ringing, the active chat id and stored messages on the unstable chat manager. It then
 * broadcasts the state unless it is a busy, heart or ring state.
 */
package app.chat.handler;

import ak.application.AKApplication;
import ak.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.NotifyManager;
import ak.im.utils.Log;
import ak.im.utils.EventBusHelper;

import android.content.Intent;

import constant.ActionConstants;
import app.AppContextProvider;

import event.BroadcastIntentEvent;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

/**
 * Description :发送 unstable chat 控制消息，并通知发送后的呼叫状态
 */
public class SendUnstableChatCtrlHandler implements DbTask {
    private final XMPPConnection connection;
    private final Message message;
    private final String msgType;


    public SendUnstableChatCtrlHandler(Message msg) {
        message = msg;
        // Captured at construction, so execute uses this connection even if the manager's
        // connection changes in between.
        connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        msgType = MessageManager.getStringProperty(msg, "message.prop.sys.msgtype");
    }

    private void notifyCallState(String to, String body, boolean isSuccess) {
        String state = null;
        Intent it = new Intent(ActionConstants.ACTION_UNSTABLE_CALL_STATE);
        // msgType is non-null here because execute returns early when it is null. state stays null
        // for config and unknown types.
        if (msgType.equals("launch_unstablechat_in")) {
            state = isSuccess ? "callstate_sendinvite_ok" : "callstate_sendinvite_err";
        } else if (msgType.equals("launch_unstablechat_ring")) {
            state = isSuccess ? "callstate_sendring_ok" : "callstate_sendring_err";
            // Ringing starts only after a ring was actually sent.
            if (isSuccess) UnstableChatManager.getIntance().startRing(to);
        } else if (msgType.equals("launch_unstablechat_accept")) {
            state = isSuccess ? "callstate_sendaccept_ok" : "callstate_sendaccept_err";
            // Ringing stops on accept whether or not the send succeeded.
            UnstableChatManager.getIntance().stopRing();
        } else if (msgType.equals("launch_unstablechat_busy")) {
            state = isSuccess ? "callstate_sendbusy_ok" : "callstate_sendbusy_err";
        } else if (msgType.equals("launch_unstablechat_cancle")) {
            state = isSuccess ? "callstate_sendcancle_ok" : "callstate_sendcancle_err";
            UnstableChatManager.getIntance().setmActiveUnstableChatID(null);
        } else if (msgType.equals("launch_unstablechat_refuse")) {
            state = isSuccess ? "callstate_sendrefuse_ok" : "callstate_sendrefuse_err";
        } else if (msgType.equals("destroy_unstatblechat_in")) {
            state = isSuccess ? "callstate_senddestroy_ok" : "callstate_senddestroy_err";
            // A destroy clears all unstable messages, their notification, the last active time and
            // the active chat id, whatever the send outcome.
            UnstableChatManager.getIntance().deleteAllUnstableMessage();
            NotifyManager.getInstance().clearUnstableMessageNotify();
            UnstableChatManager.getIntance().setmLastActiveMsgTime(0L);
            UnstableChatManager.getIntance().setmActiveUnstableChatID(null);
        } else if (msgType.equals("unstablechat_heart")) {
            state = isSuccess ? "callstate_sendheart_ok" : "callstate_sendheart_err";
        } else if (msgType.equals("launch_unstablechat_config")) {
            // 配置消息没有对应的呼叫状态
        }
        // These states end the call attempt, so the active chat id is cleared and ringing stops.
        // The list includes a successful cancel.
        if ("callstate_sendinvite_err".equals(state) ||
                "callstate_sendring_err".equals(state) ||
                "callstate_sendaccept_err".equals(state) ||
                "callstate_sendcancle_ok".equals(state) ||
                "callstate_sendcancle_err".equals(state)) {
            Log.i("SendUnStableChatCtrlMsgHandler","cancle unstable call:"+state);
            UnstableChatManager.getIntance().setmActiveUnstableChatID(null);
            UnstableChatManager.getIntance().stopRing();
        }
        // Busy, heart and ring states are not broadcast. Every other state is, including null from
        // config or unknown types.
        if ("callstate_sendbusy_ok".equals(state)
                || "callstate_sendbusy_err".equals(state)
                || "callstate_sendheart_err".equals(state)
                || "callstate_sendheart_ok".equals(state)
                || "callstate_sendring_ok".equals(state)
                || "callstate_sendring_err".equals(state)) {

        } else {
            it.putExtra(UnStableChatStatusReceiver.callStateKey,
                    new UnStableCallInfo(to, state, body));
            // Depending on AKApplication.judgeCalculator(), the intent goes out on the event bus
            // as a BroadcastIntentEvent or as a system broadcast.
            if (AKApplication.judgeCalculator()) {
                EventBusHelper.sendEvent(new BroadcastIntentEvent(it));
            } else {
                AppContextProvider.get().sendBroadcast(it);
            }
        }

    }

    @Override
    public void execute() {
        Log.d("SendUnStableChatCtrlMsgHandler", "Handler execute");
        if (message == null || connection == null || msgType == null) {
            Log.w("SendUnStableChatCtrlMsgHandler", "some var is null,con:" + connection + ",ctr:" + msgType + ",msg:" + message);
            return;
        }
        boolean isSuccess = false;
        try {
            if ("unstablechat_heart".equals(msgType)) {
                Log.i("SendUnStableChatCtrlMsgHandler", "heart msg need receipt");
                UnstableChatManager.getIntance().setRecvHeart(false);//发送心跳后当前收到心跳置为false
                UnstableChatManager.getIntance().startmOutHeartCheck();
                // Heartbeats use their body as the packet id, e.g. body 'h1' gives stanza id 'h1';
                // the log above notes that they need a receipt.
                message.setPacketID(message.getBody());
            }
            connection.sendStanza(message);
            // isSuccess means only that sendStanza did not throw.
            isSuccess = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Called after both success and failure, with the recipient address converted to a string.
        notifyCallState(UserManager.getStrJid(message.getTo()), message.getBody(), isSuccess);
    }
}
