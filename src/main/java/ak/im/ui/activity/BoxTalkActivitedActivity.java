package ak.im.ui.activity;

import ak.im.R;
import android.os.Bundle;

/** Shown once a BoxTalk device is activated (extra "isScan": reached by scanning its code). */
public class BoxTalkActivitedActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_boxtalk_activated;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBody(getString(getIntent().getBooleanExtra("isScan", false)
                ? R.string.ui_body_boxtalk_activated_scan : R.string.ui_body_boxtalk_activated));
    }
}
