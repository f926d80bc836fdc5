package org.pjsip.pjsua2.app;

import ak.im.R;
import ak.im.ui.activity.TitledScreenActivity;

/** A voice or video call. */
public class CallActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_call;
    }
}
