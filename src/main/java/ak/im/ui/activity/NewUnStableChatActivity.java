/*
 * onCreate reads the chat id and peer, adds a hang-up button, binds AKCoreService and registers
 * with EventBus; onDestroy undoes both. refresh runs on each resume and on each matching event. It
 * closes the page once the chat is no longer active, and otherwise redraws every message row.
 * Hang-up goes through the bound service's binder.
 */
package ak.im.ui.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.widget.Button;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import aidl.ICoreService;
import ak.im.R;
import ak.im.module.ChatMessage;
import ak.im.module.User;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.utils.StringUtils;
import event.MessageRefreshEvent;
import events.UnstableChatRefreshEvent;

/**
 * The secure (unstable) chat opened when a call is accepted: its peer (extra "aim_user") and the
 * messages UnstableChatManager keeps for the chat "unstable.key". It closes once that chat is no
 * longer the active one, or when the user ends it (the core service sends the end to the peer).
 */
public class NewUnStableChatActivity extends TitledScreenActivity {
    private String chatId;
    private String peer;
    /**
     * Null until the service connects and again after it disconnects; hangUp ignores clicks while
     * it is null.
     */
    private ICoreService coreService;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            coreService = ICoreService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            coreService = null;
        }
    };

    @Override
    protected int titleRes() {
        return R.string.ui_title_unstable_chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatId = getIntent().getStringExtra("unstable.key");
        peer = getIntent().getStringExtra("aim_user");
        // The body shows the peer's display name, or an empty string when there is no peer.
        setBody(nameOf(peer));
        Button hangUp = new Button(this);
        hangUp.setId(R.id.unstable_chat_hangup);
        hangUp.setText(R.string.ui_unstable_chat_hangup);
        hangUp.setOnClickListener(v -> hangUp());
        getContentLayout().addView(hangUp);
        // An explicit intent limited to this package; BIND_AUTO_CREATE starts the service if it is
        // not running.
        bindService(new Intent(this, AKCoreService.class).setPackage(getPackageName()), serviceConnection, Context.BIND_AUTO_CREATE);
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
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UnstableChatRefreshEvent event) {
        refresh();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageRefreshEvent event) {
        // Refreshes for an event with no message or a message from an unstable chat; other chats
        // are ignored.
        if (event.message == null || "unstable".equals(event.message.getChatType())) refresh();
    }

    private void refresh() {
        // A missing chat id also closes the page at once.
        if (chatId == null || !chatId.equals(UnstableChatManager.getIntance().getmActiveUnstableChatID())) {
            finish();
            return;
        }
        // Keeps the first two children of the content layout and drops the older message rows, so
        // each refresh redraws the full list.
        getContentLayout().removeViews(2, getContentLayout().getChildCount() - 2);
        for (ChatMessage m : UnstableChatManager.getIntance().getUnstableMessages(chatId)) {
            TextView row = new TextView(this);
            row.setTextSize(15);
            row.setPadding(0, 16, 0, 16);
            // Each row reads "name: content", with the sender's name found by nameOf.
            row.setText(nameOf(m.getFrom()) + ": " + m.getContent());
            getContentLayout().addView(row);
        }
    }

    private void hangUp() {
        if (coreService == null) return;
        try {
            // Sends the own jid, the peer and the chat id. The page closes only if the call
            // returns; after a RemoteException it stays open.
            coreService.unstablechat_hangup(UserManager.getInstance().getUserMe().getJID(), peer, chatId);
            finish();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private static String nameOf(String jid) {
        if (jid == null) return "";
        User user = UserManager.getInstance().getUserIncontacters(jid);
        // The own jid is not in the contacts, so the own user is used; an unknown jid falls back
        // to a name taken from the jid.
        if (user == null && UserManager.getInstance().isUserMebyJID(jid)) user = UserManager.getInstance().getUserMe();
        return user != null ? user.getDisplayName() : StringUtils.getUserNameByJid(jid);
    }
}
