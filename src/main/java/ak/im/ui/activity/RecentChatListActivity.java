package ak.im.ui.activity;

import ak.im.R;

/** Picking one of the recent chats. */
public class RecentChatListActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_recent_chats;
    }
}
