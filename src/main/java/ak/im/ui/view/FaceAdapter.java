/*
 * Supplies square cells for a seven-column face grid. The constructor derives one cell size from
 * the pager width. getView chooses for each face between an ImageView showing its drawable and a
 * TextView showing its character, and reuses the recycled cell only when it is of the needed kind.
 */
package ak.im.ui.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import ak.im.module.ChatEmoji;

/**
 * One page of the face panel. A face with a picture shows it; a face that is only a character
 * (character mode) shows the character.
 */
public class FaceAdapter extends BaseAdapter {
    private static final int COLUMNS = 7;
    private final Context context;
    private final List<ChatEmoji> faces;
    private final int cellSize;
    private final boolean spanMode;

    public FaceAdapter(Context context, List<ChatEmoji> faces, int pagerWidth, boolean spanMode) {
        this.context = context;
        this.faces = faces;
        this.spanMode = spanMode;
        // A width of zero or less, e.g. before the pager is laid out, falls back to the screen
        // width; 1050 px then gives 150 px cells.
        int width = pagerWidth > 0 ? pagerWidth : context.getResources().getDisplayMetrics().widthPixels;
        this.cellSize = width / COLUMNS;
    }

    @Override
    public int getCount() {
        return faces.size();
    }

    @Override
    public Object getItem(int position) {
        return faces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChatEmoji face = faces.get(position);
        View cell;
        // A picture needs a non-zero resource id. In span mode the picture wins even when a
        // character exists; otherwise the character is preferred. A face with id 0 and no
        // character ends up as an empty TextView.
        if (face.getId() != 0 && (spanMode || face.getCharacter() == null || face.getCharacter().isEmpty())) {
            ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            image.setImageResource(face.getId());
            cell = image;
        } else {
            TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
            text.setGravity(Gravity.CENTER);
            text.setTextSize(24);
            text.setText(face.getCharacter());
            cell = text;
        }
        cell.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
        return cell;
    }
}
