package listener;

import ak.im.module.User;

/** Told when a user is selected or unselected in a contact picker. */
public interface UserSelectListener {
    void callback(User user, boolean selected);
}
