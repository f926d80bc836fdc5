package ak.im.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ak.im.R;
import ak.im.module.ChatMessage;
import ak.im.module.User;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.StringUtils;
import event.MessageRefreshEvent;
import events.UnstableChatRefreshEvent;

/**
 * The secure (unstable) chat opened when a call is accepted: its peer (extra "aim_user") and the
 * messages UnstableChatManager keeps for the chat "unstable.key". It closes once that chat is no
 * longer the active one.
 */
public class NewUnStableChatActivity extends TitledScreenActivity {
    private String chatId;
    private String peer;

    @Override
    protected int titleRes() {
        return R.string.ui_title_unstable_chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatId = getIntent().getStringExtra("unstable.key");
        peer = getIntent().getStringExtra("aim_user");
        setBody(nameOf(peer));
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        refresh();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UnstableChatRefreshEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageRefreshEvent event) {
        if (event.message == null || "unstable".equals(event.message.getChatType())) refresh();
    }

    private void refresh() {
        if (chatId == null || !chatId.equals(UnstableChatManager.getIntance().getmActiveUnstableChatID())) {
            finish();
            return;
        }
        getContentLayout().removeViews(1, getContentLayout().getChildCount() - 1);
        for (ChatMessage m : UnstableChatManager.getIntance().getUnstableMessages(chatId)) {
            TextView row = new TextView(this);
            row.setTextSize(15);
            row.setPadding(0, 16, 0, 16);
            row.setText(nameOf(m.getFrom()) + ": " + m.getContent());
            getContentLayout().addView(row);
        }
    }

    private static String nameOf(String jid) {
        if (jid == null) return "";
        User user = UserManager.getInstance().getUserIncontacters(jid);
        if (user == null && UserManager.getInstance().isUserMebyJID(jid)) user = UserManager.getInstance().getUserMe();
        return user != null ? user.getDisplayName() : StringUtils.getUserNameByJid(jid);
    }
}
