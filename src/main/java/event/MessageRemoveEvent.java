package event;

import ak.im.module.ChatMessage;

/** Posted when a message was removed from a chat view. */
public class MessageRemoveEvent {
    public final ChatMessage message;

    public MessageRemoveEvent(ChatMessage message) {
        this.message = message;
    }
}
