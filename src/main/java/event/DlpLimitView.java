package event;

import ak.im.module.ChatMessage;

/** Posted when a message was destroyed before it could be sent. */
public class DlpLimitView {
    public final ChatMessage message;

    public DlpLimitView(ChatMessage message) {
        this.message = message;
    }
}
