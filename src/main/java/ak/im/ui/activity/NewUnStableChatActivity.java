package ak.im.ui.activity;

import ak.im.R;
import android.os.Bundle;

/** The ephemeral secure chat with extra "aim_user". */
public class NewUnStableChatActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_unstable_chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String with = getIntent().getStringExtra("aim_user");
        setBody(with == null ? "" : with);
    }
}
