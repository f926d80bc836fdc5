package event;

import ak.im.module.User;

/** Posted when a contact's information changed. */
public class UserUpdateEvent {
    public final User user;

    public UserUpdateEvent(User user) {
        this.user = user;
    }
}
