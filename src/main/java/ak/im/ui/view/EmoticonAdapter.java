/*
 * Supplies square ImageView cells for a grid of emoticons. It keeps the list it is given and reads
 * it by position. getView shows a resource image for cells with an empty id and otherwise decodes
 * the stored file at half resolution.
 */
package ak.im.ui.view;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import ak.im.module.Emoticon;
import ak.im.utils.FileUtil;

/**
 * One page of the custom-emoticon panel. The "add" cell (no id) shows the picture whose resource
 * it carries in {@code time}; the others show their stored image.
 */
public class EmoticonAdapter extends BaseAdapter {
    private final ArrayList<Emoticon> emoticons;
    private final Context context;

    public EmoticonAdapter(ArrayList<Emoticon> emoticons, Context context) {
        this.emoticons = emoticons;
        this.context = context;
    }

    @Override
    public int getCount() {
        return emoticons.size();
    }

    @Override
    public Emoticon getItem(int position) {
        return emoticons.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused only if it is an ImageView; anything else is replaced.
        ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
        // Five cells fit across the screen width, e.g. 1080 px gives 216 px squares.
        int size = context.getResources().getDisplayMetrics().widthPixels / 5;
        image.setLayoutParams(new AbsListView.LayoutParams(size, size));
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        Emoticon emoticon = emoticons.get(position);
        if (TextUtils.isEmpty(emoticon.id)) {
            image.setImageResource(emoticon.time);
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A sample size of 2 halves each dimension, so the bitmap holds a quarter of the
            // pixels. If the file can't be decoded, decodeFile returns null and the cell shows no
            // image.
            options.inSampleSize = 2;
            image.setImageBitmap(BitmapFactory.decodeFile(FileUtil.getEmoticonPath(emoticon.url), options));
        }
        return image;
    }
}
