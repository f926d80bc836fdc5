package events;

import ak.im.module.Group;

/** Posted when a group's composed avatar is ready. */
public class GroupAvatarComposeCompleteEvent {
    private final Group group;

    public GroupAvatarComposeCompleteEvent(Group group) {
        this.group = group;
    }

    public Group getGroup() {
        return group;
    }
}
