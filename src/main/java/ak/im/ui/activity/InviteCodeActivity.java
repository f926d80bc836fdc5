package ak.im.ui.activity;

import ak.im.R;

/** The user's invite code. */
public class InviteCodeActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_invite_code;
    }
}
