package g;

import ak.im.module.Group;

/** Posted when a group changed. */
public class GroupUpdateEvent {
    public final Group group;

    public GroupUpdateEvent(Group group) {
        this.group = group;
    }
}
