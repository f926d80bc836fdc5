package event;

import ak.im.module.ChatMessage;

/** Asks the message manager to send a card (or text) message. */
public class SendCardEvent {
    public final ChatMessage message;
    public final boolean isText;

    public SendCardEvent(ChatMessage message, boolean isText) {
        this.message = message;
        this.isText = isText;
    }
}
