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
import java.util.Map;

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

/**
 * The contacts tab: the friends of the account by display name, with their count above; a tap
 * opens the chat. Every contact or group change the main screen passes on rebuilds the list.
 */
public class ContactFragment extends Fragment {
    private final ArrayList<User> friends = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private TextView head;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        head = new TextView(inflater.getContext());
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        head.setPadding(pad, pad, pad, pad);
        listView = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> openChat(friends.get(position)));
        root.addView(head);
        root.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        reload();
        return root;
    }

    public void scrollToHead() {
        if (listView != null) listView.setSelection(0);
    }

    public void refreshHead() {
        if (head != null) head.setText(getString(R.string.ui_contacts_count, friends.size()));
    }

    public void showContactsView() {
        if (listView != null) listView.setVisibility(View.VISIBLE);
        reload();
    }

    public void refreshContact(RefreshContactEvent event) {
        reload();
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
        if (adapter == null) return;
        friends.clear();
        Map<?, ?> map = UserManager.getInstance().getmFriendsMap();
        if (map != null) {
            for (Object value : map.values()) {
                if (value instanceof User) friends.add((User) value);
            }
        }
        Collections.sort(friends, (a, b) -> String.valueOf(a.getDisplayName()).compareToIgnoreCase(String.valueOf(b.getDisplayName())));
        ArrayList<String> names = new ArrayList<>();
        for (User user : friends) names.add(user.getDisplayName());
        adapter.clear();
        adapter.addAll(names);
        refreshHead();
    }

    private void openChat(User user) {
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        intent.putExtra("aim_user", user.getJID());
        intent.putExtra("message.prop.chattype", "single");
        startActivity(intent);
    }
}
