package ak.im.ui.activity;

import ak.im.R;

/** Messages by classification. */
public class MiYunClassifyActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_miyun_classify;
    }
}
