/*
 * Lets the user search the server for users by a typed query and add a found user to the XMPP
 * roster. The form is built in code under the title layout: a text field, a button and a list. A
 * tap on the button runs the search on an io thread, drops the signed-in user from the results and
 * fills the list. A tap on a row sends the roster request on an io thread and reports the outcome
 * in a toast. The found list and the adapter rows stay in step by index.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import org.jivesoftware.smack.roster.Roster;
import org.jxmpp.jid.impl.JidCreate;

import java.util.ArrayList;
import java.util.List;

import ak.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.AkeyChatUtils;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** Finding a user by ID or phone (the server's user search) and adding the picked one to the contacts. */
public class AddUserActivity extends TitledScreenActivity {
    /**
     * Holds the same users as the adapter rows, in the same order, so a row's position picks its
     * User in the click listener.
     */
    private final List<User> found = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected int titleRes() {
        return R.string.ui_title_add_user;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EditText input = new EditText(this);
        input.setHint(R.string.ui_search_hint);
        Button go = new Button(this);
        go.setText(R.string.ui_search_go);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((p, v, position, id) -> add(found.get(position)));
        getContentLayout().addView(input);
        getContentLayout().addView(go);
        // Width -1 is MATCH_PARENT; the height is 400 dp converted to pixels, so at density 2.0
        // the list is 800 px tall.
        getContentLayout().addView(list, new android.widget.LinearLayout.LayoutParams(-1, (int) (400 * getResources().getDisplayMetrics().density)));
        go.setOnClickListener(v -> Observable.fromCallable(() -> UserManager.getInstance()
                        .queryPublicUser(input.getText().toString().trim(), 0, 20, true, null).mUsers)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(users -> {
                    // Both lists are cleared together before refilling, which keeps row positions
                    // and users aligned for the click handler.
                    found.clear();
                    adapter.clear();
                    for (User u : users) {
                        // The signed-in user is left out, so the user cannot add their own
                        // account.
                        if (UserManager.getInstance().isUserMebyJID(u.getJID())) continue;
                        found.add(u);
                        adapter.add(u.getDisplayName() + " (" + u.getAkeyId() + ")");
                    }
                    // An empty body replaces an earlier "no result" text once a search finds
                    // someone.
                    setBody(found.isEmpty() ? getString(R.string.ui_no_result) : "");
                }, e -> setBody(getString(R.string.load_err_try_later))));
    }

    private void add(User user) {
        Observable.fromCallable(() -> {
            // Smack's createEntry adds the bare JID to the roster under the nickname with no
            // groups; any failure reaches the error toast.
            Roster.getInstanceFor(XMPPConnectionManager.Companion.getInstance().getConnection())
                    .createEntry(JidCreate.bareFrom(user.getJID()), user.getNickName(), null);
            return user;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                u -> Toast.makeText(this, getString(R.string.ui_friend_added, u.getDisplayName()), Toast.LENGTH_SHORT).show(),
                e -> Toast.makeText(this, R.string.load_err_try_later, Toast.LENGTH_SHORT).show());
    }
}
