package ak.im.ui.activity;

import android.os.Bundle;
import android.widget.CheckBox;

import ak.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.EventBusHelper;
import events.StickUserEvent;

/**
 * Settings of the chat with the contact in extra "aim_user": who it is, and whether the chat is
 * stuck on top of the session list (the contact's stick time, as the session list's menu sets it).
 */
public class SingleChatSettingActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_single_chat_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String with = getIntent().getStringExtra("aim_user");
        User user = UserManager.getInstance().getUserIncontacters(with);
        if (user == null) {
            finish();
            return;
        }
        setBody(user.getDisplayName() + "\n" + UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(user));
        CheckBox stick = new CheckBox(this);
        stick.setId(R.id.chat_setting_stick);
        stick.setText(R.string.session_stick);
        stick.setChecked(user.getStick() > 0);
        stick.setOnCheckedChangeListener((v, checked) -> {
            UserManager.getInstance().stickFriendSessionAsync(user.getJID(), checked ? System.currentTimeMillis() : 0);
            EventBusHelper.sendEvent(new StickUserEvent("stick-user-event"));
        });
        getContentLayout().addView(stick);
    }
}
