package ak.im.ui.activity;

import ak.im.R;

/** The invite code of the user's BoxTalk device. */
public class BoxInviteCodeActivity extends BoxTalkManagerBaseActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_box_invite_code;
    }
}
