/*
 * Supplies only its title resource to TitledScreenActivity.
 */
package ak.im.ui.activity;

import ak.im.R;

/** Changing the login password. */
public class ModifyPasswordActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_modify_password;
    }
}
