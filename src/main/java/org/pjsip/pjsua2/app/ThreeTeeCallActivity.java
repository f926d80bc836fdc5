/*
 * Supplies only the conference-call title string; everything else comes from TitledScreenActivity.
 */
package org.pjsip.pjsua2.app;

import ak.im.R;
import ak.im.ui.activity.TitledScreenActivity;

/** A call with several people. */
public class ThreeTeeCallActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_conference_call;
    }
}
