package event;

import ak.im.module.ChatMessage;

/** Asks the message manager to send a message (handled off the main thread). */
public class MessageSendEvent {
    public final ChatMessage message;

    public MessageSendEvent(ChatMessage message) {
        this.message = message;
    }
}
