package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ak.im.R;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;

/**
 * The members of the group in extra "aim_group" (its JID); a tap opens that member's sign-in
 * record (SignDetailActivity, view-only because "from" names this page).
 */
public class SignRankListActivity extends TitledScreenActivity {
    private String groupSimpleName;

    @Override
    protected int titleRes() {
        return R.string.ui_title_sign_rank;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String groupJid = getIntent().getStringExtra("aim_group");
        groupSimpleName = groupJid == null ? null : GroupManager.getInstance().getSimpleNameByGroupname(groupJid);
        Group group = groupSimpleName == null ? null : GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
        if (group == null) {
            finish();
            return;
        }
        List<String> names = new ArrayList<>(group.getMemberNamesSet());
        Collections.sort(names);
        for (String name : names) {
            TextView row = new TextView(this);
            User user = UserManager.getInstance().getUserInfoByName(name);
            row.setText(user != null ? user.getDisplayName() : name);
            row.setTextSize(16);
            row.setPadding(0, 24, 0, 24);
            row.setOnClickListener(v -> openMember(name));
            getContentLayout().addView(row);
        }
    }

    private void openMember(String name) {
        Intent intent = new Intent(this, SignDetailActivity.class);
        intent.putExtra("from", SignRankListActivity.class.hashCode());
        intent.putExtra("name", name);
        intent.putExtra("groupName", groupSimpleName);
        startActivity(intent);
    }
}
