/*
 * Builds its own view: a head line with the friend count over one ListView whose adapter holds
 * plain strings. reload rebuilds those strings from UserManager's friend map, sorted
 * case-insensitively by display name, followed by the rows in orgItems, which AddressBookPresenter
 * fills through the AddressBookView callbacks. A clicked position below the friend count maps to a
 * friend, and any other position maps to orgItems at that position minus the count. The handle*
 * and refresh methods called from outside each end in reload. The presenter is created in
 * onCreateView and destroyed in onDestroyView.
 */
package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import addressbook.AddressBookPresenter;
import ak.im.module.OrganizationBean;

import ak.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import event.UserDeleteEvent;
import event.UserUpdateEvent;
import events.AddUserEvent;
import events.FriendSyncFinishEvent;
import events.GroupAvatarComposeCompleteEvent;
import events.GroupInfoChangedEvent;
import events.GroupRefreshEvent;
import events.RefreshContactEvent;
import ui.AddressBookView;

/**
 * The contacts tab: the friends of the account by display name, with their count above, then the
 * organisation's address book (departments and their users, loaded through AddressBookPresenter);
 * a tap on a user opens the chat, on a department loads its members. Every contact or group change
 * the main screen passes on rebuilds the list.
 */
public class ContactFragment extends Fragment implements AddressBookView {
    /**
     * Friends in the same sorted order as the first list rows; onRowClick relies on that match.
     */
    private final ArrayList<User> friends = new ArrayList<>();
    /** The address book's rows (departments and users), filled by the presenter. */
    private List<Object> orgItems = new ArrayList<>();
    private AddressBookPresenter presenter;
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private TextView head;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        head = new TextView(inflater.getContext());
        // 12 dp converted to pixels for the head's padding.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        head.setPadding(pad, pad, pad, pad);
        listView = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> onRowClick(position));
        root.addView(head);
        // Zero height with weight 1 lets the list fill the space under the head.
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // The presenter is created before the first reload; the org rows stay empty until it calls
        // back.
        presenter = new AddressBookPresenter(this, null);
        reload();
        return root;
    }

    @Override
    public void onDestroyView() {
        if (presenter != null) presenter.destroy();
        super.onDestroyView();
    }

    private void onRowClick(int position) {
        // Friend rows come first. Example: with 3 friends, position 4 maps to orgItems[1].
        if (position < friends.size()) {
            openChat(friends.get(position));
            return;
        }
        Object item = orgItems.get(position - friends.size());
        if (item instanceof User) {
            openChat((User) item);
        } else if (item instanceof OrganizationBean) {
            // A department row loads its members by the department id parsed from mId as a long;
            // the rows come back through fillData.
            presenter.queryDepartment(Long.parseLong(((OrganizationBean) item).mId), false);
        }
    }

    public void scrollToHead() {
        if (listView != null) listView.setSelection(0);
    }

    public void refreshHead() {
        // The count covers friends only, not the org users listed below them.
        if (head != null) head.setText(getString(R.string.ui_contacts_count, friends.size()));
    }

    public void showContactsView() {
        if (listView != null) listView.setVisibility(View.VISIBLE);
        reload();
    }

    public void refreshContact(RefreshContactEvent event) {
        reload();
        // Besides the reload, asks the presenter for department 0 again; its rows come back
        // through the callbacks.
        if (presenter != null) presenter.queryDepartment(0, false);
    }

    public void handleComposedGroupAvatarEvent(GroupAvatarComposeCompleteEvent event) {
        reload();
    }

    public void handleGroupInfoChanged(GroupInfoChangedEvent event) {
        reload();
    }

    public void handleGroupRefreshEvent(GroupRefreshEvent event) {
        reload();
    }

    public void handleUserInfoChangedEvent(UserUpdateEvent event) {
        reload();
    }

    public void handleAddUserEvent(AddUserEvent event) {
        reload();
    }

    public void handleUserDeleteEvent(UserDeleteEvent event) {
        reload();
    }

    public void handleFriendSyncFinishEvent(FriendSyncFinishEvent event) {
        reload();
    }

    private void reload() {
        // Before onCreateView has built the adapter, reload does nothing, so events that arrive
        // then change nothing.
        if (adapter == null) return;
        friends.clear();
        // Only User values in the map are taken as friends.
        Map<?, ?> map = UserManager.getInstance().getmFriendsMap();
        if (map != null) {
            for (Object value : map.values()) {
                if (value instanceof User) friends.add((User) value);
            }
        }
        // String.valueOf turns a null display name into "null", so sorting does not throw.
        Collections.sort(friends, (a, b) -> String.valueOf(a.getDisplayName()).compareToIgnoreCase(String.valueOf(b.getDisplayName())));
        ArrayList<String> names = new ArrayList<>();
        for (User user : friends) names.add(user.getDisplayName());
        for (Object item : orgItems) {
            // Users are indented by two spaces and departments are marked with "▸ ".
            names.add(item instanceof User ? "  " + ((User) item).getDisplayName() : "▸ " + ((OrganizationBean) item).mDepartment);
        }
        adapter.clear();
        adapter.addAll(names);
        refreshHead();
    }

    // ---- AddressBookView: the presenter's rows are shown under the friends ----

    @Override
    public void initAdapter(List<Object> items, Set<String> groupMemberNames) {
        // Replaces orgItems with the presenter's list without a reload; the group member names are
        // not used.
        orgItems = items;
    }

    @Override
    public void refreshViewAfterClickItem(int position, int groupPosition) {
        reload();
    }

    @Override
    public void showQueryingDialog() {
    }

    @Override
    public void dismissQueryingDialog() {
    }

    @Override
    public void showToast(int messageId) {
        if (getContext() != null) android.widget.Toast.makeText(getContext(), messageId, android.widget.Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setLoadStatus(int status, String message, long departmentId) {
    }

    @Override
    public void notifyDataSetChanged() {
        reload();
    }

    @Override
    public void fillDataInSearchMode(String keyword, List<User> users) {
        // Search results are appended after the existing rows, with no duplicate check, unlike
        // fillData.
        orgItems.addAll(users);
        reload();
    }

    /** The rows of a department go right under it (the root's at the end). */
    @Override
    public void fillData(String departmentId, List<Object> items) {
        // If the department is not found, the rows are inserted at the end.
        int at = orgItems.size();
        for (int i = 0; i < orgItems.size(); i++) {
            Object o = orgItems.get(i);
            if (o instanceof OrganizationBean && departmentId.equals(((OrganizationBean) o).mId)) {
                at = i + 1;
                break;
            }
        }
        ArrayList<String> shown = new ArrayList<>();
        // Keys of the rows already shown; an item whose key is among them is skipped. Example:
        // department "7" at index 2 and items [u:a, u:b] with u:a shown already insert only u:b,
        // at index 3.
        for (Object o : orgItems) shown.add(rowKey(o));
        for (Object item : items) {
            // at++ keeps the new items in the order given.
            if (!shown.contains(rowKey(item))) orgItems.add(at++, item);
        }
        reload();
    }

    private static String rowKey(Object item) {
        // The "u:" and "d:" prefixes keep a user name and a department id with the same text from
        // colliding.
        return item instanceof User ? "u:" + ((User) item).getName() : "d:" + ((OrganizationBean) item).mId;
    }

    @Override
    public void setTotalUser(long total) {
    }

    private void openChat(User user) {
        // Opens a single chat with the user, addressed by their JID.
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("aim_user", user.getJID());
        intent.putExtra("message.prop.chattype", "single");
        startActivity(intent);
    }
}
