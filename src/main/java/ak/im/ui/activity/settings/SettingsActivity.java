/*
 * Builds a menu of two buttons, and each one opens another settings screen through an explicit
 * intent with no extras. addEntry creates one button with a fixed view id and label and appends it
 * to the content layout, so entries appear in the order they are added.
 */
package ak.im.ui.activity.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import ak.im.R;
import ak.im.ui.activity.TitledScreenActivity;

/** Settings home: opens the message-notification and privacy settings. */
public class SettingsActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addEntry(R.id.settings_notice_entry, R.string.ui_settings_notice, MessageNoticeSettingActivity.class);
        addEntry(R.id.settings_privacy_entry, R.string.ui_settings_privacy, PrivacySettingActivity.class);
    }

    private void addEntry(int id, int textRes, Class<?> target) {
        Button entry = new Button(this);
        entry.setId(id);
        entry.setText(textRes);
        entry.setOnClickListener(v -> startActivity(new Intent(this, target)));
        getContentLayout().addView(entry);
    }
}
