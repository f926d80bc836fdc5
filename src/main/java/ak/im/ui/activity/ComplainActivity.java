package ak.im.ui.activity;

import ak.im.R;

/** Reporting a user or a message. */
public class ComplainActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_complain;
    }
}
