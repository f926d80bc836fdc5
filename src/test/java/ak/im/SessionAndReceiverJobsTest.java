/*
 * Covers the screens and receivers around a session: the conflict screen that ends it, the
 * JumpActivity trampoline for shares and notification taps, the Flutter page host, the boot,
 * network and push receivers, the keep-alive alarm, and a debug command typed into feedback. Each
 * test starts with endProcess and registers an Events subscriber on the default EventBus so the
 * events receivers post can be asserted; tearDown unregisters it and clears the had-login flag.
 * Progress is read from Robolectric's application shadow queues of started activities and started
 * or stopped services, with waitFor idling the main looper between polls. awaitExit pairs with the
 * conflict screen: it waits for the core service to stop, then briefly for a restart intent.
 */
package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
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
import org.pjsip.pjsua2.app.CallActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import ak.application.AKApplication;
import ak.flutter.FlutterFragmentPageActivity;
import ak.im.module.AKCDiscoverNode;
import ak.im.module.AccountInfo;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.JumpActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.UserConflictActivity;
import constant.ActionConstants;
import event.NetChangeEvent;
import events.LoginCheckEvent;
import stubserver.StubServer;

/** The conflict screen, the share/notification trampoline, the Flutter page host and the receivers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class SessionAndReceiverJobsTest {
    /** Collects the app-wide events a receiver posts. */
    public static class Events {
        /**
         * CopyOnWriteArrayList lets events posted on other threads be added while the test thread
         * reads the lists.
         */
        final List<String> loginChecks = new CopyOnWriteArrayList<>();
        final List<String> netChanges = new CopyOnWriteArrayList<>();

        @Subscribe
        public void on(LoginCheckEvent event) {
            // Keeps only the reason, as "boot-receiver" or "keep-alive" in the tests below.
            loginChecks.add(event.reason);
        }

        @Subscribe
        public void on(NetChangeEvent event) {
            // Keeps only the action, as "cmr-action" when the network is lost.
            netChanges.add(event.action);
        }
    }

    /**
     * One instance per test, registered in setUp and unregistered in tearDown.
     */
    private final Events events = new Events();

    @BeforeClass
    public static void server() throws Exception {
        AppFixture.server();
    }

    @Before
    public void setUp() {
        // what earlier tests left in this one Robolectric process ends, as with a new process
        AppFixture.endProcess();
        EventBus.getDefault().register(events);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(events);
        // The trampoline test sets this static flag; it is cleared so no later test starts as
        // logged in.
        AKApplication.setAppHadLogin(false);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowApplication shadowApp() {
        return Shadows.shadowOf(app());
    }

    /**
     * Up to 800 polls 50 ms apart, about 40 s, idling the main looper each round; a last idle
     * before the check lets a condition met by that idle still pass.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The next activity the app started, skipping none. */
    private static Intent nextStarted() {
        return shadowApp().getNextStartedActivity();
    }

    /** The device's storage is mounted (ActionConstants reads it once, when the process starts). */
    private static void storageMounted() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActionConstants.sdcardPath = Environment.getExternalStorageDirectory().getPath();
        // with room to spare (the launcher leaves on a full card)
        org.robolectric.shadows.ShadowStatFs.registerStats(ActionConstants.sdcardPath, 100000, 100000, 100000);
        // Runs after sdcardPath is set, so the root path is taken from the mounted card.
        AKApplication.initRootPath();
    }

    /**
     * Empties the started-activity queue and the started services, so the next reads see only what
     * the step under test starts.
     */
    private static void drainStarted() {
        while (shadowApp().getNextStartedActivity() != null) {
            // earlier screens
        }
        shadowApp().clearStartedServices();
    }

    // ------------------------------------------------------------------ session end

    /** alice logged in and kept in the saved-account list with her password. */
    private static void loggedInAccount() {
        // Sets the same name and password both as the current login and as the single saved
        // account, so savedPwd can tell whether an exit kept, cleared or dropped it.
        AccountManager am = AccountManager.getInstance();
        am.setUsername(AppFixture.USER);
        am.setPassword(AppFixture.PASSWORD);
        AccountInfo info = new AccountInfo();
        info.setPhone(AppFixture.USER);
        info.setUnitId(AppFixture.USER);
        info.setPwd(AppFixture.PASSWORD);
        am.updateAccountInfos(new ArrayList<>(Collections.singletonList(info)));
    }

    /**
     * Builds the conflict screen through its full setup with the reason, description and remark
     * extras; NEW_TASK matches a start from outside an activity.
     */
    private static ActivityController<UserConflictActivity> conflict(String reason, String description, String remark) {
        Intent intent = new Intent(app(), UserConflictActivity.class);
        intent.putExtra("reason", reason);
        intent.putExtra("description", description);
        intent.putExtra("remark", remark);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return Robolectric.buildActivity(UserConflictActivity.class, intent).setup();
    }

    private static void clickKnow() {
        // Confirms the latest dialog through its positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive).performClick();
    }

    /** The exit ends with the core service stopped; a restart also opens the launcher. */
    private static Intent awaitExit() throws InterruptedException {
        Intent[] stopped = new Intent[1];
        // Once stopped[0] is set the condition short-circuits, so later polls take no further
        // stopped services off the queue.
        waitFor(() -> stopped[0] != null || (stopped[0] = shadowApp().getNextStoppedService()) != null);
        assertEquals(AKCoreService.class.getName(), stopped[0].getComponent().getClassName());
        // the exit starts its screen, if any, just after the service stops (2 s at most)
        Intent next = nextStarted();
        // At most 40 rounds of 50 ms, the 2 s the exit may take; returns null when nothing was
        // started.
        for (int i = 0; i < 40 && next == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            next = nextStarted();
        }
        return next;
    }

    private static String text(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Null for a view that is not visible, so a hidden title or message can be asserted as
        // null.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private static String savedPwd() {
        List<AccountInfo> saved = AccountManager.getInstance().getAccountInfos();
        // Null when no account is saved, the case the table below reads as the account deleted.
        return saved.isEmpty() ? null : saved.get(0).getPwd();
    }

    @Test
    public void conflictScreenTellsWhyAndEndsTheSession() throws Exception {
        loggedInAccount();
        // Another open screen, whose finishing shows that the exit closes the app's activities.
        ActivityController<FlutterFragmentPageActivity> other = Robolectric.buildActivity(FlutterFragmentPageActivity.class).setup();
        // Drops what building the Flutter screen started, so awaitExit sees only the exit's start.
        drainStarted();
        conflict("KICK", "signed in on another phone", null);
        // the stored password is gone at once
        assertEquals("", AccountManager.getInstance().getPassword());
        assertEquals("signed in on another phone", text(R.id.akey_dialog_message));
        // 200 ms for an early exit to show up before checking that none happened.
        Thread.sleep(200);
        assertNull("no exit before the user confirms", shadowApp().getNextStoppedService());

        clickKnow();
        assertNull("no restart", awaitExit());
        assertTrue(other.get().isFinishing());
        AccountInfo kept = AccountManager.getInstance().getAccountInfos().get(0);
        assertEquals(AppFixture.USER, kept.getUnitId());
        // The account stays in the list, only its password is emptied.
        assertEquals("", kept.getPwd());
    }

    @Test
    public void sessionEndReasonsDecideTextsAndExits() throws Exception {
        // cancelled by the app or the operators: the reason and remark, then a restart
        loggedInAccount();
        conflict("APPCANCEL", "account cancelled", "left the company");
        assertEquals("account cancelled", text(R.id.akey_dialog_title));
        assertEquals(app().getString(R.string.cancel_commit_reason) + ": left the company", text(R.id.akey_dialog_message));
        clickKnow();
        assertEquals(AKeyLauncherActivity.class.getName(), awaitExit().getComponent().getClassName());
        // After APPCANCEL the saved password stays.
        assertEquals(AppFixture.PASSWORD, savedPwd());

        // too many wrong passwords: the app's name over the text; the saved password goes
        loggedInAccount();
        conflict("MANYWRONGPASSWORD", "locked for 10 minutes", null);
        assertEquals(AKApplication.getAppName(), text(R.id.akey_dialog_title));
        assertEquals("locked for 10 minutes", text(R.id.akey_dialog_message));
        clickKnow();
        assertNull(awaitExit());
        assertEquals("", savedPwd());

        // the licence refusal after login: an int reason (901) and the server's text, then exit 3
        loggedInAccount();
        // Here the reason extra is an int, 901, not a string.
        Intent refused = new Intent(app(), UserConflictActivity.class).putExtra("reason", 901)
                .putExtra("description", "server not authorized");
        Robolectric.buildActivity(UserConflictActivity.class, refused).setup();
        assertEquals("server not authorized", text(R.id.akey_dialog_message));
        clickKnow();
        assertNull(awaitExit());
        assertEquals(AppFixture.PASSWORD, savedPwd());

        // without a text the exit starts at once: reason -> saved password after it (null: account
        // deleted), and whether the app starts again
        Object[][] direct = {
                {"MAINDEVICEKICK", null, false},
                {"TRUSTDEVICECANCEL", "", false},
                {"LICENSEILLEGAL", AppFixture.PASSWORD, true},
                {null, AppFixture.PASSWORD, false},
        };
        for (Object[] c : direct) {
            loggedInAccount();
            Dialog before = ShadowDialog.getLatestDialog();
            conflict((String) c[0], null, null);
            // Same object as before the screen was built, so this reason raised no new dialog.
            assertTrue("no dialog for " + c[0], ShadowDialog.getLatestDialog() == before);
            Intent restart = awaitExit();
            assertEquals("restart for " + c[0], c[2], restart != null);
            assertEquals("saved password for " + c[0], c[1], savedPwd());
        }
        // After every case the current password is empty.
        assertEquals("", AccountManager.getInstance().getPassword());
    }

    // ------------------------------------------------------------------ trampoline

    @Test
    public void sharedFileAndTextGoToTheMainScreen() throws Exception {
        // Mounted because the shared file is copied into the app's storage.
        storageMounted();
        byte[] photo = "png bytes".getBytes(StandardCharsets.UTF_8);
        Uri uri = Uri.parse("content://com.other.gallery/media/photo.png");
        // The content resolver returns these bytes for the URI, as another app's provider would.
        Shadows.shadowOf(app().getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(photo));
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, uri);
        // the manifest routes another app's share to the trampoline
        assertEquals(JumpActivity.class.getName(),
                app().getPackageManager().resolveActivity(share.setPackage("ak.im"), 0).activityInfo.name);
        JumpActivity jump = Robolectric.buildActivity(JumpActivity.class, share).setup().get();
        waitFor(jump::isFinishing);
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // CLEAR_TASK makes the main screen replace whatever task was open.
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // The main intent carries the original request under this key.
        Intent purpose = main.getParcelableExtra("enter_main_activity_purpose_key");
        Uri copied = purpose.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reads the file at the copied URI's path and compares its bytes with the source.
        assertEquals("the file is copied in", "png bytes", new String(Files.readAllBytes(Paths.get(copied.getPath())), StandardCharsets.UTF_8));

        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hello");
        Robolectric.buildActivity(JumpActivity.class, text).setup();
        purpose = nextStarted().getParcelableExtra("enter_main_activity_purpose_key");
        assertEquals("hello", purpose.getStringExtra(Intent.EXTRA_TEXT));

        // another app's share through the app's own share action
        Intent akShare = new Intent("com.view.asim.enterprise.ak_share_action").setPackage("ak.im")
                .putExtra("ak_share_data", "{\"ak_share_app_id\":\"app-1\"}");
        assertEquals(JumpActivity.class.getName(), app().getPackageManager().resolveActivity(akShare, 0).activityInfo.name);
        Robolectric.buildActivity(JumpActivity.class, akShare).setup();
        purpose = nextStarted().getParcelableExtra("enter_main_activity_purpose_key");
        assertEquals("com.view.asim.enterprise.ak_share_action", purpose.getAction());
    }

    @Test
    public void notificationIntentOpensTheChatOrTheMainScreen() throws Exception {
        Intent chat = new Intent(app(), ChatActivity.class).putExtra("message.prop.chattype", "single")
                .putExtra("aim_user", "bob@local");
        // The chat intent travels nested under this extra key.
        Intent tap = new Intent(app(), JumpActivity.class).putExtra("anVtcF9pbnRlbnQ=", chat);

        // not logged in (the app was started by the tap): the main screen gets the chat to open
        Robolectric.buildActivity(JumpActivity.class, tap).setup();
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Intent purpose = main.getParcelableExtra("enter_main_activity_purpose_key");
        assertEquals("bob@local", purpose.getStringExtra("aim_user"));

        // logged in: the chat itself opens
        AKApplication.setAppHadLogin(true);
        JumpActivity jump = Robolectric.buildActivity(JumpActivity.class, tap).setup().get();
        // When logged in, the trampoline finishes as soon as it has started the chat.
        assertTrue(jump.isFinishing());
        Intent opened = nextStarted();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("bob@local", opened.getStringExtra("aim_user"));

        // a nested intent for another app's screen is not sent on
        Intent other = new Intent().setClassName("com.other.app", "com.other.app.Private");
        // A nested intent naming another package's class: the main screen is started instead.
        Robolectric.buildActivity(JumpActivity.class, new Intent(app(), JumpActivity.class).putExtra("anVtcF9pbnRlbnQ=", other)).setup();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // ------------------------------------------------------------------ flutter host

    @Test
    public void flutterPageHostShowsAPlainPage() {
        Bundle args = new Bundle();
        args.putString("page", "mine");
        Intent intent = new Intent(app(), FlutterFragmentPageActivity.class)
                .putExtra("flutter_fragment_extra", "mine_page").putExtra("flutter_bundle_extra", args);
        FlutterFragmentPageActivity page = Robolectric.buildActivity(FlutterFragmentPageActivity.class, intent).setup().get();
        assertFalse(page.isFinishing());
        // The host sets a transparent status bar.
        assertEquals(Color.TRANSPARENT, page.getWindow().getStatusBarColor());
    }

    // ------------------------------------------------------------------ receivers

    @Test
    public void bootStartsTheCoreServiceOrAsksForALoginCheck() {
        // a screen in front: the service is started directly
        ActivityController<FlutterFragmentPageActivity> screen = Robolectric.buildActivity(FlutterFragmentPageActivity.class).setup();
        drainStarted();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage("ak.im"));
        ShadowLooper.idleMainLooper();
        Intent started = shadowApp().getNextStartedService();
        assertNotNull(started);
        assertEquals(AKCoreService.class.getName(), started.getComponent().getClassName());
        assertTrue(events.loginChecks.isEmpty());

        // in the background (API 26+ refuses a service start there): a login check instead
        screen.pause().stop();
        drainStarted();
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage("ak.im"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowApp().getNextStartedService());
        // Exactly one login check, with the boot receiver's reason.
        assertEquals(Collections.singletonList("boot-receiver"), events.loginChecks);
    }

    private static NetworkInfo networkInfo(boolean connected) {
        // A Wi-Fi info with subtype 0, marked available, connected as asked.
        return ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected);
    }

    @Test
    public void networkChangeReachesTheLauncherAndTheApp() throws Exception {
        AppFixture.chooseEnterprise();
        AppFixture.hostOnWifi();
        storageMounted();
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager net = Shadows.shadowOf(cm);
        // Taken before the networks are cleared, so the same Network object is passed to onLost
        // and added back.
        Network wifi = cm.getActiveNetwork();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage("ak.im");
        AKeyLauncherActivity launcher = Robolectric.buildActivity(AKeyLauncherActivity.class, launch).setup().get();
        AppFixture.runStartedServices();
        ShadowLooper.idleMainLooper();
        TextView hint = launcher.findViewById(R.id.errorStateHint);
        assertFalse(hint.isShown());

        // Wi-Fi goes: the system calls the app's network callbacks
        net.setActiveNetworkInfo(networkInfo(false));
        net.clearAllNetworks();
        // The shadow does not call the callbacks by itself, so each registered one is invoked
        // here.
        for (ConnectivityManager.NetworkCallback callback : net.getNetworkCallbacks()) {
            callback.onLost(wifi);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(hint.isShown());
        assertEquals(launcher.getString(R.string.have_not_accessiable_network), hint.getText().toString());
        // Losing the network posts one NetChangeEvent.
        assertEquals(Collections.singletonList("cmr-action"), events.netChanges);

        // and comes back
        net.addNetwork(wifi, networkInfo(true));
        net.setActiveNetworkInfo(networkInfo(true));
        AppFixture.hostOnWifi();
        for (ConnectivityManager.NetworkCallback callback : net.getNetworkCallbacks()) {
            callback.onAvailable(wifi);
        }
        ShadowLooper.idleMainLooper();
        assertFalse(hint.isShown());
        // The return posts the second event.
        assertEquals(2, events.netChanges.size());
    }

    private static void push(int type, Serializable payload) {
        Intent intent = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage("ak.im")
                .putExtra("message_type", type).putExtra(type == 4 ? "key_command" : "key_message", payload);
        app().sendBroadcast(intent);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void xiaomiPushRegistersAndRingsAndOpensTheApp() {
        // the push service's registration result: the token is kept for the IM server
        push(4, new MiPushCommandMessage("register", Collections.singletonList("reg-1"), 0, null));
        // The registration token lands in the ak_push preferences under "token".
        assertEquals("reg-1", app().getSharedPreferences("ak_push", 0).getString("token", null));

        // a call invite while the core service is down: the service starts for the call, the call rings
        MiPushMessage invite = new MiPushMessage();
        Map<String, String> extra = new HashMap<>();
        extra.put("asim_message_type", "voip_invite");
        // The invite body: call session id, caller and a timestamp in seconds.
        extra.put("asim_message_body", "{\"voipSessionId\":\"call-7\",\"caller\":\"bob\",\"timestamp\":\"1700000000\"}");
        invite.setExtra(extra);
        drainStarted();
        push(2, invite);
        assertEquals("voip", shadowApp().getNextStartedService().getStringExtra("purpose"));
        Intent ring = nextStarted();
        assertEquals(CallActivity.class.getName(), ring.getComponent().getClassName());
        assertEquals("bob", ring.getStringExtra("aim_user"));
        assertEquals("call-7", ring.getStringExtra("callId"));

        // a tap on a push notification opens the app
        push(3, invite);
        Intent open = nextStarted();
        assertEquals(AKeyLauncherActivity.class.getName(), open.getComponent().getClassName());
    }

    // ------------------------------------------------------------------ debug

    private static FeedBackActivity submitFeedback(String text) {
        FeedBackActivity feedback = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) feedback.findViewById(R.id.contentInput)).setText(text);
        feedback.findViewById(R.id.btn).performClick();
        return feedback;
    }

    private static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(R.id.akey_dialog_message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void testNodesCommandSwitchesDiscoveryAndFailedNodesAreReported() throws Exception {
        AppFixture.chooseEnterprise();
        String nodes = "[{\"id\":\"test-node\",\"ip\":\"127.0.0.1:1\"}]"; // a node that answers nothing
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/nodes.json", exchange -> {
            byte[] body = nodes.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        // The feedback text that triggers the debug command: "nodes#debug#" followed by the file
        // URL.
        String base = "nodes#debug#http://127.0.0.1:" + files.getAddress().getPort();
        storageMounted();
        try {
            submitFeedback(base + "/nodes.json");
            // Waits for the success alert text of the debug command.
            waitFor(() -> "已使用测试节点".equals(alert()));
            assertTrue(AccountManager.getInstance().useTestNodes);
            List<AKCDiscoverNode> used = AKCDiscoverNode.Companion.loadNodesSync();
            assertEquals(1, used.size());
            assertEquals("test-node", used.get(0).getId());

            // No context serves this path, so the file server answers 404 and the command fails.
            submitFeedback(base + "/missing.json");
            // Waits for the alert text shown when the file cannot be fetched.
            waitFor(() -> "请检查配置文件链接是否正确".equals(alert()));

            // the next start detects the nodes; the failed detection goes to the count server
            StubServer server = AppFixture.server();
            // Counts reports before the launch so the report at index before is the first new one.
            int before = server.countReports().size();
            Robolectric.buildActivity(AKeyLauncherActivity.class,
                    app().getPackageManager().getLaunchIntentForPackage("ak.im")).setup();
            waitFor(() -> server.countReports().size() > before);
            String report = server.countReports().get(before);
            assertTrue(report, report.startsWith("/count/discover_error {"));
            // The report must name the server, the /detect path, the failed node, the product type
            // and the platform.
            for (String field : new String[]{"\"serverId\":\"local\"", "\"url\":\"/detect\"", "\"test-node\"",
                    "\"productType\":\"enterprise\"", "\"deviceSystem\":\"android\""}) {
                assertTrue(report, report.contains(field));
            }
        } finally {
            // Stops the file server and clears the node cache even on failure, so later tests do
            // not use the test node.
            files.stop(0);
            AKCDiscoverNode.Companion.clearNodesCache();
        }
    }

    // ------------------------------------------------------------------ keep-alive

    @Test
    public void keepAliveAlarmBringsALostConnectionBack() throws Exception {
        AppFixture.chooseEnterprise();
        AppFixture.hostOnWifi();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage("ak.im");
        ActivityController<AKeyLauncherActivity> screen = Robolectric.buildActivity(AKeyLauncherActivity.class, launch).setup();
        AKeyLauncherActivity launcher = screen.get();
        AppFixture.runStartedServices();
        ((EditText) launcher.findViewById(R.id.accountInput)).setText(AppFixture.USER);
        ((EditText) launcher.findViewById(R.id.codeInput)).setText(AppFixture.PASSWORD);
        ((CheckBox) launcher.findViewById(R.id.check_privacy)).setChecked(true);
        Thread.sleep(1000); // the login button takes one tap a second
        launcher.findViewById(R.id.realLogin).performClick();
        XMPPConnectionManager xmpp = XMPPConnectionManager.getInstance();
        waitFor(() -> AKApplication.isAppHadLogin() && xmpp.isEffective());

        // the app goes to the background (its core service runs on); the connection drops
        screen.pause().stop();
        // Robolectric lists no running services by itself, so AKCoreService is entered as running
        // in this process, as it would be with the app in the background.
        ActivityManager.RunningServiceInfo core = new ActivityManager.RunningServiceInfo();
        core.service = new ComponentName(app(), AKCoreService.class);
        core.process = app().getPackageName();
        core.pid = Process.myPid();
        Shadows.shadowOf(app().getSystemService(ActivityManager.class)).setServices(Collections.singletonList(core));
        // instantShutdown drops the connection without a clean close.
        xmpp.getConnection().instantShutdown();

        // a push arrives: a login check signs in again in the background, which arms the alarm
        MiPushMessage message = new MiPushMessage();
        // A plain chat push, enough to start the login check in the background.
        message.getExtra().put("asim_message_type", "chat");
        message.getExtra().put("asim_message_body", "{\"with\":\"bob@local\"}");
        push(2, message);
        waitFor(xmpp::isEffective);
        AlarmManager alarms = app().getSystemService(AlarmManager.class);
        // the keep-alive is the repeating alarm, armed a second after its one-shot twin
        ShadowAlarmManager.ScheduledAlarm[] armed = new ShadowAlarmManager.ScheduledAlarm[1];
        // Picks the alarm that repeats every 5000 ms out of everything scheduled.
        waitFor(() -> (armed[0] = Shadows.shadowOf(alarms).getScheduledAlarms().stream()
                .filter(a -> a.getIntervalMs() == 5000).findFirst().orElse(null)) != null);
        ShadowAlarmManager.ScheduledAlarm alarm = armed[0];

        // dropped again: the next alarm asks for a login check, which brings the connection back
        xmpp.getConnection().instantShutdown();
        events.loginChecks.clear();
        // Fires the alarm's pending intent by hand instead of waiting 5 s.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("keep-alive"), events.loginChecks);
        waitFor(xmpp::isEffective);
    }
}
