/*
 * Card broadcast type that only forwards its arguments; BroadcastBaseMessage does all parsing and
 * storage.
 */
package ak.im.module;

/**
 * 群发的card消息
 */
public class BroadcastCardMessage extends BroadcastBaseMessage {
    public BroadcastCardMessage(String contentType, long timestamp, String destroy, String attachJson, String targetsJson) {
        super(contentType, timestamp, destroy, attachJson, targetsJson);
    }
}
