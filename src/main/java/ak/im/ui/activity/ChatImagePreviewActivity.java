package ak.im.ui.activity;

import ak.im.R;

/** The images of a chat (extra "message.im.key"). */
public class ChatImagePreviewActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_chat_images;
    }
}
