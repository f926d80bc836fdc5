/*
 * onCreate adds an empty RecyclerView. Each onResume looks up the group and queries its votes
 * through GroupManager on the io scheduler, with the subscription passing through bindAutoDispose.
 * On the main thread, the first result creates the SelroZaAdapter and later results go to its
 * refreshData. This way returning to the page shows the current votes.
 */
package ak.im.ui.activity;

import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ak.im.R;
import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import ak.im.utils.AkeyChatUtils;
import app.selroza.SelroZaAdapter;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The votes of a group (extra "aim_group": its simple name) in SelroZaAdapter; a vote opens
 * VoteInfoActivity. The list is read again whenever the page shows.
 */
public class GroupVoteListActivity extends TitledScreenActivity {
    private RecyclerView list;
    private SelroZaAdapter adapter;
    /**
     * The simple name from the extra, used for both the group lookup and the vote query.
     */
    private String group;

    @Override
    protected int titleRes() {
        return R.string.ui_title_group_votes;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        group = getIntent().getStringExtra("aim_group");
        list = new RecyclerView(this);
        list.setId(R.id.group_vote_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        getContentLayout().addView(list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Group g = GroupManager.getInstance().getGroupBySimpleName(group);
        // An unknown group sends no query, and the list stays as it was.
        if (g == null) return;
        Observable.fromCallable(() -> GroupManager.getInstance().queryVotes(group))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe(votes -> {
                    // Only the first result builds the adapter with the group; later results reuse
                    // it.
                    if (adapter == null) {
                        adapter = new SelroZaAdapter(this, g, votes);
                        list.setAdapter(adapter);
                    } else {
                        adapter.refreshData(votes);
                    }
                }, AkeyChatUtils::logException);
    }
}
