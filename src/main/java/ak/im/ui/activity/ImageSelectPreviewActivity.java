package ak.im.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ak.im.R;

/**
 * Preview of the pictures picked in ImageGridViewActivity (extras "photodata", "videodata",
 * "videothumbdata", "purpose"). Confirm returns them the way the picker does ("imageUrl",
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
        if (photos == null) photos = new ArrayList<>();
        int width = getResources().getDisplayMetrics().widthPixels;
        for (String path : photos) {
            ImageView image = new ImageView(this);
            image.setAdjustViewBounds(true);
            image.setImageBitmap(decodeSampled(path, width));
            getContentLayout().addView(image, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        Button confirm = new Button(this);
        confirm.setId(R.id.preview_confirm_btn);
        confirm.setText(R.string.ok);
        final ArrayList<String> picked = photos;
        confirm.setOnClickListener(v -> confirm(picked));
        getContentLayout().addView(confirm);
    }

    private void confirm(ArrayList<String> photos) {
        Intent result = new Intent();
        if ("add_emoticon".equals(getIntent().getStringExtra("purpose"))) {
            result.putExtra("add_emoticon", "add_emoticon");
        } else {
            result.putStringArrayListExtra("imageUrl", photos);
            ArrayList<String> videos = getIntent().getStringArrayListExtra("videodata");
            ArrayList<String> thumbs = getIntent().getStringArrayListExtra("videothumbdata");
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
        while (width > 0 && bounds.outWidth / (options.inSampleSize * 2) >= width) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }
}
