package ak.im;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import ak.db.DatabaseHelper;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.UserListActivity;
import ak.im.ui.view.ChatMessageAdapter;
import ak.im.utils.AkeyChatUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Group chats on the stand-in's rooms: creating one, sending and receiving in it, its history. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class GroupChatJobsTest {
    private static final String DOMAIN = "@conference.imstub.local";

    @BeforeClass
    public static void thirdAccount() throws Exception {
        if (!AppFixture.unseeded(GroupChatJobsTest.class)) return;
        AppFixture.server().addAccount("grp3", "pw3", "13800001203");
    }

    /** The device's shared storage is mounted (where the app keeps its files) when the app's process starts. */
    @Before
    public void mountedStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppFixture.newProcess();
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(AKeyManager.class, "security", false);
        AppFixture.endProcess();
    }

    /** "type|status|content|dir" of the stored messages of the group, oldest first. */
    private static List<String> stored(String groupJid) {
        return DatabaseHelper.getDataBaseHelper().queryForList((c, i) -> c.getString(0) + "|" + c.getString(1) + "|"
                + c.getString(2) + "|" + c.getString(3), "SELECT type, status, content, dir FROM im_msg_his WHERE with=? ORDER BY seq_no, _id", new String[]{groupJid});
    }

    private static boolean has(List<String> rows, String prefix) {
        for (String r : rows) if (r.startsWith(prefix)) return true;
        return false;
    }

    private static Intent nextStarted(Class<?> screen) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent[] found = new Intent[1];
        AppFixture.waitFor(screen.getSimpleName() + " started", () -> {
            Intent i = Shadows.shadowOf(app).getNextStartedActivity();
            if (i != null && screen.getName().equals(i.getComponent().getClassName())) found[0] = i;
            return found[0] != null;
        });
        return found[0];
    }

    /** The group chat as the session list opens it (AkeyChatUtils.startChatActivity). */
    private static GroupChatActivity openGroup(Activity from, String groupJid) throws Exception {
        AkeyChatUtils.startChatActivity(from, groupJid, null, "group", null);
        return Robolectric.buildActivity(GroupChatActivity.class, nextStarted(GroupChatActivity.class)).setup().get();
    }

    /**
     * The security mode, in which the group chat shows its messages. It needs an attached key, a device
     * the host cannot supply here (ASKeyWrapper answers as with none), so the test sets the mode as
     * AKeyManager.setSecurityMode leaves it.
     */
    private static void secure() {
        ReflectionHelpers.setStaticField(AKeyManager.class, "security", true);
    }

    private static int shown(GroupChatActivity chat) {
        RecyclerView.Adapter<?> a = chat.getRecyclerView().getAdapter();
        return a == null ? 0 : a.getItemCount();
    }

    @Test
    public void createGroupFromPickerThenTextAndFileReachBothMembers() throws Exception {
        Activity launcher = AppFixture.logIn("alice", "secret").get();
        AppFixture.waitFor("friends", () -> UserManager.getInstance().getUserInfoByName("grp3") != null
                && UserManager.getInstance().getmFriendsMap().size() >= 2);
        Intent pick = new Intent(launcher, UserListActivity.class).putExtra("purpose", "create_group");
        UserListActivity picker = Robolectric.buildActivity(UserListActivity.class, pick).setup().get();
        ViewGroup content = (ViewGroup) picker.findViewById(R.id.user_list_ok_btn).getParent();
        ListView list = (ListView) content.getChildAt(content.indexOfChild(picker.findViewById(R.id.user_list_ok_btn)) - 1);
        for (int i = 0; i < list.getCount(); i++) {
            String name = String.valueOf(list.getItemAtPosition(i));
            if (name.equals("bob") || name.equals("grp3")) list.performItemClick(list.getChildAt(i), i, i);
        }
        picker.findViewById(R.id.user_list_ok_btn).performClick();

        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, nextStarted(GroupChatActivity.class)).setup().get();
        String groupJid = chat.getIntent().getStringExtra("aim_group");
        assertTrue(groupJid, groupJid.endsWith(DOMAIN));
        assertEquals(3, GroupManager.getInstance().getGroupBySimpleName(groupJid.split("@")[0]).getMemberNamesSet().size());
        ((EditText) chat.findViewById(R.id.chat_content)).setText("hello group");
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
        File file = new File(launcher.getFilesDir(), "plan.txt");
        Files.write(file.toPath(), "the plan".getBytes(StandardCharsets.UTF_8));
        ReflectionHelpers.callInstanceMethod(chat, "onActivityResult", ClassParameter.from(int.class, AkeyChatUtils.REQUEST_SEND_FILE),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, new Intent().setData(Uri.fromFile(file))));
        AppFixture.waitFor("both sent", () -> has(stored(groupJid), "text|success|hello group"));
        AppFixture.waitFor("file sent", () -> has(stored(groupJid), "file|success"));
        AppFixture.waitFor("both shown", () -> shown(chat) >= 2);
        // a text still on its way (no seq yet) stays last when a finished sync rebuilds the list
        ((EditText) chat.findViewById(R.id.chat_content)).setText("on its way");
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
        org.greenrobot.eventbus.EventBus.getDefault().post(new event.SyncAllFinishedEvent());
        List<ak.im.module.ChatMessageItem> items = ReflectionHelpers.getField(ReflectionHelpers.getField(chat, "recordPresenter"), "messageItems");
        assertEquals("on its way", ((ak.im.module.ChatMessage) items.get(items.size() - 1).getValue()).getContent());
        assertFalse(chat.isFinishing());
        AppFixture.waitFor("third sent", () -> has(stored(groupJid), "text|success|on its way"));

        for (String[] member : new String[][]{{"bob", "pw2"}, {"grp3", "pw3"}}) {
            AppFixture.newProcess();
            Activity home = AppFixture.logIn(member[0], member[1]).get();
            AppFixture.waitFor(member[0] + " got both", () -> has(stored(groupJid), "text|") && has(stored(groupJid), "file|"));
            assertTrue(stored(groupJid).toString(), has(stored(groupJid), "text|") && stored(groupJid).get(0).contains("hello group|recv_message"));
            secure();
            AccountManager.getInstance().setPrivacyRecvAndReadSwitch(true); // the member sends read receipts
            GroupChatActivity seen = openGroup(home, groupJid);
            AppFixture.waitFor(member[0] + " sees both", () -> shown(seen) >= 2);
            // a message sent while this member is in the room arrives at once
            AppFixture.server().sendGroupText(groupJid.split("@")[0], "alice", "live to " + member[0]);
            AppFixture.waitFor("live message", () -> has(stored(groupJid), "text|") && stored(groupJid).toString().contains("live to " + member[0]));
        }
        // both members read it in the group screen: the sender's screen shows it read by all
        AppFixture.newProcess();
        Activity back = AppFixture.logIn("alice", "secret").get();
        secure();
        openGroup(back, groupJid);
        AppFixture.waitFor("read by all", () -> DatabaseHelper.getDataBaseHelper().queryForList((c, i) -> c.getString(0),
                "SELECT readStatus FROM im_msg_his WHERE with=? AND content='hello group'", new String[]{groupJid}).contains("all_read"));
    }

    /**
     * The newest page comes with the login, older ones from the server as the list is pulled; the hint
     * names the message that mentions me; the attention switch shows the pinned message alone; a change of
     * the group reaches the member's app.
     */
    @Test
    public void groupHistoryMentionAndPinnedMessages() throws Exception {
        AppFixture.server().addGroup("history", "alice", "bob");
        for (int i = 1; i <= 28; i++) AppFixture.server().sendGroupText("history", "alice", "m" + i);
        AppFixture.server().postGroupBlackboard("history", "alice", "m29 pinned");
        AppFixture.server().sendGroupText("history", "alice", "m30 for you", "bob@imstub.local");
        String groupJid = "history" + DOMAIN;
        Activity home = AppFixture.logIn("bob", "pw2").get();
        AppFixture.waitFor("newest page", () -> stored(groupJid).size() >= 20);
        secure();
        GroupChatActivity chat = openGroup(home, groupJid);
        AppFixture.waitFor("newest page shown", () -> shown(chat) >= 20);
        TextView hint = chat.findViewById(R.id.chat_title_tip);
        AppFixture.waitFor("mention hint", () -> hint.getVisibility() == View.VISIBLE && hint.getText().toString().contains("m30 for you"));
        int before = stored(groupJid).size();
        ((PullRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(chat.getPullRefreshLayout(), "listener")).onRefresh();
        AppFixture.waitFor("older page", () -> stored(groupJid).size() == 30);
        assertTrue(before < 30);
        assertTrue(stored(groupJid).get(0), stored(groupJid).get(0).contains("|m1|"));
        // the title's attention switch: the pinned message alone
        chat.findViewById(R.id.chat_attention_image).performClick();
        AppFixture.waitFor("pinned only", () -> shown(chat) > 0 && shown(chat) <= 2
                && "m29 pinned".equals(((ChatMessageAdapter) chat.getRecyclerView().getAdapter()).getFirstMessage().getContent()));
        // the group changes at the server (bob becomes an admin): its version notice brings the new info
        AppFixture.server().addGroupAdmin("history", "bob");
        AppFixture.waitFor("group info synced", () -> GroupManager.getInstance().getGroupBySimpleName("history").isOwnerOrManager("bob"));
    }
}
