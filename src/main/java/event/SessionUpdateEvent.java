package event;

import ak.im.module.ChatMessage;

/** Posted when a conversation changed: by its name, or by the message that changed it. */
public class SessionUpdateEvent {
    public final String with;
    public final ChatMessage message;

    public SessionUpdateEvent(String with) {
        this.with = with;
        this.message = null;
    }

    public SessionUpdateEvent(ChatMessage message) {
        this.with = message.getWith();
        this.message = message;
    }
}
