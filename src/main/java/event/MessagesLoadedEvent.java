package event;

import ak.im.module.ChatMessage;
import java.util.List;

/** Posted when a page of history messages was pulled from the server and saved. */
public class MessagesLoadedEvent {
    public List<ChatMessage> messages;
}
