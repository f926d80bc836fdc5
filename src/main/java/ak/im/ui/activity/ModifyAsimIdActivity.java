package ak.im.ui.activity;

import ak.im.R;
import android.os.Bundle;

/** Setting the ID of the user in extra "user_jid". */
public class ModifyAsimIdActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_modify_asim_id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String jid = getIntent().getStringExtra("user_jid");
        setBody(jid == null ? "" : jid);
    }
}
