package ak.im.ui.activity;

import ak.im.R;

/** Broadcast messages from the server. */
public class BroadcastMessageActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_broadcast;
    }
}
