/*
 * A title-only page: sets the group-list title and adds no content.
 */
package ak.im.ui.activity;

import ak.im.R;

/** The list of groups. */
public class GroupListActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_group_list;
    }
}
