package ak.im.ui.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import ak.im.module.OnlineSession;

/** The account's other signed-in devices: device name and sign-in time. */
public class OnlineSessionAdapter extends ArrayAdapter<OnlineSession> {

    public OnlineSessionAdapter(Context context, List<OnlineSession> sessions) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, sessions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        OnlineSession session = getItem(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(session.deviceName);
        ((TextView) row.findViewById(android.R.id.text2)).setText(
                DateFormat.getDateTimeInstance().format(new Date(session.loginTime)));
        return row;
    }
}
