package ak.im.ui.activity;

import ak.im.R;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.VideoView;

/**
 * The video of one message (extra "message.im.key"), played once its file is on disk; a received
 * burn-after-reading one burns when the page closes.
 */
public class VideoPreviewActivity extends MessagePreviewActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_video;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (message == null) return;
        setBody(message.getAttachment() == null ? "" : message.getAttachment().getFilename());
        VideoView video = new VideoView(this);
        video.setId(R.id.preview_video);
        getContentLayout().addView(video, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDisplayMetrics().widthPixels));
        withLocalFile(message, path -> {
            video.setVideoPath(path);
            video.start();
        });
    }
}
