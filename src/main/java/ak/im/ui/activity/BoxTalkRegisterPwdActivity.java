package ak.im.ui.activity;

import ak.im.R;

/** The password step of a BoxTalk sign-up. */
public class BoxTalkRegisterPwdActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_boxtalk_register_pwd;
    }
}
