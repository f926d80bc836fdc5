package ui;

import java.util.List;
import java.util.Set;

import ak.im.module.User;

/** The address book screen. */
public interface AddressBookView {
    /** items: departments and users; groupMemberNames: members of the group a pick is for, or null. */
    void initAdapter(List<Object> items, Set<String> groupMemberNames);

    void refreshViewAfterClickItem(int position, int groupPosition);

    void showQueryingDialog();

    void dismissQueryingDialog();

    void showToast(int messageId);

    /** status: 2 loading, 3 failed (message may be null), for the department. */
    void setLoadStatus(int status, String message, long departmentId);

    void notifyDataSetChanged();

    void fillDataInSearchMode(String keyword, List<User> users);

    void fillData(String departmentId, List<Object> items);

    void setTotalUser(long total);
}
