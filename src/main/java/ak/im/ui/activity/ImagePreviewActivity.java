package ak.im.ui.activity;

import ak.im.R;
import android.os.Bundle;

/**
 * The picture of one image message (extra "message.im.key"); a received burn-after-reading one
 * burns when the page closes.
 */
public class ImagePreviewActivity extends MessagePreviewActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_image;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (message != null) {
            addImage();
        }
    }
}
