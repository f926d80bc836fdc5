package events;

import ak.im.module.IMMessage;

/** Asks for a message to be marked read. */
public class ReadMessageEvent {
    public final IMMessage message;

    public ReadMessageEvent(IMMessage message) {
        this.message = message;
    }
}
