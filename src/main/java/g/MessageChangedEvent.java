package g;

import ak.im.module.ChatMessage;

/** Posted when a message changed. */
public class MessageChangedEvent {
    public final ChatMessage message;

    public MessageChangedEvent(ChatMessage message) {
        this.message = message;
    }
}
