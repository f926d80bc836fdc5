package ak.im.ui.activity;

import ak.im.R;

/** The contact list (extra "purpose" says what the pick is for). */
public class UserListActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_user_list;
    }
}
