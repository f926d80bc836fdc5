package ak.im.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ak.im.R;
import ak.im.module.AsimMiYunClassifyItem;

/**
 * The classification directories of the chat's "classify" dialog: one row per directory, its name
 * and message count. The row's title ({@code miyun_classify_item_title}) carries the item as tag.
 */
public class MiYunClassifyListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<AsimMiYunClassifyItem> items = new ArrayList<>();
    private View.OnClickListener clickListener;

    public MiYunClassifyListAdapter(Context context) {
        this.context = context;
    }

    public void setClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setData(ArrayList<AsimMiYunClassifyItem> data) {
        items.clear();
        if (data != null) items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AsimMiYunClassifyItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(context);
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            TextView title = new TextView(context);
            title.setId(R.id.miyun_classify_item_title);
            title.setTextSize(16);
            row.addView(title);
        }
        AsimMiYunClassifyItem item = items.get(position);
        TextView title = row.findViewById(R.id.miyun_classify_item_title);
        title.setText(context.getString(R.string.ui_miyun_classify_item, item.getName(), item.getCount()));
        title.setTag(item);
        row.setOnClickListener(clickListener);
        return row;
    }
}
