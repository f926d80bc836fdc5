package ak.im;

import android.os.Bundle;

import ak.im.sdk.manager.AccountManager;
import ak.im.task.VoiceNoticeTask;
import ak.im.ui.activity.TitledScreenActivity;
import ak.view.AKSwitchBtn;

/**
 * The new-message sound: one switch for the account's "pushsoundswitch", stored and sent to the
 * server as the message notice settings do (VoiceNoticeTask puts it back when the server refuses).
 */
public class BeepSettingActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_beep_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AKSwitchBtn sound = new AKSwitchBtn(this);
        sound.setText(R.string.notice_sound);
        sound.setTextSize(16);
        sound.setCheckedImmediately(AccountManager.getInstance().getPrivacyMessageNoticeVoiceSwitch());
        sound.setOnCheckedChangeListener((button, isChecked) -> new VoiceNoticeTask(
                AccountManager.getInstance().getUsername(), isChecked ? "open" : "close", sound).execute());
        getContentLayout().addView(sound);
    }
}
