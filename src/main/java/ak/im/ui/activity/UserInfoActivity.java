/*
 * Shows the user named by the "aim_user" JID. The send button works at once. The user lookup and
 * the platform query run on an io thread, and the resulting text is set as the body on the main
 * thread. An unknown user shows the no-result text, and errors are only logged.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.widget.Button;

import ak.im.R;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** The page of the user in extra "aim_user" (a JID): name, ID, phone, where online; "Send message" opens the chat. */
public class UserInfoActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_user_info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String jid = getIntent().getStringExtra("aim_user");
        Button send = new Button(this);
        send.setText(R.string.ui_send_message);
        // Opens a single chat with the JID even if the lookup finds no user.
        send.setOnClickListener(v -> AkeyChatUtils.startChatActivity(this, jid, null, "single", null));
        getContentLayout().addView(send);
        Observable.fromCallable(() -> {
            ak.im.module.User u = UserManager.getInstance().getUserInfoByJid(jid);
            if (u == null) return getString(R.string.ui_no_result);
            return getString(R.string.ui_body_user_info, u.getDisplayName(), nz(u.getAkeyId()), nz(u.getPhone()),
                    UserManager.getInstance().getAvailablePlatform(u.getJID()));
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::setBody, AkeyChatUtils::logException);
    }

    /**
     * Returns the string as is, or "" for null.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
