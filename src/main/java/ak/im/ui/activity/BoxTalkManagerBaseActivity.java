package ak.im.ui.activity;

import android.os.Bundle;

import ak.im.R;
import ak.im.sdk.manager.AccountManager;

/** Base of the BoxTalk device pages: each shows the server id of the device it manages. */
public abstract class BoxTalkManagerBaseActivity extends TitledScreenActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBody(getString(R.string.ui_body_boxtalk_server, AccountManager.getInstance().getServerId()));
    }
}
