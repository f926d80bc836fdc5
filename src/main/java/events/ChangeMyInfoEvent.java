package events;

import ak.im.module.User;

/** Asks for the own public information to be sent to the server; type is the kind of change, oldUser the state before it. */
public class ChangeMyInfoEvent {
    public final User oldUser;
    public final int type;

    public ChangeMyInfoEvent(User oldUser, int type) {
        this.oldUser = oldUser;
        this.type = type;
    }
}
