package app.chat.handler;

import ak.im.module.ChatMessage;
import event.SentResponse;

/** Told how sending a message went (its status is already set; response may be null). */
public interface SentResultListener {
    void onSentResult(ChatMessage message, SentResponse response);
}
