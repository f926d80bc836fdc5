package app.chat.handler;

import org.jivesoftware.smack.packet.Message;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.Log;

/** Parses a received single-chat stanza (fetching its attachment) and hands the message on. */
public class SingleMessageHandler implements DbTask {
    public interface Callback {
        void onMessage(ChatMessage message);
    }

    private final Message packet;
    private final Callback callback;

    public SingleMessageHandler(Message packet, Callback callback) {
        this.packet = packet;
        this.callback = callback;
    }

    @Override
    public void execute() {
        ChatMessage message = MessageManager.parseSingleChatMessage(packet, true);
        if (message == null) {
            Log.w("SingleMessageHandler", "unreadable message " + packet.getStanzaId());
            return;
        }
        // stored as pulled history is: delivered, and unread until read
        if (message.getStatus() == null) {
            message.setStatus("success");
        }
        if ("recv_message".equals(message.getDir()) && message.getReadStatus() == null) {
            message.setReadStatus("unread");
        }
        callback.onMessage(message);
    }
}
