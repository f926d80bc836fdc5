package ak.im.ui.activity;

import android.os.Bundle;

import ak.im.R;

/** Who voted for one option (extras "vote_id", "vote_op_index", "aim_group", "purpose"). */
public class VoteDetailActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_vote_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int option = getIntent().getIntExtra("vote_op_index", 0);
        long voteId = getIntent().getLongExtra("vote_id", 0L);
        setBody(getString(R.string.ui_body_vote_detail, option + 1, voteId));
    }
}
