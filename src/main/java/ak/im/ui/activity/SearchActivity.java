/*
 * Searches users by keyword and lists them; tapping a row opens that user's info page by JID.
 * search runs on an io thread. It matches the friends map case-insensitively and, unless
 * only_local is set, appends server results. It then replaces both found and the adapter rows on
 * the main thread, so a row position keeps pointing at the right user.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import ak.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Global search ("purpose", "only_local"): the contacts whose name, nickname or ID holds the
 * keyword, and unless only_local the server's users too; a tap opens the user's page.
 */
public class SearchActivity extends TitledScreenActivity {
    /**
     * Holds the users in the same order as the adapter rows; the click handler indexes it by
     * position.
     */
    private final List<User> found = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected int titleRes() {
        return R.string.ui_title_search;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean onlyLocal = getIntent().getBooleanExtra("only_local", false);
        EditText input = new EditText(this);
        input.setHint(R.string.ui_search_hint);
        Button go = new Button(this);
        go.setText(R.string.ui_search_go);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((p, v, position, id) -> AkeyChatUtils.startUserInfoActivity(this, found.get(position).getJID()));
        getContentLayout().addView(input);
        getContentLayout().addView(go);
        getContentLayout().addView(list, new android.widget.LinearLayout.LayoutParams(-1, (int) (400 * getResources().getDisplayMetrics().density)));
        // The keyword is trimmed first. An empty keyword matches every friend that has a non-null
        // name, nickname or ID, because any string contains "".
        go.setOnClickListener(v -> search(input.getText().toString().trim(), onlyLocal));
    }

    private void search(String keyword, boolean onlyLocal) {
        Observable.fromCallable(() -> {
            List<User> users = new ArrayList<>();
            List<String> names = new ArrayList<>();
            // The keyword is lowercased once here, and contains lowercases each field, so the
            // match ignores case.
            String k = keyword.toLowerCase();
            for (User u : UserManager.getInstance().getmFriendsMap().values()) {
                if (contains(u.getName(), k) || contains(u.getNickName(), k) || contains(u.getAkeyId(), k)) {
                    users.add(u);
                    names.add(u.getName());
                }
            }
            if (!onlyLocal) {
                // Server results go after the local ones. One is skipped only if its name already
                // matched locally, since names holds local names only.
                for (User u : UserManager.getInstance().queryPublicUser(keyword, 0, 20, true, null).mUsers) {
                    if (!names.contains(u.getName())) users.add(u);
                }
            }
            return users;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(users -> {
            found.clear();
            found.addAll(users);
            adapter.clear();
            for (User u : users) adapter.add(u.getDisplayName());
            // An empty result shows the no-result text; otherwise the body is cleared.
            setBody(users.isEmpty() ? getString(R.string.ui_no_result) : "");
        }, e -> setBody(getString(R.string.load_err_try_later)));
    }

    /**
     * A null field never matches.
     */
    private static boolean contains(String value, String keyword) {
        return value != null && value.toLowerCase().contains(keyword);
    }
}
