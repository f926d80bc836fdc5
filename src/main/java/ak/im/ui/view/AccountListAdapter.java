/*
 * Turns a list of saved accounts into rows, each holding the phone number and a delete icon. Rows
 * are built in code on first use and then reused. Each bind sets the phone and a new click
 * listener on the icon, which passes this adapter and the row position to the launcher's
 * showDialog. The list is held by reference, so whoever changes it must call notifyDataSetChanged
 * on this adapter.
 */
package ak.im.ui.view;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ak.im.module.AccountInfo;
import ak.im.ui.activity.AKeyLauncherActivity;

/**
 * The launcher's saved-account popup: one row per account (its phone); the row's delete icon asks
 * the launcher to confirm removing it.
 */
public class AccountListAdapter extends BaseAdapter {
    private final ArrayList<AccountInfo> accounts;
    private final AKeyLauncherActivity activity;

    public AccountListAdapter(ArrayList<AccountInfo> accounts, AKeyLauncherActivity activity) {
        this.accounts = accounts;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public AccountInfo getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is assumed to be one built here, with the text at child 0 and the icon at
        // child 1.
        LinearLayout row = (LinearLayout) convertView;
        if (row == null) {
            row = new LinearLayout(parent.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // This converts 12 dp to pixels; at density 3 it is 36 px.
            int pad = (int) (12 * parent.getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            TextView phone = new TextView(parent.getContext());
            phone.setTextSize(16);
            row.addView(phone, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            ImageView delete = new ImageView(parent.getContext());
            delete.setImageResource(android.R.drawable.ic_menu_delete);
            // Keeping the icon unfocusable lets the list still deliver item clicks for the row.
            delete.setFocusable(false);
            row.addView(delete);
        }
        AccountInfo info = accounts.get(position);
        ((TextView) row.getChildAt(0)).setText(info.getPhone());
        // The listener is set on every bind so a recycled icon reports the row's current position,
        // not the position it was built for.
        row.getChildAt(1).setOnClickListener(v -> activity.showDialog(this, position));
        return row;
    }
}
