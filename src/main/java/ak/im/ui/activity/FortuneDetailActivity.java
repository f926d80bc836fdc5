package ak.im.ui.activity;

import ak.im.R;

/** The wallet details. */
public class FortuneDetailActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_fortune;
    }
}
