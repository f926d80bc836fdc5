/*
 * Carries how far a file message's transfer has got, tagged by kind.
 */
package event;

import ak.im.module.ChatMessage;

/** Progress of a file message: kind (SENDING), percent 0..100. */
public class ProgressEvent {
    /**
     * Kind for an outgoing transfer.
     */
    public static final int SENDING = 1;

    public final int kind;
    public final int percent;
    public final ChatMessage message;

    public ProgressEvent(int kind, int percent, ChatMessage message) {
        this.kind = kind;
        this.percent = percent;
        this.message = message;
    }
}
