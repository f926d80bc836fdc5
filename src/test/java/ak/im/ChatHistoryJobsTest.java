package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.widget.EditText;

import com.baoyz.widget.PullRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import ak.application.AKApplication;
import ak.db.DatabaseHelper;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.view.ChatMessageAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.StringUtils;
import event.ReportMessageEvent;
import stubserver.StubServer;

/** A single chat's history: the newest page when the chat opens, older pages from the server on a pull. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class ChatHistoryJobsTest {

    @Before
    public void setUp() {
        AppFixture.endProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AKApplication.initRootPath();
    }

    @After
    public void tearDown() {
        AppFixture.endProcess();
    }

    private static List<ChatMessage> shown(ChatActivity chat) {
        return ((ChatMessageAdapter) chat.getRecyclerView().getAdapter()).getMessages();
    }

    /**
     * 25 texts from hana, one of which hugo reports; hugo's app data is cleared (a new phone): the chat,
     * opened from its session row right after the login, shows the newest page once the preload has it,
     * and a pull of the list brings the older ones from the server.
     */
    @Test
    public void chatOpensWithTheNewestPageAndAPullShowsTheOlderOnes() throws Exception {
        // own accounts for each run: surefire runs a failed test again against the same stand-in
        String run = Long.toString(System.nanoTime() % 1000000, 36), hanaName = "hana" + run, hugoName = "hugo" + run;
        AppFixture.server().addAccount(hanaName, "pw-hana", "");
        AppFixture.server().addAccount(hugoName, "pw-hugo", "");
        Activity launcher = AppFixture.logIn(hanaName, "pw-hana").get();
        ChatActivity chat = MessagesJobsTest.openChat(launcher, hugoName);
        for (int i = 1; i <= 25; i++) {
            String text = "h" + i;
            ((EditText) chat.findViewById(R.id.chat_content)).setText(text);
            chat.findViewById(R.id.chat_normal_sendbtn).performClick();
            AppFixture.waitFor("sent " + text, () -> {
                for (ChatMessage m : MessageManager.getInstance().getSessionMessages(StringUtils.getJidByName(hugoName))) {
                    if (text.equals(m.getContent()) && "success".equals(m.getStatus())) return true;
                }
                return false;
            });
        }
        AppFixture.newProcess();
        launcher = AppFixture.logIn(hugoName, "pw-hugo").get();
        String hana = StringUtils.getJidByName(hanaName);
        AppFixture.waitFor("received", () -> MessageManager.getInstance().getSessionMessages(hana).size() >= 25);
        // hugo reports one of them (what the chat's report confirmation posts): the report is no message of the chat
        ChatMessage reported = MessageManager.getInstance().getSessionMessages(hana).get(0);
        EventBus.getDefault().post(new ReportMessageEvent(launcher, reported, null));
        StubServer server = AppFixture.server();
        AppFixture.waitFor("report at the assistant",
                () -> server.assistantReports().stream().anyMatch(r -> r.contains(reported.getUniqueId())));

        // the host clears hugo's app data; the server keeps the history
        AppFixture.newProcess();
        DatabaseHelper.destroy();
        assertTrue(RuntimeEnvironment.getApplication().deleteDatabase("akey_" + hugoName + ".db"));
        AppFixture.logIn(hugoName, "pw-hugo");
        // the chat opens from its row in the session list, as a single chat
        ChatActivity hugos = MessagesJobsTest.openFromRow(hanaName);
        assertEquals("single", hugos.getIntent().getStringExtra("message.prop.chattype"));
        AppFixture.waitFor("newest page", () -> shown(hugos).size() >= 20);
        assertEquals("h25", shown(hugos).get(shown(hugos).size() - 1).getContent());
        int before = shown(hugos).size();
        assertTrue(before < 25);
        ((PullRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(hugos.getPullRefreshLayout(), "listener")).onRefresh();
        AppFixture.waitFor("older page shown", () -> shown(hugos).size() == 25);
        assertEquals("h1", shown(hugos).get(0).getContent());
        // the older page is stored last: the session row still previews the newest text
        MainActivity list = Robolectric.buildActivity(MainActivity.class).setup().get();
        java.util.ArrayList<android.view.View> newest = new java.util.ArrayList<>();
        AppFixture.waitFor("newest preview", () -> {
            android.view.View row = MainScreenJobsTest.sessionRow(list, hanaName);
            if (row != null) row.findViewsWithText(newest, "h25", android.view.View.FIND_VIEWS_WITH_TEXT);
            return !newest.isEmpty();
        });
    }
}
