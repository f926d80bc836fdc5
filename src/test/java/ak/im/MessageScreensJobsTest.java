/*
 * Robolectric tests that start the chat screens directly with the intents their callers build,
 * after logging in the AppFixture user, and check what each screen shows and what it changes in
 * MessageManager, UserManager or UnstableChatManager. Before each test, setup mounts external
 * storage, points ActionConstants.sdcardPath at it, sets the root path, logs in and resolves bob's
 * JID into a field shared by all tests. Helpers save a message as received from bob, write a small
 * PNG into the cache directory, gather the text of every TextView under a view, find a TextView by
 * its exact label and read a screen's screen_body text. Messages are handed to screens through
 * their unique ids or as serialized extras, and results are awaited with AppFixture.waitFor where
 * the screens work off the main thread.
 */
package ak.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import ak.application.AKApplication;
import ak.im.module.BroadcastTxtMessage;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.TokenManager;
import callback.UploadCallback;
import codec.Base64Codec;
import org.json.JSONObject;
import upload.UploadOptions;
import upload.Uploader;
import ak.im.module.ChatMessage;
import ak.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.BroadcastMessageActivity;
import ak.im.ui.activity.BurnMsgViewActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.ChatImagePreviewActivity;
import ak.im.ui.activity.ImagePreviewActivity;
import ak.im.ui.activity.MiYunClassifyActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.SingleChatSettingActivity;
import ak.im.ui.activity.VideoPreviewActivity;
import constant.ActionConstants;
import events.UnstableChatRefreshEvent;
import org.greenrobot.eventbus.EventBus;

/** The screens the chat jobs open, started by their callers' intents after alice logged in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class MessageScreensJobsTest {
    /**
     * bob's JID, set again before each test; it serves both as the chat peer and as the sender of
     * received messages.
     */
    private String bob;

    @BeforeClass
    public static void server() throws Exception {
        // Only makes sure the server is started before any test runs; no accounts are added here.
        AppFixture.server();
    }

    @Before
    public void logIn() throws Exception {
        AppFixture.endProcess();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
        // Read after the storage state is set to mounted, so sdcardPath holds the shadowed
        // external storage directory.
        ActionConstants.sdcardPath = Environment.getExternalStorageDirectory().getPath();
        AKApplication.initRootPath();
        // Logs in with the AppFixture default user and password; bob's JID is resolved only after
        // this.
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        bob = UserManager.getJidByName("bob");
    }

    @After
    public void tearDown() {
        // Ends the process state so that the next test's logIn starts fresh.
        AppFixture.endProcess();
    }

    /** A message from bob as the app stores a received one. */
    private ChatMessage received(ChatMessage m) {
        m.setDir("recv_message");
        m.setFrom(bob);
        m.setReadStatus("unread");
        m.setStatus("success");
        // Every field is set before the save, so the stored row already reads as a successful,
        // unread message received from bob; the same object is returned so that calls can be
        // nested.
        MessageManager.getInstance().saveIMMessage(m);
        return m;
    }

    private static String picture(String name) throws Exception {
        // Writes an 8x8 ARGB PNG at quality 100 under the given name and returns its path; the
        // file name's extension is not checked, so the video test uses it for an .mp4 path as
        // well.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    private static String texts(Activity screen) {
        // Collects the text of every TextView under the screen's screen_content view.
        return texts(screen.findViewById(R.id.screen_content));
    }

    /**
     * Walks depth-first and ends each TextView's text with "|", so TextViews holding "a" and "b"
     * give "a|b|"; any other view that is not a ViewGroup adds nothing, so the contains checks
     * match within a single view's text.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * Depth-first search that returns the first TextView whose whole text equals the label, or
     * null when none does; it is package-private and static so other tests can use it too.
     */
    static View labelled(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = labelled(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static String body(Activity screen) {
        // Casts screen_body to TextView and returns its text as a String, for exact comparisons.
        return ((TextView) screen.findViewById(R.id.screen_body)).getText().toString();
    }

    /** The chat's tap on a received burn text: shown, then burnt when the page closes, and its bubble leaves the chat. */
    @Test
    public void receivedBurnTextIsShownThenBurnt() throws Exception {
        ChatMessage m = received(MessageManager.generateOneTextMessage("for your eyes", "single", bob,
                "burn_after_read", null, null));
        ReflectionHelpers.setStaticField(AKeyManager.class, "security", true); // a single chat shows its messages in secure mode
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("message.prop.chattype", "single").putExtra("aim_user", bob)).setup().get();
        // The burn bubble is found by the localized label the chat shows in place of the burn
        // text.
        String label = chat.getString(R.string.ui_chat_burn_message);
        AppFixture.waitFor("burn bubble", () -> labelled(chat.findViewById(R.id.chat_message_list), label) != null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the bubble takes one tap at a time
        labelled(chat.findViewById(R.id.chat_message_list), label).performClick();
        // Picks up the intent the tap started and builds BurnMsgViewActivity from it, as the
        // chat's caller would.
        Intent burn = Shadows.shadowOf(chat).getNextStartedActivity();
        ActivityController<BurnMsgViewActivity> screen = Robolectric.buildActivity(BurnMsgViewActivity.class, burn).setup();
        assertEquals("for your eyes", body(screen.get()));

        // Closing the page runs its pause, stop and destroy callbacks; the row is then expected to
        // reach status "hide" and its bubble to leave the list.
        screen.pause().stop().destroy();
        AppFixture.waitFor("burnt row", () -> "hide".equals(MessageManager.getInstance().getOneMessageByUniqueId(m.getUniqueId()).getStatus()));
        AppFixture.waitFor("bubble gone", () -> labelled(chat.findViewById(R.id.chat_message_list), label) == null);
        // Looks for the first broadcast with the receipts action; it must carry the same message,
        // by unique id, under the receipts extra key.
        Intent receipt = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> ActionConstants.MESSAGE_RECEIPTS_ACTION.equals(i.getAction())).findFirst().orElse(null);
        assertNotNull(receipt);
        assertEquals(m.getUniqueId(), ((ChatMessage) receipt.getSerializableExtra("immessage.receipts.key.message")).getUniqueId());
    }

    /** The chat's tap on an image that may burn opens it alone: its picture shows, and without a burn tag it stays. */
    @Test
    public void imagePreviewShowsThePicture() throws Exception {
        // The burn mode "burn_after_read" is passed in a different argument slot than in the
        // gallery tests, so the row has no burn tag that would hide it.
        ChatMessage m = MessageManager.generateOneImageMessage(picture("a.png"), bob, "single", null,
                "burn_after_read", 0, null, null, null, false);
        MessageManager.getInstance().saveIMMessage(m);
        // The message is both saved and put in the temporary store before the screen looks it up
        // by unique id.
        MessageManager.addOneMsgIntoTmp(m);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ImagePreviewActivity.class)
                .putExtra("message.im.key", m.getUniqueId());
        ActivityController<ImagePreviewActivity> screen = Robolectric.buildActivity(ImagePreviewActivity.class, open).setup();
        ViewGroup column = screen.get().findViewById(R.id.screen_content);
        // The picture is expected as the second child of screen_content.
        ImageView image = (ImageView) column.getChildAt(1);
        AppFixture.waitFor("picture", () -> image.getDrawable() != null);

        screen.pause().stop().destroy();
        // A fixed 300 ms pause before the check, since a status that must not change offers
        // nothing to poll for.
        Thread.sleep(300);
        assertFalse("hide".equals(MessageManager.getInstance().getOneMessageByUniqueId(m.getUniqueId()).getStatus()));
    }

    /** The chat's gallery of never-burn images opens at the tapped one. */
    @Test
    public void chatImagesOpenAtTheTappedOne() throws Exception {
        // The first image is saved as it was generated, while the second is stored through
        // received as a message from bob.
        ChatMessage first = MessageManager.generateOneImageMessage(picture("b.png"), bob, "single", null,
                "never_burn", 0, null, null, null, false);
        ChatMessage second = received(MessageManager.generateOneImageMessage(picture("c.png"), bob, "single", null,
                "never_burn", 0, null, null, null, false));
        MessageManager.getInstance().saveIMMessage(first);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatImagePreviewActivity.class)
                .putStringArrayListExtra("message.im.key", new ArrayList<>(Arrays.asList(first.getUniqueId(), second.getUniqueId())))
                .putExtra("message.im.key.count", second).putExtra("unstable_chat", false);
        ChatImagePreviewActivity screen = Robolectric.buildActivity(ChatImagePreviewActivity.class, open).setup().get();
        ViewPager pager = screen.findViewById(R.id.preview_image_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 / 2", body(screen));
    }

    /**
     * A received gallery image whose file is not on the device yet: the page fetches it, and its
     * file key (a security-mode send, encryptVer 2) decrypts it.
     */
    @Test
    public void chatImageNotYetHereIsFetchedAndDecrypted() throws Exception {
        String path = picture("d.png");
        // A random 32-byte file key; the image's plain bytes are kept to compare against the
        // fetched file.
        byte[] plain = Files.readAllBytes(Paths.get(path)), fileKey = new byte[32];
        new SecureRandom().nextBytes(fileKey);
        File sealed = new File(RuntimeEnvironment.getApplication().getCacheDir(), "d.enc");
        Files.write(sealed.toPath(), AKeyManager.getInstance().encryptFile(fileKey, plain));
        String key = "test/" + System.nanoTime() + "_d.png"; // as bob's app uploads it
        // The upload token is requested with the sealed file's length and -1; the callbacks are
        // empty, so nothing here waits on their results.
        Uploader.putFile(RuntimeEnvironment.getApplication(), TokenManager.getSingleton().getUploadToken(null, null, sealed.length(), -1),
                key, Uri.fromFile(sealed), new UploadOptions(), new UploadCallback() {
                    public void onProcess(long total, long current) { }
                    public void onSuccess(JSONObject body) { }
                    public void onFailure(Exception e) { }
                });
        // The message is not saved; it goes to the screen only as a serialized extra, with a
        // source path that does not exist yet, the uploaded key and the file key in Base64.
        ChatMessage m = MessageManager.generateOneImageMessage(path, bob, "single", null, "never_burn", 0, null, null, null, false);
        m.setDir("recv_message");
        m.setFrom(bob);
        File local = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fetched_d.png");
        m.getAttachment().setSrcUri(local.getPath());
        m.getAttachment().setKey(key);
        m.getAttachment().setFileKeyBase64(Base64Codec.encodeBytes(fileKey));
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatImagePreviewActivity.class)
                .putStringArrayListExtra("message.im.key", new ArrayList<>(Arrays.asList(m.getUniqueId())))
                .putExtra("message.im.key.count", m).putExtra("unstable_chat", false);
        ViewPager pager = Robolectric.buildActivity(ChatImagePreviewActivity.class, open).setup().get().findViewById(R.id.preview_image_pager);
        AppFixture.waitFor("picture", () -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        // The file written at the local source path must equal the plain PNG bytes, which shows it
        // was both fetched and decrypted.
        assertArrayEquals(plain, Files.readAllBytes(local.toPath()));
    }

    /** The chat's tap on a video plays its file. */
    @Test
    public void videoPreviewPlaysTheFile() throws Exception {
        // The .mp4 path holds PNG bytes; only the path handed to the VideoView is checked.
        String path = picture("v.mp4");
        ChatMessage m = MessageManager.generateOneVideoMessage(MessageManager.generateDefaultVideoMessageBuilder(path, picture("v.jpg"))
                .setWith(bob).setChatType("single"));
        m.getAttachment().setSrcUri(path);
        MessageManager.getInstance().saveIMMessage(m);
        Intent open = new Intent(RuntimeEnvironment.getApplication(), VideoPreviewActivity.class)
                .putExtra("message.im.key", m.getUniqueId());
        VideoView video = Robolectric.buildActivity(VideoPreviewActivity.class, open).setup().get().findViewById(R.id.preview_video);
        // Waits until the shadowed VideoView reports exactly the message's source path.
        AppFixture.waitFor("video", () -> path.equals(Shadows.shadowOf(video).getVideoPath()));
    }

    /** The "me" tab's broadcast entry lists what MessageManager stores; a long press deletes one. */
    @Test
    public void broadcastMessagesAreListedAndDeleted() throws Exception {
        // Arguments are the message type, the time, the burn mode, the content as JSON and the
        // receivers as a JSON array, which is why the list is expected to show bob.
        MessageManager.getInstance().saveBroadcastMessage(new BroadcastTxtMessage("text", System.currentTimeMillis(),
                "never_burn", "{\"content\":\"meeting at 10\"}", "[\"bob\"]"));
        BroadcastMessageActivity screen = Robolectric.buildActivity(BroadcastMessageActivity.class).setup().get();
        AppFixture.waitFor("broadcast row", () -> texts(screen).contains("meeting at 10"));
        assertTrue(texts(screen).contains("bob"));

        ViewGroup column = screen.findViewById(R.id.screen_content);
        // The broadcast row is the second child of screen_content; after the long press only the
        // first child is left, and the stored broadcast list must be empty.
        column.getChildAt(1).performLongClick();
        AppFixture.waitFor("deleted", () -> column.getChildCount() == 1);
        assertTrue(MessageManager.getInstance().getBroadcastMessageList().isEmpty());
    }

    /** The own cloud chat's folders come from the server. */
    @Test
    public void cloudFoldersAreListed() throws Exception {
        // createClassifyFromServer must return a value above 1 before the folder screen is opened.
        assertTrue(MessageManager.getInstance().createClassifyFromServer("Contracts") > 1);
        MiYunClassifyActivity screen = Robolectric.buildActivity(MiYunClassifyActivity.class).setup().get();
        AppFixture.waitFor("folders", () -> texts(screen).contains("Contracts"));
    }

    /** An accepted secure call opens its chat with the peer; the page closes once the chat ends. */
    @Test
    public void acceptedSecureCallOpensItsChat() throws Exception {
        UnstableChatManager chats = UnstableChatManager.getIntance();
        // The active chat id matches the id in the call state below.
        chats.setmActiveUnstableChatID("chat-7");
        // Ringing is started and stopped for bob before the call state arrives.
        chats.startRing(bob);
        chats.stopRing();
        ChatMessage said = MessageManager.generateOneTextMessage("psst", "single", bob, "never_burn", null, null);
        said.setFrom(bob);
        // A message from bob is saved in the secure chat so the chat screen has a line to show.
        chats.saveUnstableMessage(said);
        Intent state = new Intent(ActionConstants.ACTION_UNSTABLE_CALL_STATE)
                .putExtra(UnStableChatStatusReceiver.callStateKey, new UnStableCallInfo(bob, "callstate_recvaccept", "chat-7"));
        // The receiver is called directly with a "callstate_recvaccept" state for the active chat.
        new UnStableChatStatusReceiver().onReceive(RuntimeEnvironment.getApplication(), state);
        Intent chat = null, started;
        // Drains every activity the app started and keeps the last one aimed at
        // NewUnStableChatActivity, so other screens started along the way do not break the check.
        while ((started = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (NewUnStableChatActivity.class.getName().equals(started.getComponent().getClassName())) chat = started;
        }
        assertNotNull(chat);

        NewUnStableChatActivity screen = Robolectric.buildActivity(NewUnStableChatActivity.class, chat).setup().get();
        String peer = UserManager.getInstance().getUserIncontacters(bob).getDisplayName();
        assertEquals(peer, body(screen));
        // Lines are expected as "display name: text", here the peer's name followed by ": psst".
        assertTrue(texts(screen).contains(peer + ": psst"));

        // Clearing the active chat id and posting a refresh event for bob must leave the page
        // finishing.
        chats.setmActiveUnstableChatID(null);
        EventBus.getDefault().post(new UnstableChatRefreshEvent(bob));
        assertTrue(screen.isFinishing());
    }

    /** The chat's settings show the peer and pin the chat as the session list does. */
    @Test
    public void singleChatSettingPinsTheChat() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SingleChatSettingActivity.class).putExtra("aim_user", bob);
        SingleChatSettingActivity screen = Robolectric.buildActivity(SingleChatSettingActivity.class, open).setup().get();
        assertTrue(body(screen).startsWith(UserManager.getInstance().getUserIncontacters(bob).getDisplayName()));
        CheckBox stick = screen.findViewById(R.id.chat_setting_stick);
        // The chat is not pinned at first, and one tap on the checkbox must give bob's contact a
        // positive stick value.
        assertFalse(stick.isChecked());
        stick.performClick();
        assertTrue(UserManager.getInstance().getUserIncontacters(bob).getStick() > 0);

        // A second screen built from the same intent must show the checkbox checked, read back
        // from the stored state.
        SingleChatSettingActivity again = Robolectric.buildActivity(SingleChatSettingActivity.class, open).setup().get();
        assertTrue(((CheckBox) again.findViewById(R.id.chat_setting_stick)).isChecked());
    }
}
