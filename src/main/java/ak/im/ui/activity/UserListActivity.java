/*
 * A contact picker. onCreate reads the extras, and loadUsers fills and sorts users. The visible
 * names are built from users in the same order, so a list position indexes users directly.
 * keepWithinMax takes back checks beyond maxNum. returnPicked collects the checked JIDs and either
 * creates a group from them or returns them to the caller.
 */
package ak.im.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ak.im.R;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Contact picker. Lists the friends, or the members of the group in extra "aim_group" (a JID),
 * without those named in "forbidden_list"; "select_one_user" allows one pick, otherwise up to
 * "max_num". OK returns the picked JIDs as "aim_user_list"; for purpose "create_group" it makes them and
 * me a new group and opens its chat instead.
 */
public class UserListActivity extends TitledScreenActivity {
    /**
     * Sorted by display name and aligned with the list rows by position.
     */
    private final ArrayList<User> users = new ArrayList<>();
    private ListView listView;
    /**
     * 1 for single choice; otherwise "max_num", which defaults to Integer.MAX_VALUE and so sets no
     * practical limit.
     */
    private int maxNum;

    @Override
    protected int titleRes() {
        return R.string.ui_title_user_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        boolean single = "select_one_user".equals(intent.getStringExtra("purpose"));
        maxNum = single ? 1 : intent.getIntExtra("max_num", Integer.MAX_VALUE);
        List<String> forbidden = intent.getStringArrayListExtra("forbidden_list");
        // A missing "forbidden_list" becomes an empty list, so every user stays.
        loadUsers(intent.getStringExtra("aim_group"), forbidden == null ? new ArrayList<>() : forbidden);
        ArrayList<String> names = new ArrayList<>();
        for (User user : users) names.add(user.getDisplayName());
        listView = new ListView(this);
        listView.setChoiceMode(single ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(new ArrayAdapter<>(this,
                single ? android.R.layout.simple_list_item_single_choice : android.R.layout.simple_list_item_multiple_choice, names));
        listView.setOnItemClickListener((parent, view, position, id) -> keepWithinMax(position));
        // The list is sized to show every row at 48 dp each, with at least one row's height. For
        // example, 5 users at density 2 give 480 px.
        int rowHeight = (int) (48 * getResources().getDisplayMetrics().density);
        getContentLayout().addView(listView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, rowHeight * Math.max(users.size(), 1)));
        Button ok = new Button(this);
        ok.setId(R.id.user_list_ok_btn);
        ok.setText(R.string.ok);
        ok.setOnClickListener(v -> returnPicked());
        getContentLayout().addView(ok);
    }

    private void loadUsers(String groupJid, List<String> forbidden) {
        if (groupJid != null) {
            // The JID becomes a simple name and then a group. An unknown group leaves the list
            // empty, and members with no user info are skipped.
            Group group = GroupManager.getInstance().getGroupBySimpleName(
                    GroupManager.getInstance().getSimpleNameByGroupname(groupJid));
            if (group != null) {
                for (String name : group.getMemberNamesSet()) {
                    User user = UserManager.getInstance().getUserInfoByName(name);
                    if (user != null && !forbidden.contains(name)) users.add(user);
                }
            }
        } else {
            Map<?, ?> friends = UserManager.getInstance().getmFriendsMap();
            if (friends != null) {
                // The instanceof check filters the wildcard-typed map down to User values.
                for (Object value : friends.values()) {
                    if (value instanceof User && !forbidden.contains(((User) value).getName())) users.add((User) value);
                }
            }
        }
        // String.valueOf turns a null display name into "null", so the sort does not throw on it.
        Collections.sort(users, (a, b) -> String.valueOf(a.getDisplayName()).compareToIgnoreCase(String.valueOf(b.getDisplayName())));
    }

    /** A pick beyond the maximum is taken back. */
    private void keepWithinMax(int position) {
        // The count already includes the row just tapped. For example, with maxNum 3 a fourth
        // check makes the count 4, and that row is unchecked again.
        if (listView.getCheckedItemCount() > maxNum) listView.setItemChecked(position, false);
    }

    private void returnPicked() {
        ArrayList<String> jids = new ArrayList<>();
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        // Walks every position; unchecked positions read as false.
        for (int i = 0; i < users.size(); i++) {
            if (checked.get(i)) jids.add(users.get(i).getJID());
        }
        // For "create_group", the group is created off the main thread. On success its chat opens
        // by group name and this page finishes. On failure the error message is toasted and the
        // page stays open.
        if ("create_group".equals(getIntent().getStringExtra("purpose"))) {
            GroupManager.getInstance().createGroupWithRx(jids).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(group -> {
                        AkeyChatUtils.startChatActivity(this, group.getName(), null, "group", null);
                        finish();
                    }, e -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show());
            return;
        }
        // Otherwise the JIDs are returned with RESULT_OK, and an empty list is returned when
        // nothing was checked.
        Intent result = new Intent();
        result.putStringArrayListExtra("aim_user_list", jids);
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
