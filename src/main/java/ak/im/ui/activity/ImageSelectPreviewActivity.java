/*
 * Fills the content layout with one row per path in "photodata": a ticked CheckBox followed by a
 * downsampled image, and then a confirm button. Each PhotoItem is shared by its checkbox listener
 * and the confirm handler. A tick change updates the item and sends the whole list again. Confirm
 * gathers the paths still ticked and finishes with RESULT_OK.
 */
package ak.im.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ak.im.R;
import ak.im.module.PhotoItem;
import ak.im.utils.EventBusHelper;
import event.PhotoSelectEvent;

/**
 * Preview of the pictures picked in ImageGridViewActivity (extras "photodata", "videodata",
 * "videothumbdata", "purpose", "is_original"), each with a tick; a change of the ticks goes back to
 * the picker as PhotoSelectEvent. Confirm returns the ticked ones the way the picker does ("imageUrl",
 * "videoUrl", "videoThumbUrl"); for a new emoticon it answers "add_emoticon" so the picker runs its
 * own check.
 */
public class ImageSelectPreviewActivity extends TitledScreenActivity {

    @Override
    protected int titleRes() {
        return R.string.ui_title_image_preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> photos = getIntent().getStringArrayListExtra("photodata");
        // With the extra missing, the screen shows only the confirm button, and confirm returns an
        // empty "imageUrl".
        if (photos == null) photos = new ArrayList<>();
        int width = getResources().getDisplayMetrics().widthPixels;
        // The same "is_original" flag is copied into every item.
        boolean original = getIntent().getBooleanExtra("is_original", false);
        final ArrayList<PhotoItem> items = new ArrayList<>();
        for (String path : photos) {
            PhotoItem item = new PhotoItem(path, true, original);
            items.add(item);
            CheckBox pick = new CheckBox(this);
            // The box is ticked before its listener is attached, so this first tick sends no
            // PhotoSelectEvent.
            pick.setChecked(true);
            pick.setOnCheckedChangeListener((box, checked) -> {
                item.setChecked(checked);
                // The whole shared list is sent each time, so the receiver sees every tick, not
                // only the one that changed.
                EventBusHelper.sendEvent(new PhotoSelectEvent(items));
            });
            getContentLayout().addView(pick);
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            // Each picture is decoded on the main thread, sampled to the screen width.
            image.setImageBitmap(decodeSampled(path, width));
            getContentLayout().addView(image, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        Button confirm = new Button(this);
        confirm.setId(R.id.preview_confirm_btn);
        confirm.setText(R.string.ok);
        confirm.setOnClickListener(v -> {
            ArrayList<String> picked = new ArrayList<>();
            for (PhotoItem item : items) {
                // Ticked paths keep their "photodata" order and come from getOriginalPath.
                if (item.isChecked()) picked.add(item.getOriginalPath());
            }
            confirm(picked);
        });
        getContentLayout().addView(confirm);
    }

    private void confirm(ArrayList<String> photos) {
        Intent result = new Intent();
        // For a new emoticon only the marker goes back; the ticked paths and videos are not sent.
        if ("add_emoticon".equals(getIntent().getStringExtra("purpose"))) {
            result.putExtra("add_emoticon", "add_emoticon");
        } else {
            result.putStringArrayListExtra("imageUrl", photos);
            ArrayList<String> videos = getIntent().getStringArrayListExtra("videodata");
            ArrayList<String> thumbs = getIntent().getStringArrayListExtra("videothumbdata");
            // Video lists pass through unchanged, and an empty list stands in for a missing extra,
            // so the caller always finds all three keys.
            result.putStringArrayListExtra("videoUrl", videos != null ? videos : new ArrayList<>());
            result.putStringArrayListExtra("videoThumbUrl", thumbs != null ? thumbs : new ArrayList<>());
        }
        setResult(Activity.RESULT_OK, result);
        finish();
    }

    /** Decoded no larger than about twice the screen width, to keep memory low. */
    private static Bitmap decodeSampled(String path, int width) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Halves while the halved width still reaches the screen width. Example: width 1080 and
        // outWidth 4000 give 4000/2 = 2000 ≥ 1080, so the size becomes 2; then 4000/4 = 1000 <
        // 1080 stops, and the image decodes 2000 wide. A width of 0, or a bounds decode that
        // fails, leaves the size at 1.
        while (width > 0 && bounds.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        // Returns null if the file cannot be decoded, and the image view then stays empty.
        return BitmapFactory.decodeFile(path, options);
    }
}
