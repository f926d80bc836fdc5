/*
 * Lists the group members who chose one option of a vote. The option index and vote id come from
 * the intent and go into the body text. The vote is fetched on an io thread, and each voter is
 * kept only if the group knows them by name and their ballot lists the option. The kept members
 * feed a UserFeedbackAdapter, and bindAutoDispose ties the subscription to the screen's lifetime.
 */
package ak.im.ui.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;

import ak.im.R;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.sdk.manager.GroupManager;
import ak.im.ui.view.UserFeedbackAdapter;
import ak.im.utils.AkeyChatUtils;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Who voted for one option (extras "vote_id", "vote_op_index", "aim_group", "purpose"): the
 * group members among the vote's voters that chose it, as far as the server shows the voters.
 */
public class VoteDetailActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_vote_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The index is zero-based, so index 0 is shown as option 1. A missing extra falls back to
        // the first option.
        int option = getIntent().getIntExtra("vote_op_index", 0);
        long voteId = getIntent().getLongExtra("vote_id", 0L);
        setBody(getString(R.string.ui_body_vote_detail, option + 1, voteId));
        RecyclerView voters = new RecyclerView(this);
        voters.setId(R.id.vote_voter_list);
        voters.setLayoutManager(new LinearLayoutManager(this));
        getContentLayout().addView(voters);
        // The group is looked up once on the main thread before the query. If no group matches,
        // every ballot is skipped and the list ends up empty.
        Group group = GroupManager.getInstance().getGroupBySimpleName(getIntent().getStringExtra("aim_group"));
        Observable.fromCallable(() -> GroupManager.getInstance().queryVote(voteId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe(response -> {
                    ArrayList<GroupUser> chose = new ArrayList<>();
                    for (Akeychat.UserMucVoteResult ballot : response.getVoteInfo().getResult().getUserVoteResultListList()) {
                        GroupUser member = group == null ? null : group.getMemberByName(ballot.getVoter());
                        // A voter who picked several options counts under each of them. A voter
                        // who is not in the group is dropped.
                        if (member != null && ballot.getOptionIndexList().contains(option)) chose.add(member);
                    }
                    // The adapter is set only after a response arrives. After a failed query,
                    // which is only logged, the list stays empty.
                    voters.setAdapter(new UserFeedbackAdapter(this, chose, new ArrayList<>()));
                }, AkeyChatUtils::logException);
    }
}
