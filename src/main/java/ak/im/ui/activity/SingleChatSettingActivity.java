package ak.im.ui.activity;

import ak.im.R;
import android.os.Bundle;

/** Settings of the chat with extra "aim_user". */
public class SingleChatSettingActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_single_chat_setting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String with = getIntent().getStringExtra("aim_user");
        setBody(with == null ? "" : with);
    }
}
