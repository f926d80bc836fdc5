package org.pjsip.pjsua2.app;

import android.os.Bundle;

import ak.im.R;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.TitledScreenActivity;

/**
 * A voice or video call with "aim_user" (a plain stand-in: the SIP/MCU media engine is absent, so
 * the screen says who the call is with and that it cannot connect).
 */
public class CallActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_call;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String with = getIntent().getStringExtra("aim_user");
        ak.im.module.User user = with == null ? null : UserManager.getInstance().getUserInfoByName(with);
        setBody(getString(R.string.ui_body_call, user == null ? String.valueOf(with) : user.getDisplayName())
                + "\n" + getString(R.string.ui_body_call_unavailable));
    }
}
