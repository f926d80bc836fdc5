package app.chat.handler;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.Log;

/** Sends a message through the sender matching its type (text-like or file), on this worker. */
public class MessageSendTask implements DbTask {
    private final ChatMessage message;
    private final boolean forward;

    public MessageSendTask(ChatMessage message, boolean forward) {
        this.message = message;
        this.forward = forward;
    }

    @Override
    public void execute() {
        String type = message.getType();
        boolean textLike = "text".equals(type) || "card".equals(type) || "ak_call".equals(type)
                || "ak_mcu_call".equals(type) || "articles".equals(type) || "webpage".equals(type)
                || "redpocket".equals(type) || "tips_redpocket".equals(type);
        DbTask sender = textLike ? MessageManager.getInstance().handleTxtMsgBeforeSend(message, forward)
                : MessageManager.getInstance().handleFileMsgBeforeSend(message);
        if (sender == null) {
            Log.w("MessageSendTask", "cannot send " + message.getChatType() + " message " + message.getUniqueId());
            return;
        }
        sender.execute();
    }
}
