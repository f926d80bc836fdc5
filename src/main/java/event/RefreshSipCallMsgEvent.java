package event;

import ak.im.module.ChatMessage;

/** Posted when the message of a SIP call changed. */
public class RefreshSipCallMsgEvent {
    public final ChatMessage message;

    public RefreshSipCallMsgEvent(ChatMessage message) {
        this.message = message;
    }
}
