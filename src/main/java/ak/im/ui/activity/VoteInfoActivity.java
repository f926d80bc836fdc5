package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ak.im.R;

/**
 * One group vote (extras "vote_id", "aim_group"). Its option list turns the vote button and the
 * hint on who will see the choice on and off as options are ticked.
 */
public class VoteInfoActivity extends TitledScreenActivity {
    private Button voteFeedbackBtn;
    private TextView visibleRangeHint;

    @Override
    protected int titleRes() {
        return R.string.ui_title_vote_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long voteId = getIntent().getLongExtra("vote_id", 0L);
        String group = getIntent().getStringExtra("aim_group");
        setBody(getString(R.string.ui_body_vote_info, voteId, group == null ? "" : group));
        visibleRangeHint = new TextView(this);
        visibleRangeHint.setText(R.string.ui_vote_visible_range_hint);
        voteFeedbackBtn = new Button(this);
        voteFeedbackBtn.setText(R.string.ui_vote_submit);
        getContentLayout().addView(visibleRangeHint);
        getContentLayout().addView(voteFeedbackBtn);
        disableVoteFeedbackBtn();
        hideFeedbackVisibleRangeHint();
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
