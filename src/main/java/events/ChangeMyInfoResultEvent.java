package events;

import com.asim.protobuf.Akeychat;

/** The result of ChangeMyInfoEvent (response null when it failed). */
public class ChangeMyInfoResultEvent {
    public final boolean success;
    public final int type;
    public final Akeychat.UserPublicSetResponse response;

    public ChangeMyInfoResultEvent(boolean success, int type, Akeychat.UserPublicSetResponse response) {
        this.success = success;
        this.type = type;
        this.response = response;
    }
}
