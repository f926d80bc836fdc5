/*
 * Audio broadcast type that only forwards its arguments; BroadcastBaseMessage does all parsing and
 * storage.
 */
package ak.im.module;

/**
 * 群发的audio消息
 */
public class BroadcastAudioMessage extends BroadcastBaseMessage {
    public BroadcastAudioMessage(String contentType, long timestamp, String destroy, String attachJson, String targetsJson) {
        super(contentType, timestamp, destroy, attachJson, targetsJson);
    }
}
