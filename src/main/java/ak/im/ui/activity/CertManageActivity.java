package ak.im.ui.activity;

import ak.im.R;

/** The user's certificates. */
public class CertManageActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_cert_manage;
    }
}
