package app.chat.handler;

import ak.im.module.ChatMessage;

/**
 * The receipt of a received message, sent on this worker: the server marks the message received
 * and its sender sees it so.
 */
public class MessageSendTask implements DbTask {
    private final ChatMessage message;
    private final boolean receipt;

    public MessageSendTask(ChatMessage message, boolean receipt) {
        this.message = message;
        this.receipt = receipt;
    }

    @Override
    public void execute() {
        if (receipt) {
            new SendRecvReceiptHandler(message.getUniqueId()).execute();
        }
    }
}
