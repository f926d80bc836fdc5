package ak.im.ui.activity;

import ak.im.R;

/** Finding and adding a friend. */
public class AddUserActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_add_user;
    }
}
