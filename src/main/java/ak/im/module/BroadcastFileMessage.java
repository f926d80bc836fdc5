/*
 * File broadcast type that only forwards its arguments; BroadcastBaseMessage does all parsing and
 * storage.
 */
package ak.im.module;

/**
 * 群发的file消息
 */
public class BroadcastFileMessage extends BroadcastBaseMessage {
    public BroadcastFileMessage(String contentType, long timestamp, String destroy, String attachJson, String targetsJson) {
        super(contentType, timestamp, destroy, attachJson, targetsJson);
    }
}
