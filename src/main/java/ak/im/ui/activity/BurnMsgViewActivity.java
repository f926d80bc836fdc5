package ak.im.ui.activity;

import ak.im.R;

/** A message that is destroyed after it is read. */
public class BurnMsgViewActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_burn_msg;
    }
}
