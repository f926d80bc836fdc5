/*
 * Shows a group's members ranked by their sign-in records. onCreate resolves the "aim_group" JID
 * to a simple name and then to a group, and finishes if either step gives null. rank fetches one
 * record per member from the server on an io thread. showRanking then adds a row per ranked member
 * on the main thread. A tap passes the member's name and groupSimpleName to SignDetailActivity.
 * Any error while ranking closes the page.
 */
package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

import ak.im.R;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MucSignInManager;
import ak.im.sdk.manager.UserManager;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The sign-in ranking of the group in extra "aim_group" (its JID): the members by their sign-in
 * records (days in a row, then all sign-ins); a tap opens that member's record
 * (SignDetailActivity, view-only because "from" names this page).
 */
public class SignRankListActivity extends TitledScreenActivity {
    /**
     * Set in onCreate before rank and openMember use it.
     */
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
        // The member names are copied on the main thread before the list is handed to the io
        // thread.
        List<String> names = new ArrayList<>(group.getMemberNamesSet());
        Observable.fromCallable(() -> rank(names))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showRanking, e -> finish());
    }

    /** Each member's records; those without an answer are left out, the most days in a row first. */
    private List<Object[]> rank(List<String> names) {
        List<Object[]> ranking = new ArrayList<>();
        for (String name : names) {
            Akeychat.MucSignInRecordResponse r = MucSignInManager.getInstance().getSingleSignDataFromServer(groupSimpleName, name);
            // A null response or a nonzero return code leaves that member out of the ranking.
            if (r != null && r.getResult().getReturnCode() == 0) {
                // Each entry is {name, days in a row, all sign-ins}, with both counts narrowed to
                // int.
                ranking.add(new Object[]{name, (int) r.getContinuousSigninCount(), (int) r.getAllSigninCount()});
            }
        }
        // Sorts by days in a row descending, then by total descending, then by name ascending. For
        // example, A(5,10), B(5,12) and C(7,1) sort as C, B, A.
        ranking.sort((a, b) -> (int) b[1] != (int) a[1] ? (int) b[1] - (int) a[1]
                : (int) b[2] != (int) a[2] ? (int) b[2] - (int) a[2] : ((String) a[0]).compareTo((String) b[0]));
        return ranking;
    }

    private void showRanking(List<Object[]> ranking) {
        for (int i = 0; i < ranking.size(); i++) {
            String name = (String) ranking.get(i)[0];
            User user = UserManager.getInstance().getUserInfoByName(name);
            TextView row = new TextView(this);
            // The rank shown is the 1-based position. The display name is used when the user is
            // known; otherwise the raw member name is shown.
            row.setText(getString(R.string.ui_sign_rank_row, i + 1, user != null ? user.getDisplayName() : name,
                    ranking.get(i)[1], ranking.get(i)[2]));
            row.setTextSize(16);
            row.setPadding(0, 24, 0, 24);
            row.setOnClickListener(v -> openMember(name));
            getContentLayout().addView(row);
        }
    }

    private void openMember(String name) {
        Intent intent = new Intent(this, SignDetailActivity.class);
        // "from" carries the hash code of this class's Class object.
        intent.putExtra("from", SignRankListActivity.class.hashCode());
        intent.putExtra("name", name);
        intent.putExtra("groupName", groupSimpleName);
        startActivity(intent);
    }
}
