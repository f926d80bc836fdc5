/*
 * Exercises the software key of type akey.sw and the security mode. On the key it checks binding
 * and file encryption. It switches the mode from the main screen's fab and through passcode
 * results. It sends end-to-end encrypted text and image messages that the StubServer keeps only in
 * encrypted form. The test accounts are added once, guarded by AppFixture.unseeded, and every test
 * starts and ends with the process ended. To receive, one user sends, the process is renewed and
 * the other user logs in. The captured stanzas are then fed by hand into MessageManager's receive
 * handling.
 */
package ak.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnectionRegistry;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import ak.application.AKApplication;
import ak.im.module.AKey;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.HttpURLTools;
import ak.im.sdk.manager.AccountManager;
import constant.ActionConstants;
import stubserver.StubServer;

/** The software key, the security mode and end-to-end encrypted texts and files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class SoftwareKeyJobsTest {
    private static final String CAROL = "sk_carol";
    private static final String DAVE = "sk_dave";

    @BeforeClass
    public static void accounts() throws Exception {
        // The accounts are added only when AppFixture.unseeded answers true for this class.
        if (!AppFixture.unseeded(SoftwareKeyJobsTest.class)) return;
        AppFixture.server().addAccount(CAROL, "pw3", "");
        AppFixture.server().addAccount(DAVE, "pw4", "");
        // sk_erin never logs in anywhere in these tests, so no key bundle is published for it, and
        // the last test depends on that.
        AppFixture.server().addAccount("sk_erin", "pw5", "");
    }

    @Before
    public void freshProcess() {
        AppFixture.endProcess();
    }

    @After
    public void end() {
        AppFixture.endProcess();
    }

    @Test
    public void softwareKeyBindsAndSecurityModeOpensFromTheMainScreenWithTheKeysPassword() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        AKey key = AKeyManager.getInstance().getWorkingAKey();
        assertNotNull("the software key is the working key after login", key);
        assertEquals("akey.sw", key.getType());
        // Both calls pass 4 as the first argument, so only the user name differs between the
        // accepted binding and the refused one.
        assertTrue(key.binding(4, AppFixture.USER, "", ""));
        assertFalse("bound to this user only", key.binding(4, "nobody", "", ""));
        // a file that is not a whole number of 512-byte blocks comes back as it was
        File plain = File.createTempFile("plain", ".bin"), sealed = File.createTempFile("sealed", ".bin"), opened = File.createTempFile("opened", ".bin");
        // 700 bytes is one whole 512-byte block plus 188 bytes. The fixed seed 7 makes the content
        // the same on every run.
        byte[] bytes = new byte[700];
        new java.util.Random(7).nextBytes(bytes);
        Files.write(plain.toPath(), bytes);
        // The && means decryption runs only when encryption succeeded.
        assertTrue(key.fileEncrypt(plain.getPath(), sealed.getPath()) && key.fileDecrypt(sealed.getPath(), opened.getPath()));
        assertArrayEquals(bytes, Files.readAllBytes(opened.toPath()));

        MainActivity main = mainScreen();
        // no passcode yet: the fab opens and closes the mode
        main.findViewById(R.id.aukey_online_img).performClick();
        // With no passcode set, each fab click flips the mode: the first turns it on and the next
        // turns it off.
        AppFixture.waitFor("security mode on", AKeyManager::isSecurity);
        main.findViewById(R.id.aukey_online_img).performClick();
        AppFixture.waitFor("security mode off", () -> !AKeyManager.isSecurity());

        // the first passcode becomes the key's password
        passcode(main, "1357");
        // With no password yet, the passcode opens the mode and becomes the key's password.
        AppFixture.waitFor("opened with the passcode", AKeyManager::isSecurity);
        main.findViewById(R.id.aukey_online_img).performClick();
        AppFixture.waitFor("security mode off", () -> !AKeyManager.isSecurity());

        passcode(main, "2468");
        // A different passcode no longer matches the stored password, so it is refused with
        // setup_passcode_failed and the mode stays off.
        AppFixture.waitFor("wrong password refused",
                () -> main.getString(R.string.setup_passcode_failed).equals(ShadowToast.getTextOfLatestToast()));
        main.findViewById(R.id.aukey_online_img).performClick();
        // Once the key has a password, the fab alone no longer opens the mode.
        assertFalse("no password: refused", AKeyManager.isSecurity());
        passcode(main, "1357");
        AppFixture.waitFor("opened with the right password", AKeyManager::isSecurity);

        // the screen goes off: closed (auto close set, plain mode granted by the licence)
        AccountManager.getInstance().setSecurityAutoClose(true);
        ((Set<String>) ReflectionHelpers.getField(AccountManager.getInstance(), "licenseFeatures")).add("plain_mode");
        // The screen-off broadcast goes through the application, as the system would send it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        AppFixture.waitFor("closed on screen off", () -> !AKeyManager.isSecurity());
    }

    @Test
    public void textAndImageSentInSecurityModeArriveDecryptedAndTravelEncrypted() throws Exception {
        // the host's storage, where received files go
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // sdcardPath is set before initRootPath is called, so the root path is taken from the
        // mounted storage.
        ActionConstants.sdcardPath = Environment.getExternalStorageDirectory().getPath();
        AKApplication.initRootPath();
        AppFixture.logIn(DAVE, "pw4"); // publishes dave's key bundle
        // A new process drops dave's session, and carol then signs in fresh within the same test.
        AppFixture.newProcess();
        AppFixture.logIn(CAROL, "pw3");
        AKApplication.setFirstLogin(true); // carol's first login: the main screen opens the mode itself
        Robolectric.buildActivity(MainActivity.class).setup();
        AppFixture.waitFor("security mode opened", AKeyManager::isSecurity);

        String dave = DAVE + "@" + AppFixture.server().getDomain();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("message.prop.chattype", "single").putExtra("aim_user", dave);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ((EditText) chat.findViewById(R.id.chat_content)).setText("the plan is secret");
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
        byte[] image = "picture bytes, not for the server".getBytes(StandardCharsets.UTF_8);
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        Files.write(picked.toPath(), image);
        ArrayList<String> images = new ArrayList<>();
        images.add(picked.getPath());
        // Stands in for the image picker's answer by calling the private onActivityResult with the
        // select-image request and the file path list under imageUrl.
        ReflectionHelpers.callInstanceMethod(chat, "onActivityResult",
                ClassParameter.from(int.class, AkeyChatUtils.REQUEST_SELECT_IMAGE),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, new Intent().putStringArrayListExtra("imageUrl", images)));
        StubServer server = AppFixture.server();
        // Dave is offline, so the server keeps both messages for him, and these stored forms are
        // what it holds.
        AppFixture.waitFor("both kept for dave", () -> server.offlineMessages(DAVE).size() == 2);
        for (String stored : server.offlineMessages(DAVE)) {
            // Neither stored stanza may contain the word secret or a "filename" key.
            assertFalse(stored, stored.contains("secret") || stored.contains("\"filename\""));
        }

        // dave: the stanzas the stand-in delivers go to the receive handling, as a listener hands them
        List<Message> delivered = new CopyOnWriteArrayList<>();
        // The listener is registered before dave's connection exists, so it is attached as the
        // connection is created and sees the offline messages as they arrive.
        ConnectionCreationListener capture = c -> c.addSyncStanzaListener(p -> delivered.add((Message) p), MessageTypeFilter.CHAT);
        XMPPConnectionRegistry.addConnectionCreationListener(capture);
        AppFixture.newProcess();
        try {
            AppFixture.logIn(DAVE, "pw4");
            AppFixture.waitFor("both delivered", () -> delivered.size() == 2);
        } finally {
            // Removed in finally so that later connections in the run do not keep capturing.
            XMPPConnectionRegistry.removeConnectionCreationListener(capture);
        }
        for (Message m : delivered) {
            // doRecvSingleTxtOrCardMsg builds a handler for each stanza, using the sender's bare
            // JID, and executeHandler runs it so that the decrypted message is stored.
            MessageManager.getInstance().executeHandler(
                    MessageManager.getInstance().doRecvSingleTxtOrCardMsg(m, m.getFrom().asBareJid().toString()));
        }
        ChatMessage[] got = new ChatMessage[2];
        AppFixture.waitFor("both stored", () -> {
            // Messages are looked up by their stanza ids, and the wait retries until both have
            // been stored.
            got[0] = MessageManager.getInstance().getOneMessageByUniqueId(delivered.get(0).getStanzaId());
            got[1] = MessageManager.getInstance().getOneMessageByUniqueId(delivered.get(1).getStanzaId());
            return got[0] != null && got[1] != null;
        });
        // The order of delivery is not fixed, so the text is picked by its type and the picture is
        // the other message.
        ChatMessage text = "text".equals(got[0].getType()) ? got[0] : got[1];
        ChatMessage picture = text == got[0] ? got[1] : got[0];
        assertEquals("the plan is secret", text.getContent());
        assertEquals("image", picture.getType());
        String uploadedKey = picture.getAttachment().getKey();
        // The raw upload is fetched with dave's access token and a 20000 ms timeout, which shows
        // what the server holds.
        byte[] uploaded = HttpURLTools.getBytesFromHttpsUrl(FileUtil.getDownloadUrlByKey(uploadedKey), 20000,
                AccountManager.getInstance().getAccessToken(), null);
        assertNotNull(uploaded);
        // ISO_8859_1 maps every byte to one character, so arbitrary encrypted bytes cannot break
        // the search.
        assertFalse("the stand-in holds no plain bytes", new String(uploaded, StandardCharsets.ISO_8859_1)
                .contains("picture bytes"));
        File received = new File(picture.getAttachment().getSrcUri());
        // The download runs in the background, so the file is waited for before it is compared
        // with the original bytes.
        AppFixture.waitFor("the image downloaded", received::isFile);
        assertArrayEquals("decrypted after the download", image,
                Files.readAllBytes(received.toPath()));

        // the session list shows dave's sessions in security mode
        MainActivity main = mainScreen();
        RecyclerView sessions = main.findViewById(R.id.mRVApprovalNotification);
        main.findViewById(R.id.aukey_online_img).performClick();
        AppFixture.waitFor("security mode on", AKeyManager::isSecurity);
        // The session list fills its adapter only after the mode is on, so both the adapter and at
        // least one row are waited for.
        AppFixture.waitFor("carol's session listed", () -> sessions.getAdapter() != null && sessions.getAdapter().getItemCount() > 0);
    }

    @Test
    public void peerWithoutKeyBundleGetsNothingInSecurityMode() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        mainScreen().findViewById(R.id.aukey_online_img).performClick();
        AppFixture.waitFor("security mode on", AKeyManager::isSecurity);
        ChatMessage text = MessageManager.generateOneTextMessage("for sk_erin", "single",
                "sk_erin@" + AppFixture.server().getDomain(), "never_burn", null, "");
        MessageManager.getInstance().saveIMMessage(text);
        // handleTxtMsgBeforeSend prepares the message and addHandlerIntoSender queues the send.
        // With no key bundle for sk_erin, the message status ends as error.
        MessageManager.addHandlerIntoSender(MessageManager.getInstance().handleTxtMsgBeforeSend(text, true));
        AppFixture.waitFor("the send fails", () -> "error".equals(text.getStatus()));
        // Nothing reaches the server's offline store for sk_erin.
        assertTrue(AppFixture.server().offlineMessages("sk_erin").isEmpty());
    }

    private static MainActivity mainScreen() {
        AKApplication.setFirstLogin(false); // the mode is switched by the tests' own clicks
        // Each call builds a fresh main screen.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The security passcode screen's answer to the main screen. */
    private static void passcode(MainActivity main, String code) {
        // Calls the private onActivityResult with the verify-security-code request and the
        // passcode extra, as the passcode screen would return it.
        ReflectionHelpers.callInstanceMethod(main, "onActivityResult",
                ClassParameter.from(int.class, MainActivity.VERIFY_SECURITY_CODE_REQUEST),
                ClassParameter.from(int.class, Activity.RESULT_OK),
                ClassParameter.from(Intent.class, new Intent().putExtra("passcode", code)));
    }

}
