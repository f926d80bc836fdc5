/*
 * Shows the folder rows already held by MessageManager, then asks the server for the current
 * folders. On success, keepFolders stores them and the rows are rebuilt; on failure, the error is
 * logged and a toast appears.
 */
package ak.im.ui.activity;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;

import ak.im.R;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.view.MiYunClassifyListAdapter;
import ak.im.utils.AkeyChatUtils;
import presenter.CloudChatPresenter;

/**
 * The folders of the own cloud chat, as CloudChatPresenter reads them from the server, one row
 * each with its name and message count.
 */
public class MiYunClassifyActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_miyun_classify;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This first pass uses what is already held, so the page is not empty while the request
        // runs.
        show();
        CloudChatPresenter.queryFolders().subscribe(dirs -> {
            CloudChatPresenter.keepFolders(dirs);
            show();
        }, e -> {
            AkeyChatUtils.logException(e);
            getIBaseActivity().showToast(R.string.net_err_op_failed);
        });
    }

    private void show() {
        ArrayList<AsimMiYunClassifyItem> items = MessageManager.getInstance().getClassifyItemList();
        // Rows follow the items' natural order.
        Collections.sort(items);
        MiYunClassifyListAdapter adapter = new MiYunClassifyListAdapter(this);
        adapter.setData(items);
        // Keeps the first child of the content layout and drops the rest, so each pass replaces
        // the earlier rows instead of adding more.
        getContentLayout().removeViews(1, getContentLayout().getChildCount() - 1);
        for (int i = 0; i < adapter.getCount(); i++) {
            // The adapter only builds the views; with no convertView, each row is a new view.
            getContentLayout().addView(adapter.getView(i, null, getContentLayout()));
        }
    }
}
