package event;

import ak.im.module.User;

/** Posted when a contact was deleted. */
public class UserDeleteEvent {
    public final User user;

    public UserDeleteEvent(User user) {
        this.user = user;
    }
}
