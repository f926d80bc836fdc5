/*
 * Turns a red packet body into a chat message and sends it. The body is serialised to JSON as the
 * message text and is also attached as the message's red packet body. The message is then saved
 * and sent on an IO thread. Only after that succeeds is the chat refreshed and the message
 * dispatched; errors are just logged.
 */
package app.redpacket;

import ak.im.module.ChatMessage;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.sdk.manager.MessageManager;
import ak.im.uitls.GsonUtil;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.MessageHelper;
import event.MessageRefreshEvent;
import io.reactivex.schedulers.Schedulers;

/** Sends the chat message that carries a paid red packet. */
public class RedPacketSenderFactory {
    public static RedPacketSenderFactory newInstance() {
        return new RedPacketSenderFactory();
    }

    public void prepareSendRedPacketMessage(RedPacketMessageBody body, String with, String sessionType) {
        // Any session type other than "group", null included, is sent as a single chat.
        String chatType = "group".equals(sessionType) ? "group" : "single";
        ChatMessage message = MessageManager.generateOneTextMessage(GsonUtil.akGson().toJson(body), chatType, with,
                "never_burn", null, "");
        // The generated text message is retyped after creation, so the JSON text and the attached
        // body travel together under the "redpocket" type.
        message.setType("redpocket");
        message.setRedPacketMessageBody(body);
        MessageManager.saveAndSendMessage(message)
                .subscribeOn(Schedulers.io())
                .subscribe(saved -> {
                    // the chat shows the new red packet
                    EventBusHelper.sendEvent(new MessageRefreshEvent(message, true, false));
                    // Runs only once saveAndSendMessage emits. On error, nothing is refreshed or
                    // dispatched.
                    MessageHelper.dispatchSend(message);
                }, AkeyChatUtils::logException);
    }
}
