/*
 * Builds on MessagePreviewActivity, which supplies message, addImage and withLocalFile. A picture
 * goes through addImage. A voice message shows its length and plays its local file on each tap of
 * the body, through one reused MediaPlayer. Anything else shows its content text. The player is
 * released in onDestroy.
 */
package ak.im.ui.activity;

import android.media.MediaPlayer;
import android.os.Bundle;

import ak.im.R;
import ak.im.module.Attachment;
import ak.im.utils.Log;

/**
 * A burn-after-reading message (extra "message.im.key"): its text, its picture, or its voice,
 * played on a tap; a received one ("burn_message_left_or_right_tag" = "left") burns when the page
 * closes.
 */
public class BurnMsgViewActivity extends MessagePreviewActivity {
    private MediaPlayer player;

    @Override
    protected int titleRes() {
        return R.string.ui_title_burn_msg;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no message, the page stays as the parent built it.
        if (message == null) return;
        Attachment att = message.getAttachment();
        if ("image".equals(message.getType())) {
            addImage();
        } else if ("audio".equals(message.getType()) && att != null) {
            setBody(getString(R.string.ui_chat_audio, att.getAudioLength()));
            // withLocalFile hands the voice file's local path to play.
            findViewById(R.id.screen_body).setOnClickListener(v -> withLocalFile(message, this::play));
        } else {
            setBody(message.getContent());
        }
    }

    private void play(String path) {
        try {
            if (player == null) player = new MediaPlayer();
            // Resetting the reused player lets a later tap replay the voice from the start.
            player.reset();
            player.setDataSource(path);
            player.prepare();
            player.start();
        } catch (Exception e) {
            // A voice that cannot be played is only logged; the page shows nothing about it.
            Log.w("BurnMsgViewActivity", "voice not played:" + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        if (player != null) player.release();
        super.onDestroy();
    }
}
