package ak.im;

import ak.im.ui.activity.TitledScreenActivity;

/** Settings of the server the app signs in to. */
public class BeepSettingActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_beep_setting;
    }
}
