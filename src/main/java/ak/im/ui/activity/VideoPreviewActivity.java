package ak.im.ui.activity;

import ak.im.R;

/** One video of a message. */
public class VideoPreviewActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_video;
    }
}
