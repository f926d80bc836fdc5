package ak.im.ui.activity;

import ak.im.R;
import android.os.Bundle;

/** Sign-up on a BoxTalk device for the phone in extra "register_phone". */
public class BoxTalkRegisterActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_boxtalk_register;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String phone = getIntent().getStringExtra("register_phone");
        setBody(getString(R.string.ui_body_boxtalk_register, phone == null ? "" : phone));
    }
}
