/*
 * Text broadcast type that only forwards its arguments; BroadcastBaseMessage does all parsing and
 * storage.
 */
package ak.im.module;

/**
 * 群发的text消息
 */
public class BroadcastTxtMessage extends BroadcastBaseMessage {
    public BroadcastTxtMessage(String contentType, long timestamp, String destroy, String attachJson, String targetsJson) {
        super(contentType, timestamp, destroy, attachJson, targetsJson);
    }
}
