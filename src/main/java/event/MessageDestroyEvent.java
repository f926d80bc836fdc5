package event;

import org.json.JSONArray;

/** Posted when group messages were destroyed remotely; the unique ids of the messages. */
public class MessageDestroyEvent {
    public final JSONArray uniqueIds;

    public MessageDestroyEvent(JSONArray uniqueIds) {
        this.uniqueIds = uniqueIds;
    }
}
