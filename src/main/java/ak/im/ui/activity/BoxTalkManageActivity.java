package ak.im.ui.activity;

import ak.im.R;

/** Management of the user's BoxTalk device. */
public class BoxTalkManageActivity extends BoxTalkManagerBaseActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_boxtalk_manage;
    }
}
