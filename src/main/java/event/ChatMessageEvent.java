package event;

import ak.im.module.ChatMessage;

/** Posted when a message was saved and should be shown. */
public class ChatMessageEvent {
    private final ChatMessage chatMessage;

    public ChatMessageEvent(ChatMessage chatMessage) {
        this.chatMessage = chatMessage;
    }

    public ChatMessage getChatMessage() {
        return chatMessage;
    }
}
