/*
 * Builds the invite body from the server's enterprise ID and the user's own ID, then adds a button
 * that hands the ID to ShareHelper.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.widget.Button;

import ak.im.R;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.ShareHelper;

/** The user's invite: the server to join and the user's ID, shared through the host's share sheet. */
public class InviteCodeActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_invite_code;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = UserManager.getInstance().getUserMe().getAkeyId();
        // The format string receives the enterprise ID first and the user's ID second.
        setBody(getString(R.string.ui_body_invite_code, AccountManager.getInstance().getServer().getEnterpriseId(), id));
        Button share = new Button(this);
        share.setText(R.string.ui_share_id);
        // Only the ID is shared, not the full body text.
        share.setOnClickListener(v -> new ShareHelper(this, this).startShare(true, id));
        getContentLayout().addView(share);
    }
}
