package event;

import ak.im.module.ChatMessage;

/** Posted when a message was deleted before sending. */
public class MessageDeletedEvent {
    public final ChatMessage message;

    public MessageDeletedEvent(ChatMessage message) {
        this.message = message;
    }
}
