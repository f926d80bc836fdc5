package ak.im.ui.activity;

import ak.im.R;
import android.os.Bundle;

/** Help for an SMS code that does not arrive. */
public class TipsActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_sms_tips;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBody(getString(R.string.ui_body_sms_tips));
    }
}
