/*
 * Drives end-to-end messaging scenarios under Robolectric against the server that AppFixture runs,
 * with two seeded accounts that log in one at a time. Each switch of account goes through
 * AppFixture.newProcess, so what one account's app held in memory is gone before the other logs
 * in, and each side's result is checked on its next login. Helpers open chats through the app's
 * own launch path by reading the started-activity queue, search view trees for shown text, and
 * look up stored rows by unique id through MessageManager. Call scenarios pull call screens off
 * that same queue by class and call state. Checks poll through AppFixture.waitFor rather than
 * assert once, because delivery and storage complete after the triggering call returns.
 */
package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.os.Environment;
import android.os.Looper;
import java.time.Duration;
import org.robolectric.shadows.ShadowEnvironment;
import org.greenrobot.eventbus.Subscribe;
import stubserver.StubServer;
import event.AttentionChangedEvent;
import androidx.recyclerview.widget.RecyclerView;
import ak.im.ui.view.FaceRelativeLayout;
import ak.im.ui.activity.EmoticonManagerActivity;
import event.EmptyEmoticonEvent;
import android.graphics.Bitmap;
import android.net.Uri;
import java.io.File;
import java.io.FileOutputStream;
import ak.im.utils.MessageHelper;
import java.util.List;
import org.greenrobot.eventbus.EventBus;
import event.ReportMessageEvent;
import android.content.ComponentName;
import ak.im.service.AKCoreService;
import android.app.NotificationManager;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;
import java.net.InetAddress;
import ak.im.module.ChatHisBean;
import ak.im.module.UnStableCallInfo;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.JumpActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.UnStableInCallScreen;
import app.chat.handler.SendUnstableChatCtrlHandler;
import constant.ActionConstants;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import ak.application.AKApplication;
import ak.db.DatabaseHelper;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.StringUtils;

/** Messages between two accounts taking turns on the stand-in: send, receive, receipts, read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class MessagesJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Returns early unless AppFixture.unseeded reports this class as unseeded, so the two
        // accounts are added only on that path.
        if (!AppFixture.unseeded(MessagesJobsTest.class)) return;
        AppFixture.server().addAccount("ann", "pw-ann", "13900000001");
        AppFixture.server().addAccount("ben", "pw-ben", "13900000002");
    }

    /** A fresh process: what the tests before left in the app's singletons is gone. */
    @Before
    public void setUp() {
        // Ends any app process a previous test left running before storage and paths are set up
        // for this one.
        AppFixture.endProcess();
        // the host's storage is mounted: the app keeps its files there
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs after the storage state is set to mounted, so the app's root path is set up while
        // storage is mounted.
        AKApplication.initRootPath();
    }

    @After
    public void tearDown() {
        // The secure-mode flag and the call manager's active call id and last active time live in
        // statics, so they are reset here by hand; otherwise a call or secure mode left by one
        // test would carry into the next.
        AppFixture.endProcess();
        secureMode(false);
        // the secure call ends with the process
        UnstableChatManager.getIntance().setmActiveUnstableChatID(null);
        UnstableChatManager.getIntance().setmLastActiveMsgTime(0L);
    }

    /** Logs in, then opens the chat with peer as the app opens it (AkeyChatUtils.startChatActivity). */
    static ChatActivity openChat(String user, String password, String peer) throws Exception {
        // AppFixture.logIn returns a holder whose get() is the launcher activity the chat is
        // started from.
        return openChat(AppFixture.logIn(user, password).get(), peer);
    }

    static ChatActivity openChat(Activity launcher, String peer) {
        // The started intent is not taken directly; the loop below drains the application's
        // started-activity queue until it meets one for ChatActivity, skipping any other screens
        // started first.
        AkeyChatUtils.startChatActivity(launcher, StringUtils.getJidByName(peer), null, "single", null);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent != null && !ChatActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The intent is null here only when the queue emptied without a ChatActivity start.
        assertNotNull("the chat is opened", intent);
        // setup() takes the activity through create, start and resume, so its views and message
        // list exist when it is returned.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        return chat.get();
    }

    private static ChatMessage latest(String peer) {
        // Null when the session with that peer has no stored message; callers null-check it before
        // reading fields.
        return MessageManager.getInstance().getLatestMessageInSession(StringUtils.getJidByName(peer));
    }

    /**
     * Depth-first search for a TextView whose whole text equals the given string; substrings do
     * not count. A match counts only if isShown() holds, so a hidden row with the right text
     * yields false for that branch while the search goes on through sibling views.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /** The open chat's row of the message shows text. */
    private static boolean showsIn(ChatActivity chat, String uniqueId, String text) {
        // Only rows currently laid out are children of the list, and each row's tag holds its
        // ChatMessage. A row not yet bound is therefore missed, which is why callers poll this
        // through waitFor.
        ViewGroup list = chat.findViewById(R.id.chat_message_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            // A row counts only when its tag's unique id matches and the text is shown inside that
            // same row, so the same status text in another message's row does not satisfy the
            // check.
            if (tag instanceof ChatMessage && uniqueId.equals(((ChatMessage) tag).getUniqueId()) && shows(list.getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * The user's secure mode, in which a single chat shows its messages (the title's key icon turns
     * it on once a working key is there: the software key's own job).
     */
    private static void secureMode(boolean on) {
        // Writes the private static field named security on AKeyManager directly, bypassing the
        // key check the title icon performs.
        ReflectionHelpers.setStaticField(AKeyManager.class, "security", on);
    }

    @Test
    public void textFromTheChatScreenArrivesIsReadAndShowsReadToItsSender() throws Exception {
        // nanoTime keeps the text unique across runs, since send finds its message by content and
        // would otherwise match an older identical text.
        String text = "hello ben " + System.nanoTime();
        ChatActivity chat = openChat("ann", "pw-ann", "ben");
        ChatMessage sent = send(chat, text);
        // A positive sequence number shows the server accepted the message and numbered it.
        assertTrue("seq from the server", sent.getmSeqNO() > 0);

        AppFixture.newProcess();
        AppFixture.logIn("ben", "pw-ben");
        // Polls the arrival account's own store; row returns null until the message has been saved
        // there.
        AppFixture.waitFor("message arrives", () -> row(sent.getUniqueId()) != null);
        assertEquals("recv_message", row(sent.getUniqueId()).getDir());
        java.util.concurrent.CountDownLatch acknowledged = new java.util.concurrent.CountDownLatch(1);
        // The counter is queued behind the arrival's acknowledgement, so waiting for it keeps
        // ben's process alive until that acknowledgement has gone out; the delivered status ann
        // checks next depends on it.
        MessageManager.addHandlerIntoSender(acknowledged::countDown); // runs after the arrival's acknowledgement
        AppFixture.waitFor("acknowledged", () -> acknowledged.getCount() == 0);

        AppFixture.newProcess();
        Activity launcher = AppFixture.logIn("ann", "pw-ann").get();
        // Secure mode is switched on before the chat opens so the single chat lists its messages.
        secureMode(true);
        ChatActivity anns = openChat(launcher, "ben");
        // The delivered label is looked for in the row of this very message, using the app's own
        // string resource.
        AppFixture.waitFor("shown delivered", () -> showsIn(anns, sent.getUniqueId(), anns.getString(R.string.msg_status_delivered)));

        AppFixture.newProcess();
        launcher = AppFixture.logIn("ben", "pw-ben").get();
        secureMode(true);
        ChatActivity bobs = openChat(launcher, "ann");
        AppFixture.waitFor("shown in the chat", () -> shows(bobs.getWindow().getDecorView(), text));
        // Opening the chat with the message on screen is what marks it read in ben's store.
        AppFixture.waitFor("read", () -> "read".equals(row(sent.getUniqueId()).getReadStatus()));
        receiptKeptFor("ann", sent.getUniqueId());

        AppFixture.newProcess();
        launcher = AppFixture.logIn("ann", "pw-ann").get();
        // The peer_read status is stored on ann's copy as soon as the receipt arrives at login,
        // before any chat is opened.
        AppFixture.waitFor("peer read", () -> row(sent.getUniqueId()) != null
                && "peer_read".equals(row(sent.getUniqueId()).getReadStatus()));
        secureMode(true);
        ChatActivity again = openChat(launcher, "ben");
        AppFixture.waitFor("shown read", () -> showsIn(again, sent.getUniqueId(), again.getString(R.string.msg_status_read)));
    }

    /** ann's other device (a second connection of hers, opened while her app is logged in) sends ben a text. */
    @Test
    public void textArrivingInTheOpenChatIsReadAtOnceAndItsSenderGetsTheReadReceipt() throws Exception {
        // ann's app logs in first so AccountManager holds her password, which the extra connection
        // below reads.
        AppFixture.logIn("ann", "pw-ann");
        StubServer server = AppFixture.server();
        // A plain Smack connection to the local server with security disabled, logged in as ann
        // under its own resource, so it acts as a second device of the same account.
        XMPPTCPConnection desk = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(server.getDomain()).setHostAddress(InetAddress.getByName("127.0.0.1"))
                .setPort(server.getXmppPort()).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword("ann", AccountManager.getInstance().getPassword()).setResource("desk").build());
        // With roster loading at login turned off, this connection does not request its roster
        // when it logs in.
        Roster.getInstanceFor(desk).setRosterLoadedAtLogin(false);
        // A copy-on-write list because the stanza listener adds on the connection's thread while
        // the test thread streams over it.
        List<String> notices = new java.util.concurrent.CopyOnWriteArrayList<>();
        desk.addSyncStanzaListener(p -> notices.add(p.toXML(null).toString()), StanzaTypeFilter.MESSAGE);
        // Connected before the app switches to ben, so ann stays online through this connection
        // after her app process ends.
        desk.connect().login();
        try {
            AppFixture.newProcess();
            Activity launcher = AppFixture.logIn("ben", "pw-ben").get();
            secureMode(true);
            ChatActivity chat = openChat(launcher, "ann");
            // The message id comes from the app's own generator and is embedded in the text,
            // making both the row and the text unique.
            String uid = StringUtils.genMessageUniqueId(), text = "still there? " + uid;
            Message m = new Message(JidCreate.entityBareFrom(StringUtils.getJidByName("ben")), text);
            m.setType(Message.Type.chat);
            // The stanza id equals the message property id, so both carry the same uid.
            m.setStanzaId(uid);
            String now = String.valueOf(System.currentTimeMillis());
            // Pairs of property name and value, read two at a time by the loop below: i = 0 adds
            // message.prop.id with uid, i = 2 adds message.prop.time with now, up to i = 18 for
            // the message type text.
            String[] props = {"message.prop.id", uid, "message.prop.time", now, "message.prop.timestamp", now,
                    "message.prop.chattype", "single", "message.prop.destroy", "never_burn", "message.prop.security", "plain",
                    "message.prop.with", StringUtils.getJidByName("ben"), "message.prop.type", "message.prop.type.chat",
                    "message.prop.im.msgtype", "text"};
            for (int i = 0; i < props.length; i += 2) MessageManager.addProperty(m, props[i], props[i + 1]);
            // Sent while ben's chat with ann is already open, which is the case this test covers.
            desk.sendStanza(m);
            AppFixture.waitFor("shown in the open chat", () -> shows(chat.getWindow().getDecorView(), text));
            AppFixture.waitFor("read", () -> row(uid) != null && "read".equals(row(uid).getReadStatus()));
            // The read receipt reaches the extra connection as a message stanza; it is matched on
            // its XML containing a read element and the uid.
            AppFixture.waitFor("the sender hears it was read", () -> notices.stream().anyMatch(n -> n.contains("<read") && n.contains(uid)));
        } finally {
            // Disconnected in finally so the extra session ends even when a wait fails.
            desk.disconnect();
        }
    }

    /** Sends text from alice's chat screen with bob, as typed; returns the sent row once the server took it. */
    static ChatMessage send(ChatActivity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.chat_content)).setText(text);
        // Clicking the send button sends the typed text the same way the user's tap does.
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
        // A one-element array lets the polling lambda hand its result back out.
        ChatMessage[] sent = new ChatMessage[1];
        AppFixture.waitFor("server receipt", () -> {
            // The session is keyed by the chat intent's aim_user extra; the loop keeps the last
            // message in list order whose content matches and whose status is success, meaning the
            // server took it.
            for (ChatMessage m : MessageManager.getInstance().getSessionMessages(chat.getIntent().getStringExtra("aim_user"))) {
                if (text.equals(m.getContent()) && "success".equals(m.getStatus())) sent[0] = m;
            }
            return sent[0] != null;
        });
        return sent[0];
    }

    /** The reader's receipt for the message is at the stand-in, kept for its sender (before the reader's process ends). */
    static void receiptKeptFor(String sender, String uniqueId) throws Exception {
        AppFixture.waitFor("receipt at the server", () -> {
            try {
                // Looks for the uid anywhere in the sender's stored offline messages, so any
                // stanza mentioning that message counts as the receipt.
                return AppFixture.server().offlineMessages(sender).stream().anyMatch(x -> x.contains(uniqueId));
            } catch (Exception e) {
                // A failing server query is rethrown wrapped in IllegalStateException, keeping its
                // cause.
                throw new IllegalStateException(e);
            }
        });
    }

    private static ChatMessage row(String uniqueId) {
        // Null when no stored message has that unique id, which is why many waits test for null
        // before reading a field.
        return MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
    }

    /**
     * Sends two messages and withdraws only the second, so the first shows the conversation still
     * arrived while the second is gone.
     */
    @Test
    public void withdrawnMessageGoesOnBothSidesAndANotificationTapOpensTheChat() throws Exception {
        ChatActivity chat = openChat("ann", "pw-ann", "ben");
        ChatMessage kept = send(chat, "kept " + System.nanoTime());
        ChatMessage withdrawn = send(chat, "withdrawn " + System.nanoTime());
        // the chat's withdraw (BaseChatActivity.destroyMessage) broadcasts the message
        chat.sendBroadcast(new Intent(ActionConstants.ACTION_REMOTE_DESTROY_MESSAGE).setPackage(chat.getPackageName())
                .putExtra("immessage.remotedestroy.key.message", withdrawn));
        // The withdrawing side keeps its row but marks it hidden.
        AppFixture.waitFor("hidden here", () -> "hide".equals(row(withdrawn.getUniqueId()).getStatus()));

        AppFixture.newProcess();
        AppFixture.logIn("ben", "pw-ben");
        AppFixture.waitFor("kept arrives", () -> row(kept.getUniqueId()) != null);
        // On the receiving side either outcome passes: the withdrawn message was never stored, or
        // it was stored and then hidden.
        AppFixture.waitFor("withdrawn hidden", () -> row(withdrawn.getUniqueId()) == null
                || "hide".equals(row(withdrawn.getUniqueId()).getStatus()));
        assertEquals(kept.getContent(), row(kept.getUniqueId()).getContent());

        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        AppFixture.waitFor("notified", () -> !Shadows.shadowOf(nm).getAllNotifications().isEmpty());
        Intent tap = null;
        // Picks a notification whose saved content intent carries that parcelable extra; if
        // several do, the last one in the list is used.
        for (Notification n : Shadows.shadowOf(nm).getAllNotifications()) {
            Intent saved = Shadows.shadowOf(n.contentIntent).getSavedIntent();
            if (saved.getParcelableExtra("anVtcF9pbnRlbnQ=") != null) tap = saved;
        }
        assertNotNull("a message notification", tap);
        // A tap on the notification goes through JumpActivity rather than opening the chat
        // directly.
        assertEquals(JumpActivity.class.getName(), tap.getComponent().getClassName());
        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        AppFixture.waitFor("still logged in", AKApplication::isAppHadLogin);
        Robolectric.buildActivity(JumpActivity.class, tap).setup();
        Intent opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // JumpActivity may start other screens first; the loop skips them until the ChatActivity
        // start.
        while (opened != null && !ChatActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("the chat opens", opened);
        // The opened chat is with the sender, ann.
        assertEquals(StringUtils.getJidByName("ann"), opened.getStringExtra("aim_user"));
    }

    @Test
    public void burnAfterReadMessageIsBurntByItsReaderAndShowsSoToItsSender() throws Exception {
        // Logging ben in first puts his key bundle on the server, so ann's later sends are
        // encrypted.
        AppFixture.logIn("ben", "pw-ben"); // ben's key bundle is at the server: the text travels encrypted
        AppFixture.newProcess();
        Activity launcher = AppFixture.logIn("ann", "pw-ann").get();
        secureMode(true);
        ChatActivity chat = openChat(launcher, "ben");
        send(chat, "before " + System.nanoTime());
        // The destroy button toggles burn-after-read: this click turns it on for the next send
        // only, and the second click turns it off, so the texts before and after are ordinary.
        chat.findViewById(R.id.destroy_btn).performClick();
        ChatMessage burn = send(chat, "burn " + System.nanoTime());
        assertEquals("burn_after_read", burn.getDestroy());
        chat.findViewById(R.id.destroy_btn).performClick();
        ChatMessage after = send(chat, "after " + System.nanoTime());

        AppFixture.newProcess();
        AppFixture.logIn("ben", "pw-ben");
        AppFixture.waitFor("arrives", () -> row(burn.getUniqueId()) != null);
        // A session with only its peer set is enough for clearing unread; clearing ben's unread
        // messages counts as reading them, which burns the burn-after-read one.
        ChatHisBean session = new ChatHisBean();
        session.setWith(StringUtils.getJidByName("ann"));
        SessionManager.getInstance().cleanAllUnreadMsgRemoteAndLocalByWith(session, "single");
        AppFixture.waitFor("burnt", () -> "hide".equals(row(burn.getUniqueId()).getStatus()));
        // Confirms ben's receipt is stored on the server for ann before his process ends.
        receiptKeptFor("ann", burn.getUniqueId());

        AppFixture.newProcess();
        AppFixture.logIn("ann", "pw-ann");
        // ann's copy is marked peer_destroyed when the burn receipt arrives at her login.
        AppFixture.waitFor("peer burnt it", () -> row(burn.getUniqueId()) != null
                && "peer_destroyed".equals(row(burn.getUniqueId()).getReadStatus()));

        // ann's message database cleared (her keys kept): the chat's history brings her own text back, burnt
        AppFixture.newProcess();
        // The database helper is released before its file is deleted; assertTrue on deleteDatabase
        // also proves the per-account file akey_ann.db existed.
        DatabaseHelper.destroy();
        assertTrue(RuntimeEnvironment.getApplication().deleteDatabase("akey_ann.db"));
        AppFixture.logIn("ann", "pw-ann");
        // With the local database gone, the message reappears only by being pulled from the
        // server's history at login.
        AppFixture.waitFor("pulled again", () -> row(burn.getUniqueId()) != null);
        assertEquals("text", row(burn.getUniqueId()).getType());
        ChatActivity again = openFromRow("ben");
        AppFixture.waitFor("burnt, hidden", () -> "hide".equals(row(burn.getUniqueId()).getStatus()));
        // The burnt text must not fall back to the unknown-message placeholder once it is pulled
        // back.
        assertFalse(shows(again.getWindow().getDecorView(), again.getString(R.string.unknown_msg_hint)));
        // The burnt label sits in the burnt message's own row while the last row stays the after
        // message, so the history order is kept.
        AppFixture.waitFor("burnt in its place", () -> showsIn(again, burn.getUniqueId(), again.getString(R.string.msg_status_burnt))
                && lastRow(again).equals(after.getUniqueId()));

        // ben's new phone: his burnt copy is not listed, the chat ends with the newest message
        AppFixture.newProcess();
        DatabaseHelper.destroy();
        // Same reset for ben's per-account database file.
        assertTrue(RuntimeEnvironment.getApplication().deleteDatabase("akey_ben.db"));
        AppFixture.logIn("ben", "pw-ben");
        AppFixture.waitFor("pulled", () -> row(after.getUniqueId()) != null);
        ChatActivity bens = openFromRow("ann");
        AppFixture.waitFor("ends with the newest", () -> after.getUniqueId().equals(lastRow(bens)));
        // Idles the main looper for two seconds so any late list updates run before the last row
        // is read again.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(after.getUniqueId(), lastRow(bens));
        // A position of -1 from the chat's presenter means the burnt message is absent from ben's
        // list.
        assertEquals(-1, ((addressbook.ChatBasePresenter) ReflectionHelpers.getField(bens, "recordPresenter")).getMessagePosition(burn));
    }

    /** The chat with peer opened from its row in the session list, in security mode (where it lists single chats). */
    static ChatActivity openFromRow(String peer) throws Exception {
        // Secure mode is set before MainActivity is built, since the session list shows single
        // chats only in that mode.
        secureMode(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainScreenJobsTest.sessionRow is polled until the peer's row appears in the session
        // list.
        AppFixture.waitFor("session row", () -> MainScreenJobsTest.sessionRow(main, peer) != null);
        MainScreenJobsTest.sessionRow(main, peer).performClick();
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Skips started screens until the ChatActivity that the row click opened.
        while (!ChatActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** The unique id of the open chat's last message row. */
    private static String lastRow(ChatActivity chat) {
        // Returns an empty string when the list has no tagged rows, so callers can call equals on
        // the result without a null check.
        ViewGroup list = chat.findViewById(R.id.chat_message_list);
        String last = "";
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            // Later children overwrite earlier ones, so the result is the last bound row in view
            // order.
            if (tag instanceof ChatMessage) last = ((ChatMessage) tag).getUniqueId();
        }
        return last;
    }

    /** ann invites ben to a secure call (what ann's call screen sends). */
    private static String inviteBen() throws Exception {
        String callId = "call-" + System.nanoTime();
        // The invite goes to ben's JID, with the call id as its body.
        Message invite = new Message(UserManager.getJid(StringUtils.getJidByName("ben")));
        invite.setBody(callId);
        MessageManager.addProperty(invite, "message.prop.type", "message.prop.type.sys");
        MessageManager.addProperty(invite, "message.prop.sys.msgtype", "launch_unstablechat_in");
        // The call manager is given the call id as its active call before the invite is sent, as
        // for a call ann placed.
        UnstableChatManager.getIntance().setmActiveUnstableChatID(callId);
        new SendUnstableChatCtrlHandler(invite).execute();
        // Waits for ann's call screen in the invite-sent state, which shows the server took the
        // invite.
        nextScreen(UnStableInCallScreen.class, "callstate_sendinvite_ok");
        return callId;
    }

    /** ben's ringing call screen, bound as the host binds it to the running core service. */
    private static ActivityController<UnStableInCallScreen> bensRingingScreen() throws Exception {
        AppFixture.newProcess();
        AppFixture.logIn("ben", "pw-ben");
        // Logging ben in delivers the pending invite, which starts his call screen in the
        // invite-received state.
        Intent ringing = nextScreen(UnStableInCallScreen.class, "callstate_recvinvite");
        // Registers the core service's binder with Robolectric, so when the call screen binds to
        // AKCoreService it receives this binder.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AKCoreService.class),
                Robolectric.buildService(AKCoreService.class).get().onBind(null));
        ActivityController<UnStableInCallScreen> screen = Robolectric.buildActivity(UnStableInCallScreen.class, ringing).setup();
        // The screen's coreService field is set once its service connection callback has run; the
        // screen is returned only after that.
        AppFixture.waitFor("bound", () -> ReflectionHelpers.getField(screen.get(), "coreService") != null);
        return screen;
    }

    @Test
    public void secureCallInviteRingsThePeerWhoAcceptsAndTheCallerSeesItAccepted() throws Exception {
        AppFixture.logIn("ann", "pw-ann");
        String callId = inviteBen();

        ActivityController<UnStableInCallScreen> ringing = bensRingingScreen();
        ringing.get().findViewById(R.id.accept_btn).performClick();
        // Taken before the call screen's intent, since nextScreen discards every start it passes
        // over while searching.
        Intent bensChat = nextScreen(NewUnStableChatActivity.class, null);
        nextScreen(UnStableInCallScreen.class, "callstate_sendaccept_ok");
        // Destroying the controller closes ben's call screen, as accepting does on a device.
        ringing.destroy(); // the call screen closes on the accept

        // ann's process holds the call she placed (no ring of hers named a peer)
        UnstableChatManager.getIntance().setmActiveUnstableChatID(null);
        UnstableChatManager.getIntance().setmActiveUnstableChatID(callId);
        AppFixture.newProcess();
        AppFixture.logIn("ann", "pw-ann");
        // ann's login delivers ben's accept, which opens her secure chat and a call screen in the
        // accept-received state.
        Intent annsChat = nextScreen(NewUnStableChatActivity.class, null);
        nextScreen(UnStableInCallScreen.class, "callstate_recvaccept");
        // The call id travels as a body, so it must never appear as the content of any stored
        // message with ben.
        for (ChatMessage m : MessageManager.getInstance().getSessionMessages(StringUtils.getJidByName("ben"))) {
            assertTrue("controls stay out of history", !callId.equals(m.getContent()));
        }

        // ann ends the secure chat the accept opened; ben's call screen tells him and closes, so does his chat
        NewUnStableChatActivity chat = Robolectric.buildActivity(NewUnStableChatActivity.class, annsChat).setup().get();
        AppFixture.waitFor("bound", () -> ReflectionHelpers.getField(chat, "coreService") != null);
        // Hanging up finishes ann's secure chat and clears the active call id checked next.
        chat.findViewById(R.id.unstable_chat_hangup).performClick();
        assertTrue(chat.isFinishing());
        AppFixture.waitFor("ended", () -> UnstableChatManager.getIntance().getmActiveUnstableChatID() == null);
        UnstableChatManager.getIntance().setmActiveUnstableChatID(callId); // ben's process still holds the call
        AppFixture.newProcess();
        AppFixture.logIn("ben", "pw-ben");
        // Logging ben in delivers ann's hang-up, which starts his call screen in the
        // cancel-received state.
        Intent ended = nextScreen(UnStableInCallScreen.class, "callstate_recvcancle");
        UnStableInCallScreen over = Robolectric.buildActivity(UnStableInCallScreen.class, ended).setup().get();
        // One second of main-looper time lets the screen run whatever closing it schedules.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(over.isFinishing());
        // ben's secure chat, rebuilt from its saved intent after the call ended, finishes at once.
        assertTrue(Robolectric.buildActivity(NewUnStableChatActivity.class, bensChat).setup().get().isFinishing());
    }

    @Test
    public void declinedSecureCallClosesTheCalleesScreenTellsTheCallerAndTheNextInviteRings() throws Exception {
        AppFixture.logIn("ann", "pw-ann");
        String callId = inviteBen();

        ActivityController<UnStableInCallScreen> ringing = bensRingingScreen();
        // Rejecting sends the decline; the cancel-sent confirmation then reaches the already open
        // screen through newIntent.
        ringing.get().findViewById(R.id.reject_btn).performClick();
        ringing.newIntent(nextScreen(UnStableInCallScreen.class, "callstate_sendcancle_ok"));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ringing.get().isFinishing());
        // After the decline, the call manager holds no active call.
        assertNull("the line is free", UnstableChatManager.getIntance().getmActiveUnstableChatID());

        UnstableChatManager.getIntance().setmActiveUnstableChatID(callId); // ann's process still holds the call
        AppFixture.newProcess();
        AppFixture.logIn("ann", "pw-ann");
        // ann's login delivers the decline as a call screen in the cancel-received state.
        nextScreen(UnStableInCallScreen.class, "callstate_recvcancle");
        // A second invite sent right after must ring ben again; the wait inside bensRingingScreen
        // is the check.
        inviteBen();
        bensRingingScreen();
    }

    @Test
    public void reportedMessageGoesToTheAssistant() throws Exception {
        ChatActivity chat = openChat("ann", "pw-ann", "ben");
        ChatMessage reported = send(chat, "rude " + System.nanoTime());
        // what the chat's report confirmation posts
        EventBus.getDefault().post(new ReportMessageEvent(chat, reported, null));
        StubServer server = AppFixture.server();
        // The report counts only if it names both the message's unique id and its text.
        AppFixture.waitFor("report at the assistant", () -> server.assistantReports().stream()
                .anyMatch(r -> r.contains(reported.getUniqueId()) && r.contains(reported.getContent())));
    }

    @Test
    public void imageSentArrivesWithItsFile() throws Exception {
        AppFixture.logIn("ann", "pw-ann");
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 64 by 48 blank bitmap written as PNG, giving a real file with a known size for the
            // end check.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // as the chat sends a picked image (BaseChatActivity.sendGenerated)
        ChatMessage image = MessageManager.generateOneImageMessage(png.getAbsolutePath(), StringUtils.getJidByName("ben"),
                "single", "never_burn", "", 0, "", null, null);
        // saveIMMessage stores the message first and its returned row id is set on it before
        // dispatch, so the send works on the stored row.
        image.setId(String.valueOf(MessageManager.getInstance().saveIMMessage(image)));
        MessageHelper.dispatchSend(image);
        AppFixture.waitFor("sent", () -> row(image.getUniqueId()) != null && "success".equals(row(image.getUniqueId()).getStatus()));

        AppFixture.newProcess();
        AppFixture.logIn("ben", "pw-ben");
        // Arrival is checked by the stored row having an attachment, not just by the row existing.
        AppFixture.waitFor("arrives", () -> row(image.getUniqueId()) != null && row(image.getUniqueId()).getAttachment() != null);
        ChatMessage got = row(image.getUniqueId());
        assertEquals("image", got.getType());
        // The file counts as fetched when the local file behind the attachment's source URI has
        // the same byte length as the sent PNG.
        AppFixture.waitFor("file fetched", () -> new File(Uri.parse(row(image.getUniqueId()).getAttachment().getSrcUri()).getPath()).length() == png.length());
    }

    @Test
    public void fileFromTheChatArrivesUnderItsName() throws Exception {
        ChatActivity chat = openChat("ann", "pw-ann", "ben");
        // nanoTime in the file name makes the name unique, so the receiving side can only match
        // this file's name.
        File doc = new File(chat.getCacheDir(), "plan" + System.nanoTime() + ".txt");
        java.nio.file.Files.write(doc.toPath(), "the plan".getBytes());
        // MessageScreensJobsTest.labelled finds the add-operation panel's entry labelled with the
        // file tool's string.
        MessageScreensJobsTest.labelled(chat.findViewById(R.id.ll_add_operation), chat.getString(R.string.ui_tool_file)).performClick();
        Intent pick = Shadows.shadowOf(chat).getNextStartedActivityForResult().intent;
        // Answers the picker started for a result with RESULT_OK and the file URI as data, as a
        // file picker returns it.
        Shadows.shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        // latest reads the newest message with ben; it must be a file message the server took.
        AppFixture.waitFor("sent", () -> latest("ben") != null && "file".equals(latest("ben").getType()) && "success".equals(latest("ben").getStatus()));

        AppFixture.newProcess();
        Activity launcher = AppFixture.logIn("ben", "pw-ben").get();
        secureMode(true);
        ChatActivity bens = openChat(launcher, "ann");
        // The file's name appears in ben's chat through the app's file-message format string.
        AppFixture.waitFor("named in the chat", () -> shows(bens.getWindow().getDecorView(), bens.getString(R.string.ui_chat_file, doc.getName())));
    }

    @Test
    public void chatClearedForBothSidesGoesFromBoth() throws Exception {
        ChatActivity chat = openChat("ann", "pw-ann", "ben");
        ChatMessage cleared = send(chat, "cleared " + System.nanoTime());
        // what the session list's "clear for both" sends (SessionFragment)
        chat.sendBroadcast(new Intent(ActionConstants.ACTION_DELETE_CONTACT_MESSAGES)
                .putExtra("delete_contact_msg_key", StringUtils.getJidByName("ben")));
        // The clearing side deletes the row outright rather than hiding it.
        AppFixture.waitFor("gone here", () -> row(cleared.getUniqueId()) == null);

        AppFixture.newProcess();
        AppFixture.logIn("ben", "pw-ben");
        Thread.sleep(2000);
        // On the other side the message passes if it is absent or hidden.
        AppFixture.waitFor("gone there", () -> row(cleared.getUniqueId()) == null || "hide".equals(row(cleared.getUniqueId()).getStatus()));
    }

    @Test
    public void emoticonFromTheInputBarShowsInTheOpenChatAndItsAddCellOpensTheManager() throws Exception {
        ChatActivity chat = openChat("ann", "pw-ann", "ben");
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        // Counts rows before the send; an unset adapter counts as zero.
        int before = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
        File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "smile.png");
        try (FileOutputStream out = new FileOutputStream(gif)) {
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The input bar is found by its view type, first match in a depth-first walk of the
        // window.
        FaceRelativeLayout bar = find(chat.getWindow().getDecorView(), FaceRelativeLayout.class);
        // sendFileMessage runs on its own thread while the test thread polls the list.
        Thread sender = new Thread(() -> MessageHelper.sendFileMessage(1000L, gif.getAbsolutePath(), "image/gif", "emoticon",
                StringUtils.getJidByName("ben"), bar));
        sender.start();
        // The new emoticon adds exactly one row to the open chat's adapter.
        AppFixture.waitFor("shown", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == before + 1);
        AppFixture.waitFor("sent", () -> {
            for (ChatMessage m : MessageManager.getInstance().getSessionMessages(StringUtils.getJidByName("ben"))) {
                // The emoticon is stored with type image; the first one in the session with
                // success status ends the wait.
                if ("image".equals(m.getType()) && "success".equals(m.getStatus())) return true;
            }
            return false;
        });

        while (Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        EventBus.getDefault().post(new EmptyEmoticonEvent()); // the panel's empty first cell
        // The empty-emoticon event starts EmoticonManagerActivity.
        assertEquals(EmoticonManagerActivity.class.getName(),
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Pre-order depth-first search returning the first view of the given type, or null when none
     * is found.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Hears the attention changes the app posts. */
    public static class AttentionWatch {
        /**
         * A copy-on-write list because EventBus may deliver on a poster thread other than the test
         * thread that reads it.
         */
        final List<AttentionChangedEvent> seen = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Subscribe
        public void on(AttentionChangedEvent event) {
            seen.add(event);
        }
    }

    @Test
    public void attentionMarkPushedByTheServerReachesTheApp() throws Exception {
        // nanoTime keeps the group name unique, so earlier runs' marks do not match.
        String group = "attn" + System.nanoTime();
        StubServer server = AppFixture.server();
        server.addGroup(group, "ann", "ben");
        AppFixture.logIn("ann", "pw-ann");
        AttentionWatch watch = new AttentionWatch();
        EventBus.getDefault().register(watch);
        try {
            // marked (again) until the app has gone online and hears it
            AppFixture.waitFor("attention", () -> {
                // The mark is pushed again on each poll until the first event is seen, since a
                // push sent before the app is online would be missed.
                if (watch.seen.isEmpty()) server.markAttention(group, false, 3L);
                return !watch.seen.isEmpty();
            });
            // The event names the group by its full name, built from the simple name, and carries
            // the sequence number 3 passed to markAttention.
            assertEquals(StringUtils.getGroupNameBySimpleName(group), watch.seen.get(0).with);
            assertEquals(3L, watch.seen.get(0).seqNo);
        } finally {
            // Unregistered in finally so the watcher does not stay on the default bus after the
            // test.
            EventBus.getDefault().unregister(watch);
        }
    }

    @Test
    public void topicOfATextIsKeptOnBothSidesAndFindsItsMessages() throws Exception {
        // The topic keeps the last five digits of nanoTime; for example 123456789 gives
        // #lunch56789.
        String topic = "#lunch" + System.nanoTime() % 100000;
        ChatActivity chat = openChat("ann", "pw-ann", "ben");
        ChatMessage sent = send(chat, topic + " at noon");
        // Polls the app's topic list for #lunch until it is nonempty.
        AppFixture.waitFor("topic kept", () -> !MessageManager.getInstance().getTopicList("#lunch").isEmpty());

        AppFixture.newProcess();
        AppFixture.logIn("ben", "pw-ben");
        AppFixture.waitFor("arrives", () -> row(sent.getUniqueId()) != null);
        // blockingFirst waits for the first list the query emits; exactly one message, the sent
        // one, must match the full topic.
        List<ChatMessage> found = MessageManager.getInstance().queryTopicListWithRx(StringUtils.getJidByName("ann"), topic).blockingFirst();
        assertEquals(1, found.size());
        assertEquals(sent.getUniqueId(), found.get(0).getUniqueId());
    }

    private static String callState(Intent screen) {
        // The intent must carry an UnStableCallInfo under this key; the state read from it is
        // compared with the wanted call state.
        return ((UnStableCallInfo) screen.getParcelableExtra("unstablecallinfo_key")).getState();
    }

    /** The latest screen of that type started (a call screen: in that state); Robolectric hands the latest first. */
    private static Intent nextScreen(Class<?> type, String state) throws Exception {
        // A one-element array lets the polling lambda hand out the intent it found.
        Intent[] found = new Intent[1];
        AppFixture.waitFor(type.getSimpleName() + " " + state, () -> {
            Intent i;
            // Each poll drains the queue, and every non-matching start is discarded, so a later
            // call cannot find an intent an earlier call passed over.
            while ((i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                // A null state matches any screen of the class; otherwise the call state must
                // equal it.
                if (type.getName().equals(i.getComponent().getClassName()) && (state == null || state.equals(callState(i)))) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
