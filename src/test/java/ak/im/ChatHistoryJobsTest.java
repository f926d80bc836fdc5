package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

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

import java.util.List;

import ak.application.AKApplication;
import ak.db.DatabaseHelper;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.view.ChatMessageAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.StringUtils;

/** A single chat's history: the newest page when the chat opens, older pages from the server on a pull. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class ChatHistoryJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        if (!AppFixture.unseeded(ChatHistoryJobsTest.class)) return;
        AppFixture.server().addAccount("hana", "pw-hana", "13900000021");
        AppFixture.server().addAccount("hugo", "pw-hugo", "13900000022");
    }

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
     * 25 texts from hana; hugo's app data is cleared (a new phone): the chat, opened right after the
     * login, shows the newest page once the preload has it, and a pull of the list brings the older
     * ones from the server.
     */
    @Test
    public void chatOpensWithTheNewestPageAndAPullShowsTheOlderOnes() throws Exception {
        Activity launcher = AppFixture.logIn("hana", "pw-hana").get();
        ChatActivity chat = MessagesJobsTest.openChat(launcher, "hugo");
        for (int i = 1; i <= 25; i++) {
            String text = "h" + i;
            ((EditText) chat.findViewById(R.id.chat_content)).setText(text);
            chat.findViewById(R.id.chat_normal_sendbtn).performClick();
            AppFixture.waitFor("sent " + text, () -> {
                for (ChatMessage m : MessageManager.getInstance().getSessionMessages(StringUtils.getJidByName("hugo"))) {
                    if (text.equals(m.getContent()) && "success".equals(m.getStatus())) return true;
                }
                return false;
            });
        }
        AppFixture.newProcess();
        AppFixture.logIn("hugo", "pw-hugo");
        String hana = StringUtils.getJidByName("hana");
        AppFixture.waitFor("received", () -> MessageManager.getInstance().getSessionMessages(hana).size() >= 25);

        // the host clears hugo's app data; the server keeps the history
        AppFixture.newProcess();
        DatabaseHelper.destroy();
        assertTrue(RuntimeEnvironment.getApplication().deleteDatabase("akey_hugo.db"));
        launcher = AppFixture.logIn("hugo", "pw-hugo").get();
        ReflectionHelpers.setStaticField(AKeyManager.class, "security", true);
        ChatActivity hugos = MessagesJobsTest.openChat(launcher, "hana");
        AppFixture.waitFor("newest page", () -> shown(hugos).size() >= 20);
        assertEquals("h25", shown(hugos).get(shown(hugos).size() - 1).getContent());
        int before = shown(hugos).size();
        assertTrue(before < 25);
        ((PullRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(hugos.getPullRefreshLayout(), "listener")).onRefresh();
        AppFixture.waitFor("older page shown", () -> shown(hugos).size() == 25);
        assertEquals("h1", shown(hugos).get(0).getContent());
    }
}
