package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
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

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.StringUtils;

/** Messages between two accounts taking turns on the stand-in: send, receive, receipts, read. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class MessagesJobsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        AppFixture.server();
    }

    @After
    public void tearDown() {
        AppFixture.endProcess();
        secureMode(false);
    }

    /** Logs in, then opens the chat with peer as the app opens it (AkeyChatUtils.startChatActivity). */
    private static ChatActivity openChat(String user, String password, String peer) throws Exception {
        return openChat(AppFixture.logIn(user, password).get(), peer);
    }

    private static ChatActivity openChat(Activity launcher, String peer) {
        AkeyChatUtils.startChatActivity(launcher, StringUtils.getJidByName(peer), null, "single", null);
        Intent intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (intent != null && !ChatActivity.class.getName().equals(intent.getComponent().getClassName())) {
            intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("the chat is opened", intent);
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        return chat.get();
    }

    private static ChatMessage latest(String peer) {
        return MessageManager.getInstance().getLatestMessageInSession(StringUtils.getJidByName(peer));
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view.isShown();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * The user's secure mode, in which a single chat shows its messages (the title's key icon turns
     * it on once a working key is there: the software key's own job).
     */
    private static void secureMode(boolean on) {
        ReflectionHelpers.setStaticField(AKeyManager.class, "security", on);
    }

    @Test
    public void textFromTheChatScreenArrivesIsReadAndShowsReadToItsSender() throws Exception {
        String text = "hello bob " + System.nanoTime();
        ChatActivity chat = openChat("alice", "secret", "bob");
        ((EditText) chat.findViewById(R.id.chat_content)).setText(text);
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
        AppFixture.waitFor("server receipt", () -> latest("bob") != null && "success".equals(latest("bob").getStatus()));
        ChatMessage sent = latest("bob");
        assertEquals(text, sent.getContent());
        assertTrue("seq from the server", sent.getmSeqNO() > 0);

        AppFixture.newProcess();
        Activity launcher = AppFixture.logIn("bob", "pw2").get();
        AppFixture.waitFor("message arrives", () -> latest("alice") != null && text.equals(latest("alice").getContent()));
        secureMode(true);
        ChatActivity bobs = openChat(launcher, "alice");
        assertEquals("recv_message", latest("alice").getDir());
        AppFixture.waitFor("shown in the chat", () -> shows(bobs.getWindow().getDecorView(), text));
        AppFixture.waitFor("read", () -> "read".equals(latest("alice").getReadStatus()));

        AppFixture.newProcess();
        AppFixture.logIn("alice", "secret");
        AppFixture.waitFor("peer read", () -> "peer_read".equals(latest("bob").getReadStatus()));
    }
}
