/*
 * Video broadcast type that only forwards its arguments; BroadcastBaseMessage does all parsing and
 * storage.
 */
package ak.im.module;

/**
 * 群发的video消息
 */
public class BroadcastVideoMessage extends BroadcastBaseMessage {
    public BroadcastVideoMessage(String contentType, long timestamp, String destroy, String attachJson, String targetsJson) {
        super(contentType, timestamp, destroy, attachJson, targetsJson);
    }
}
