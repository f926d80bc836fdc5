package event;

import org.json.JSONArray;

/** Posted when messages were deleted; the unique ids of the messages. */
public class MessagesDeleteEvent {
    public final JSONArray messageIds;

    public MessagesDeleteEvent(JSONArray messageIds) {
        this.messageIds = messageIds;
    }
}
