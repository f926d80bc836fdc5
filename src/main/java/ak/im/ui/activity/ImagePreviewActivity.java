package ak.im.ui.activity;

import ak.im.R;

/** One image of a message. */
public class ImagePreviewActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_image;
    }
}
