package event;

import ak.im.module.ChatMessage;
import ak.im.module.TokenException;

/** Posted when sending a message finished; exception is null on success. */
public class SendResultEvent {
    public final ChatMessage message;
    public final TokenException exception;

    public SendResultEvent(ChatMessage message, TokenException exception) {
        this.message = message;
        this.exception = exception;
    }
}
