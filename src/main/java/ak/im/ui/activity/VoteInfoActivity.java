/*
 * Loads one group vote from the server, shows its options through a VoteOperationAdapter and
 * submits the ticked ones. The vote id and group come from the intent. load() queries on an io
 * thread, and showVote() builds a new adapter on the main thread. onVoteClick() sends the
 * selection and then calls load() again so the counts refresh. The vote button and the visibility
 * hint start off and are reset after every load; their four switches are public so code outside
 * this class can turn them on as ticks change.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import ak.im.R;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.ui.view.VoteOperationAdapter;
import ak.im.utils.AkeyChatUtils;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * One group vote (extras "vote_id", "aim_group"): its subject and options from the server
 * (VoteOperationAdapter), ticked and sent with the vote button, then shown with their counts. Its
 * option list turns the vote button and the hint on who will see the choice on and off as options
 * are ticked.
 */
public class VoteInfoActivity extends TitledScreenActivity {
    private Button voteFeedbackBtn;
    private TextView visibleRangeHint;
    private RecyclerView optionList;
    /**
     * This stays null until the first successful load, and onVoteClick reads it. That is why the
     * button starts disabled and is not enabled here.
     */
    private VoteOperationAdapter adapter;
    /**
     * This is 0 when the extra is missing, and both the query and the ballot then run with id 0.
     */
    private long voteId;
    private String group;

    @Override
    protected int titleRes() {
        return R.string.ui_title_vote_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        voteId = getIntent().getLongExtra("vote_id", 0L);
        group = getIntent().getStringExtra("aim_group");
        // The body first shows the id and group name, and showVote replaces it with the subject.
        setBody(getString(R.string.ui_body_vote_info, voteId, group == null ? "" : group));
        optionList = new RecyclerView(this);
        optionList.setId(R.id.vote_option_list);
        optionList.setLayoutManager(new LinearLayoutManager(this));
        visibleRangeHint = new TextView(this);
        visibleRangeHint.setText(R.string.ui_vote_visible_range_hint);
        voteFeedbackBtn = new Button(this);
        voteFeedbackBtn.setId(R.id.vote_submit_btn);
        voteFeedbackBtn.setText(R.string.ui_vote_submit);
        voteFeedbackBtn.setOnClickListener(this::onVoteClick);
        getContentLayout().addView(optionList);
        getContentLayout().addView(visibleRangeHint);
        getContentLayout().addView(voteFeedbackBtn);
        // Both start off because nothing is ticked yet and no adapter exists until load()
        // finishes.
        disableVoteFeedbackBtn();
        hideFeedbackVisibleRangeHint();
        load();
    }

    private void load() {
        Observable.fromCallable(() -> GroupManager.getInstance().queryVote(voteId))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe(this::showVote, AkeyChatUtils::logException);
    }

    private void showVote(Akeychat.MucVoteGetResponse response) {
        // A non-zero return code shows the server's description as a toast and keeps whatever
        // adapter was there before.
        if (response.getResult().getReturnCode() != 0) {
            getIBaseActivity().showToast(response.getResult().getDescription());
            return;
        }
        Akeychat.MucVoteInfo info = response.getVoteInfo();
        setBody(info.getSubject());
        // A new adapter is built on each load, so ticks made before a reload are dropped. The
        // group comes from the vote's own room name, not from the intent extra.
        adapter = new VoteOperationAdapter(this, info, response.getVoteType(), AccountManager.getInstance().getUsername(),
                GroupManager.getInstance().getGroupBySimpleName(info.getMucroomname()));
        optionList.setAdapter(adapter);
        // These are reset after rebuilding so that the button and hint state left by the previous
        // adapter does not carry over to the new one.
        disableVoteFeedbackBtn();
        hideFeedbackVisibleRangeHint();
    }

    private void onVoteClick(View v) {
        // Disabling the button first means a second tap cannot send the same ballot again while
        // the request is running. If the request throws, the error is only logged and the button
        // stays off.
        disableVoteFeedbackBtn();
        Observable.fromCallable(() -> GroupManager.getInstance().vote(voteId, adapter.getSelectedOptionsIndex()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe(result -> {
                    // Return code 0 means the vote was accepted. Any other code shows the server's
                    // description. In both cases the vote is reloaded to show the current counts.
                    getIBaseActivity().showToast(result.getReturnCode() == 0 ? getString(R.string.ui_vote_done) : result.getDescription());
                    load();
                }, AkeyChatUtils::logException);
    }

    public void enableVoteFeedbackBtn() {
        voteFeedbackBtn.setEnabled(true);
    }

    public void disableVoteFeedbackBtn() {
        voteFeedbackBtn.setEnabled(false);
    }

    public void displayFeedbackVisibleRangeHint() {
        visibleRangeHint.setVisibility(View.VISIBLE);
    }

    public void hideFeedbackVisibleRangeHint() {
        visibleRangeHint.setVisibility(View.GONE);
    }
}
