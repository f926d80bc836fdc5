/*
 * Image broadcast type that only forwards its arguments; BroadcastBaseMessage does all parsing and
 * storage.
 */
package ak.im.module;

/**
 * 群发的image消息
 */
public class BroadcastImageMessage extends BroadcastBaseMessage {
    public BroadcastImageMessage(String contentType, long timestamp, String destroy, String attachJson, String targetsJson) {
        super(contentType, timestamp, destroy, attachJson, targetsJson);
    }
}
