/*
 * A static page that sets the reset-password title and a fixed body string through
 * TitledScreenActivity, with no input or actions.
 */
package ak.im.ui.activity;

import ak.im.R;
import android.os.Bundle;

/** Tells the user the password was reset. */
public class BoxTalkResetPwdSuccessActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_reset_pwd_success;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBody(getString(R.string.ui_body_reset_pwd_success));
    }
}
