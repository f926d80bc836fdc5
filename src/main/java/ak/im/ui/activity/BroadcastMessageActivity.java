/*
 * Loads the broadcast list from MessageManager on the io scheduler and shows it on the main thread
 * as plain TextView rows added under the content layout's first child. load rebuilds the whole
 * list. delete runs on a long press and calls load again once the store answers, so the list is
 * read afresh after each deletion. Errors in either call are only logged.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.List;

import ak.im.R;
import ak.im.module.BroadcastBaseMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.DateUtils;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The broadcast (mass-sent) messages MessageManager stores, one row each: time, content and
 * receivers; a long press deletes one.
 */
public class BroadcastMessageActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_broadcast;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        load();
    }

    private void load() {
        MessageManager.getInstance().getBroadcastMessageListWithRx()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::show, AkeyChatUtils::logException);
    }

    private void show(List<BroadcastBaseMessage> messages) {
        // Keeps child 0, the body, and removes every row after it, so a reload after a delete does
        // not stack a second copy of the rows.
        getContentLayout().removeViews(1, getContentLayout().getChildCount() - 1);
        // A null list leaves the page with the old rows cleared and none added.
        if (messages == null) return;
        for (BroadcastBaseMessage msg : messages) {
            TextView row = new TextView(this);
            row.setTextSize(15);
            row.setPadding(0, 24, 0, 24);
            // Each row has three lines: the formatted time, the content text, and the receivers
            // joined with ", ".
            row.setText(DateUtils.getDate(msg.getTimestamp()) + "\n" + content(msg) + "\n"
                    + TextUtils.join(", ", msg.targetsToJsonArray()));
            row.setOnLongClickListener(v -> delete(msg));
            getContentLayout().addView(row);
        }
    }

    private String content(BroadcastBaseMessage msg) {
        // Text content is shown when present; only an empty text falls back to a label chosen by
        // content type.
        String text = msg.attachToJson().getString("content");
        if (!TextUtils.isEmpty(text)) return text;
        switch (msg.getContentType()) {
            case "image":
                return getString(R.string.get_a_picture);
            case "video":
                return getString(R.string.get_a_video);
            case "audio":
                return getString(R.string.get_a_voice);
            case "file":
                return getString(R.string.get_a_file);
            default:
                // Unknown types show the raw attachment JSON.
                return msg.attachToJson().toJSONString();
        }
    }

    private boolean delete(BroadcastBaseMessage msg) {
        MessageManager.getInstance().deleteBroadcastMessage(msg.getId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(count -> load(), AkeyChatUtils::logException);
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }
}
