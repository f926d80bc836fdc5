package ak.im.ui.activity;

import ak.im.R;

/** The user's own profile. */
public class ProfileActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_profile;
    }
}
