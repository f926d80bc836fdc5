/*
 * Robolectric tests that drive message and session jobs through the app's managers against the
 * AppFixture server: a local delete, a session delete, a read-status refresh, a pinned group
 * message and the user's own cloud chat. Each test starts and ends with AppFixture.endProcess, and
 * external storage is mounted before the app's root path is set. Chats are opened and sent through
 * MessagesJobsTest.openChat and send, and stored rows are looked up by unique id through row. Some
 * tests switch process and account between steps, so one user's action can be checked from the
 * other user's side.
 */
package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.EditText;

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

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import ak.application.AKApplication;
import ak.im.module.AttachFileManageInfo;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.MessageHelper;
import ak.im.utils.StringUtils;
import com.asim.protobuf.Akeychat;

/** More message jobs on the stand-in: local delete, session delete, status refresh, pinned messages, the cloud chat. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class MessageJobsMoreTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // The three accounts are added only when AppFixture.unseeded reports this class as not yet
        // seeded; otherwise the hook returns without touching the server.
        if (!AppFixture.unseeded(MessageJobsMoreTest.class)) return;
        AppFixture.server().addAccount("cat", "pw-cat", "13900000011");
        AppFixture.server().addAccount("dan", "pw-dan", "13900000012");
        AppFixture.server().addAccount("eli", "pw-eli", "13900000013");
    }

    @Before
    public void setUp() {
        // Storage is mounted before initRootPath is called, so the root path is set up against
        // mounted external storage.
        AppFixture.endProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AKApplication.initRootPath();
    }

    @After
    public void tearDown() {
        AppFixture.endProcess();
        // Resets the static AKeyManager.security flag by reflection, so a value left over from one
        // test does not carry into the next.
        ReflectionHelpers.setStaticField(AKeyManager.class, "security", false);
    }
    private static String jid(String name) {
        // Turns a bare account name such as "eli" into the JID that sessions and messages are
        // keyed by.
        return StringUtils.getJidByName(name);
    }

    private static ChatMessage row(String uniqueId) {
        // Returns the locally stored message, or null when no row has that unique id; the tests
        // use the null case to prove a delete.
        return MessageManager.getInstance().getOneMessageByUniqueId(uniqueId);
    }

    @Test
    public void messageDeletedLocallyGoesAndTheSessionShowsTheOneBefore() throws Exception {
        ChatActivity chat = MessagesJobsTest.openChat("cat", "pw-cat", "eli");
        ChatMessage kept = MessagesJobsTest.send(chat, "kept " + System.nanoTime());
        ChatMessage deleted = MessagesJobsTest.send(chat, "deleted " + System.nanoTime());
        // delChatHisById returns the number of rows removed, so exactly 1 is expected for the one
        // deleted message.
        assertEquals(1, MessageManager.getInstance().delChatHisById(deleted.getId()));
        // The session's last message moves back only through this explicit call, so the check
        // below expects the kept message's unique id.
        SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(deleted);
        assertNull(row(deleted.getUniqueId()));
        assertNotNull(row(kept.getUniqueId()));
        assertEquals(kept.getUniqueId(), SessionManager.getInstance().getAKSession(jid("eli")).getLastMessage());
    }

    @Test
    public void sessionDeletedGoesFromTheListWithItsMessages() throws Exception {
        ChatActivity chat = MessagesJobsTest.openChat("cat", "pw-cat", "dan");
        ChatMessage sent = MessagesJobsTest.send(chat, "session " + System.nanoTime());
        // Deletes the single-chat session with dan; the message rows and the session-list entry
        // are then awaited with waitFor rather than asserted at once.
        SessionManager.getInstance().deleteSession(jid("dan"), "single", null, false);
        AppFixture.waitFor("messages gone", () -> row(sent.getUniqueId()) == null);
        AppFixture.waitFor("session gone", () -> {
            // The session counts as gone only when no entry in the recent-session list has dan's
            // JID as its peer.
            for (ChatHisBean b : SessionManager.getInstance().getRecentSession()) if (jid("dan").equals(b.getWith())) return false;
            return true;
        });
        // the chat starts again after the next login
        AppFixture.newProcess();
        MessagesJobsTest.send(MessagesJobsTest.openChat("cat", "pw-cat", "dan"), "again " + System.nanoTime());
    }

    @Test
    public void statusRefreshBringsThePeersReadState() throws Exception {
        ChatActivity chat = MessagesJobsTest.openChat("cat", "pw-cat", "dan");
        ChatMessage sent = MessagesJobsTest.send(chat, "status " + System.nanoTime());

        AppFixture.newProcess();
        AppFixture.logIn("dan", "pw-dan");
        AppFixture.waitFor("arrives", () -> row(sent.getUniqueId()) != null);
        // A ChatHisBean that only names the peer is enough here to mark every unread message from
        // cat as read, both remotely and locally.
        ChatHisBean session = new ChatHisBean();
        session.setWith(jid("cat"));
        SessionManager.getInstance().cleanAllUnreadMsgRemoteAndLocalByWith(session, "single");
        AppFixture.waitFor("read", () -> "read".equals(row(sent.getUniqueId()).getReadStatus()));
        MessagesJobsTest.receiptKeptFor("cat", sent.getUniqueId());

        AppFixture.newProcess();
        AppFixture.logIn("cat", "pw-cat");
        // Back as cat in a new process, the sent row must show the peer's read state carried by
        // dan's receipt.
        AppFixture.waitFor("peer read", () -> row(sent.getUniqueId()) != null
                && "peer_read".equals(row(sent.getUniqueId()).getReadStatus()));
        // a stale row, as before the receipt came: the refresh of its seq brings the state back
        ChatMessage stale = row(sent.getUniqueId());
        // Forces the row back to "unread", and the next assert proves the local change took effect
        // before the refresh.
        MessageManager.getInstance().updateReadStatusByUniqueId(stale.getUniqueId(), "unread");
        assertEquals("unread", row(sent.getUniqueId()).getReadStatus());
        String sessionId = SessionManager.getInstance().getAKSession(jid("dan")).getSessionId();
        // Pulls status for the seq range from the message's own seq to the same seq, so only this
        // one message is refreshed; the assert right after expects the row to be updated by the
        // time the call returns.
        MessageManager.pullChatMessageStatus(sessionId, stale.getmSeqNO(), stale.getmSeqNO(), false);
        assertEquals("peer_read", row(sent.getUniqueId()).getReadStatus());
    }

    @Test
    public void pinnedMessageForMeIsShownThenConfirmed() throws Exception {
        // The suffix is nanoTime modulo 100000, at most five digits, for example 123456789 gives
        // "top56789", which keeps group names distinct across runs.
        String group = "top" + System.nanoTime() % 100000;
        AppFixture.server().addGroup(group, "cat", "dan");
        String text = "look dan " + System.nanoTime();
        // The group text goes from cat with dan as the last argument; dan is the user who later
        // reads and consumes it as a pinned message.
        AppFixture.server().sendGroupText(group, "cat", text, "dan");
        AppFixture.logIn("dan", "pw-dan");
        String groupJid = StringUtils.getGroupNameBySimpleName(group);
        // Waits until the group session has an id, which shows the message has reached dan's
        // session list.
        AppFixture.waitFor("group session", () -> SessionManager.getInstance().getAKSession(groupJid).getSessionId() != null);
        ChatMessage top = MessageManager.getInstance().getLatestAtMessage(groupJid, false).blockingFirst();
        assertEquals(text, top.getContent());
        // Consuming the pinned message by its seq must leave the group's top-message list empty,
        // as checked below with start 0 and end -1.
        MessageManager.getInstance().consumeOneTopMessageWithRX("dan", groupJid, top.getmSeqNO()).blockingFirst();
        assertTrue(MessageManager.getInstance().getGroupTopMessage(groupJid, 0, -1).blockingFirst().isEmpty());
    }

    @Test
    public void cloudChatKeepsAFileISendMyselfAndFindsItByName() throws Exception {
        AppFixture.logIn("cat", "pw-cat");
        String name = "memo" + System.nanoTime();
        // The nanoTime file name makes the later search by name match only this image.
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // as the cloud chat sends a picked image (BaseChatActivity.sendGenerated)
        ChatMessage image = MessageManager.generateOneImageMessage(png.getAbsolutePath(), jid("cat"),
                "single", "never_burn", "", 0, "", null, null);
        // saveIMMessage returns the new row id, which is set on the message before it is
        // dispatched.
        image.setId(String.valueOf(MessageManager.getInstance().saveIMMessage(image)));
        MessageHelper.dispatchSend(image);
        // The row must exist and reach status "success" before the server is searched.
        AppFixture.waitFor("sent", () -> row(image.getUniqueId()) != null && "success".equals(row(image.getUniqueId()).getStatus()));
        // The query asks from offset 0 for up to 20 results matching the unique name, newest
        // first; one hit is expected, and it must be this image.
        AttachFileManageInfo found = MessageManager.getInstance().queryAKCloudMessageFromServer(0, 0, 20, name,
                Akeychat.ResultSortType.TimeDesc);
        assertEquals(1, found.getTotalCount());
        List<ChatMessage> msgs = found.getmChatMsgs();
        assertEquals(image.getUniqueId(), msgs.get(0).getUniqueId());
        assertEquals("image", msgs.get(0).getType());
    }
}
