package ak.im;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import ak.db.DatabaseHelper;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.view.ChatMessageAdapter;

import static org.junit.Assert.assertEquals;

/** A group member destroys its group messages, or its group session, for the other members too; the owner clears them for all. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class GroupDestroyJobsTest {
    private static final String DOMAIN = "@conference.imstub.local";

    @BeforeClass
    public static void thirdAccount() throws Exception {
        if (AppFixture.unseeded(GroupDestroyJobsTest.class)) AppFixture.server().addAccount("gd3", "pw3", "13800001803");
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppFixture.newProcess();
    }

    @After
    public void tearDown() {
        AppFixture.endProcess();
    }

    /** The stored message of the group with this text, or null. */
    private static ChatMessage row(String groupJid, String content) {
        List<String> ids = DatabaseHelper.getDataBaseHelper().queryForList((c, i) -> c.getString(0),
                "SELECT unique_id FROM im_msg_his WHERE with=? AND content=?", new String[]{groupJid, content});
        return ids.isEmpty() ? null : MessageManager.getInstance().getOneMessageByUniqueId(ids.get(0));
    }

    private static ChatMessage byId(String uniqueId) {
        return MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
    }

    private static boolean hidden(String uniqueId) {
        return byId(uniqueId) != null && "hide".equals(byId(uniqueId).getStatus());
    }

    /** Logs the member in and waits until the group's messages with these texts are stored. */
    private static void logInWith(String user, String pw, String groupJid, String... texts) throws Exception {
        AppFixture.newProcess();
        AppFixture.logIn(user, pw);
        AppFixture.waitFor(user + " has the group's messages", () -> {
            for (String t : texts) if (row(groupJid, t) == null) return false;
            return true;
        });
    }

    /**
     * The security mode, in which the session list and the group chat show groups; it needs an attached key, a
     * device the host cannot supply (GroupChatJobsTest).
     */
    private static void secure() {
        ReflectionHelpers.setStaticField(AKeyManager.class, "security", true);
    }

    /** The group chat as the session list opens it. */
    private static GroupChatActivity openGroup(String groupJid) {
        secure();
        return Robolectric.buildActivity(GroupChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class)
                .putExtra("message.prop.chattype", "group").putExtra("aim_group", groupJid)).setup().get();
    }

    private static boolean shows(GroupChatActivity chat, String uniqueId) {
        for (ChatMessage m : ((ChatMessageAdapter) chat.getRecyclerView().getAdapter()).getMessages()) {
            if (uniqueId.equals(m.getUniqueId())) return true;
        }
        return false;
    }

    /** The shown view with that text (or carrying a message with that content, long-pressable), or null. */
    private static View find(View v, String text) {
        boolean hit = v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()
                || v.isLongClickable() && v.getTag() instanceof ChatMessage && text.equals(((ChatMessage) v.getTag()).getContent());
        for (int i = 0; !hit && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return hit ? v : null;
    }

    /** The group's row in the session list, long-pressed: its menu. */
    private static android.app.Dialog sessionMenu(String group) throws Exception {
        secure();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppFixture.waitFor("session row", () -> find(main.getSessionFragment().getView(), group) != null);
        View row = find(main.getSessionFragment().getView(), group);
        while (!row.isLongClickable()) row = (View) row.getParent();
        row.performLongClick();
        return ShadowDialog.getLatestDialog();
    }

    /** The stored rows of the owner's clears of the group. */
    private static int clears(String groupJid) {
        return DatabaseHelper.getDataBaseHelper().queryForList((c, i) -> c.getString(0),
                "SELECT _id FROM im_msg_his WHERE with=? AND unique_id IS NULL", new String[]{groupJid}).size();
    }

    /** Lets the app run a while. */
    private static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Waits until the sender has handed on what was queued before (the process ends next). */
    private static void sent() throws Exception {
        java.util.concurrent.atomic.AtomicBoolean done = new java.util.concurrent.atomic.AtomicBoolean();
        MessageManager.addHandlerIntoSender(() -> done.set(true));
        AppFixture.waitFor("sent", done::get);
    }

    /** Bob's app destroys a message of his for everyone; the stand-in passes a later destroy to Alice's app at once. */
    @Test
    public void memberDestroysItsGroupMessagesForTheOthers() throws Exception {
        AppFixture.server().addGroup("gdestroy", "alice", "bob");
        AppFixture.server().sendGroupText("gdestroy", "bob", "kept");
        AppFixture.server().sendGroupText("gdestroy", "bob", "gone");
        String groupJid = "gdestroy" + DOMAIN;
        logInWith("bob", "pw2", groupJid, "kept", "gone");
        String goneId = row(groupJid, "gone").getUniqueId();
        // the open group chat's long-press menu: destroy for everyone; the message leaves the screen
        GroupChatActivity chat = openGroup(groupJid);
        AppFixture.waitFor("gone shown", () -> find(chat.getRecyclerView(), "gone") != null);
        find(chat.getRecyclerView(), "gone").performLongClick();
        AppFixture.waitFor("menu", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        find(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), chat.getString(R.string.ui_menu_destroy)).performClick();
        AppFixture.waitFor("hidden for bob", () -> hidden(goneId));
        AppFixture.waitFor("gone off bob's screen", () -> !shows(chat, goneId));
        sent();

        logInWith("alice", "secret", groupJid, "kept");
        AppFixture.waitFor("gone for alice", () -> byId(goneId) == null || hidden(goneId));
        // while Alice's app is on, Bob destroys another message of his
        String keptId = row(groupJid, "kept").getUniqueId();
        AppFixture.server().destroyGroupMessages("gdestroy", "bob", keptId);
        AppFixture.waitFor("hidden for alice", () -> hidden(keptId));
    }

    /**
     * Bob's app destroys his group session from the session list (offered to him, the group's owner); a later
     * destroy reaches Alice's app at once and hides his messages only.
     */
    @Test
    public void memberDestroysItsGroupSessionAndTheOthersHideItsMessages() throws Exception {
        AppFixture.server().addGroup("gsession", "bob", "alice");
        AppFixture.server().sendGroupText("gsession", "bob", "from bob");
        AppFixture.server().sendGroupText("gsession", "alice", "from alice");
        String groupJid = "gsession" + DOMAIN;
        logInWith("bob", "pw2", groupJid, "from bob", "from alice");
        String bobsId = row(groupJid, "from bob").getUniqueId();
        String alicesId = row(groupJid, "from alice").getUniqueId();
        // the session list's destroy of a group session for all (SessionFragment), confirmed
        View clear = sessionMenu("gsession").findViewById(R.id.del_session_all_msg_btn);
        assertEquals(View.VISIBLE, clear.getVisibility());
        clear.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive).performClick();
        AppFixture.waitFor("deleted for bob", () -> byId(bobsId) == null && byId(alicesId) == null);
        sent();

        logInWith("alice", "secret", groupJid, "from alice");
        AppFixture.waitFor("bob's gone for alice", () -> byId(bobsId) == null || hidden(bobsId));
        AppFixture.server().sendGroupText("gsession", "bob", "again");
        AppFixture.waitFor("again arrives", () -> row(groupJid, "again") != null);
        String againId = row(groupJid, "again").getUniqueId();
        Thread.sleep(5);
        AppFixture.server().destroyGroupSession("gsession", "bob");
        AppFixture.waitFor("bob's hidden for alice", () -> hidden(againId));
        assertEquals("from alice", byId(alicesId).getContent());
    }

    /**
     * The owner clears the group's messages from the session list: they go for every member, for one who pulls
     * the room's history later and for one online when a clear comes.
     */
    @Test
    public void ownerClearsTheGroupsMessagesForTheMembers() throws Exception {
        AppFixture.server().addGroup("gclear", "alice", "bob", "gd3");
        AppFixture.server().sendGroupText("gclear", "alice", "a1");
        AppFixture.server().sendGroupText("gclear", "gd3", "c1");
        String groupJid = "gclear" + DOMAIN;
        logInWith("bob", "pw2", groupJid, "a1", "c1");
        String a1 = row(groupJid, "a1").getUniqueId();
        String c1 = row(groupJid, "c1").getUniqueId();

        logInWith("alice", "secret", groupJid, "a1", "c1");
        sessionMenu("gclear").findViewById(R.id.destroy_group_all_msg_btn).performClick();
        AppFixture.waitFor("cleared for alice", () -> hidden(a1) && hidden(c1));
        // and, after a later message, her session's "Clear for all": the clear still reaches the members
        AppFixture.server().sendGroupText("gclear", "gd3", "c1b");
        AppFixture.waitFor("c1b arrives", () -> row(groupJid, "c1b") != null);
        sessionMenu("gclear").findViewById(R.id.del_session_all_msg_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive).performClick();
        AppFixture.waitFor("deleted for alice", () -> row(groupJid, "c1b") == null);
        sent();

        logInWith("bob", "pw2", groupJid);
        AppFixture.waitFor("cleared for bob", () -> hidden(a1) && hidden(c1));
        AppFixture.server().sendGroupText("gclear", "gd3", "c2");
        AppFixture.waitFor("c2 arrives", () -> row(groupJid, "c2") != null);
        String c2 = row(groupJid, "c2").getUniqueId();
        GroupChatActivity chat = openGroup(groupJid);
        AppFixture.waitFor("c2 shown", () -> shows(chat, c2));
        Thread.sleep(5);
        AppFixture.server().clearGroupMessages("gclear", "alice");
        AppFixture.waitFor("c2 cleared for bob", () -> hidden(c2));
        AppFixture.waitFor("c2 leaves bob's open chat", () -> !shows(chat, c2));
        // the open chat then stops pulling the room's history (each pull brings the clears and stores them again)
        idle(40);
        int pulled = clears(groupJid);
        idle(40);
        assertEquals(pulled, clears(groupJid));
    }
}
