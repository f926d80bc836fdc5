/*
 * Checks the main screen and the screens it leads to after AppFixture logs an account in, with
 * Robolectric building each screen from the intents the previous one started. A class-level seed
 * adds a department, two more accounts, a role, a channel and a bot to the StubServer; storage is
 * mounted before each test, and the security flag and event listener are reset after it. Views are
 * found through small helpers: field and findList look only at direct children, while tagged,
 * tagless and texts walk the whole view tree. awaitRow and AppFixture.waitFor poll until
 * background answers show up, and sent messages are checked through SessionManager's last message
 * for the peer.
 */
package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.AddUserActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.MainActivity;
import ak.im.ui.activity.ModifyAsimIdActivity;
import ak.im.ui.activity.ProfileActivity;
import ak.im.ui.activity.SearchActivity;
import ak.im.ui.activity.UserInfoActivity;
import events.FriendSyncFinishEvent;
import events.SessionSyncFinishEvent;
import org.pjsip.pjsua2.app.CallActivity;

/** The main screen, its tabs and the screens they open, after a login behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class MainScreenJobsTest {
    /** What the app posted during the login sync. */
    public static class Heard {
        /**
         * CopyOnWriteArrayList because EventBus runs these handlers on the posting thread, which
         * need not be the test thread that polls the size.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();

        /**
         * The default thread mode: each handler runs on whichever thread posted the event.
         */
        @Subscribe
        public void on(SessionSyncFinishEvent e) {
            events.add(e);
        }

        @Subscribe
        public void on(FriendSyncFinishEvent e) {
            events.add(e);
        }
    }

    /**
     * Only the first test registers it; tearDown unregisters it only when it is registered.
     */
    private final Heard heard = new Heard();

    @BeforeClass
    public static void accounts() throws Exception {
        // Department 1307 is the one the contacts test opens and holds the first added account;
        // the second account gets role r13, which the ID test relies on to turn the invite entry
        // off. The channel and the bot back the licence test's chats.
        if (!AppFixture.unseeded(MainScreenJobsTest.class)) return;
        AppFixture.server().addDepartment("1307", "0", "Sales13");
        AppFixture.server().addAccount("amy13", "pw3", "13900000131");
        AppFixture.server().setUserPlace("amy13", 1307, "");
        AppFixture.server().addAccount("dan13", "pw4", "13900000132");
        AppFixture.server().addRole("r13", "Guest", "", "allow_group_send");
        AppFixture.server().setUserPlace("dan13", 0, "r13");
        AppFixture.server().addChannel("weekly13", "Weekly", "News of the week", true);
        AppFixture.server().addBot("helper13", "Helper", "Answers questions", "", true);
    }

    /** The host's storage is mounted (the app keeps its pictures there). */
    @org.junit.Before
    public void storage() {
        // The mounted state is set first, so the external storage directory read next and
        // initRootPath both see usable storage.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        constant.ActionConstants.sdcardPath = android.os.Environment.getExternalStorageDirectory().getPath();
        ak.application.AKApplication.initRootPath();
    }

    @After
    public void tearDown() {
        // Puts back the static flag that secure() sets, so the next test starts with it off
        // whatever this one did.
        org.robolectric.util.ReflectionHelpers.setStaticField(ak.im.sdk.manager.AKeyManager.class, "security", false);
        if (EventBus.getDefault().isRegistered(heard)) EventBus.getDefault().unregister(heard);
        AppFixture.endProcess();
    }

    @Test
    public void loginSyncPostsItsEventsAndTheMeTabShowsTheFetchedProfile() throws Exception {
        // Registered before the login so the sync events posted during it are caught.
        EventBus.getDefault().register(heard);
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        assertTrue(XMPPConnectionManager.getInstance().getConnection().isSecureConnection()); // STARTTLS before the SASL login
        // Waits for at least two recorded events; they may be any mix of the two subscribed types.
        AppFixture.waitFor("sync events", () -> heard.events.size() >= 2);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String id = UserManager.getInstance().getUserMe().getAkeyId();
        assertTrue(id, id.length() > 0);
        // The me tab fills from the fetched profile later, so the ID text is polled until it
        // equals getAkeyId.
        AppFixture.waitFor("me tab", () -> id.equals(text(main, R.id.tv_asimid)));
        assertEquals(AppFixture.USER, text(main, R.id.tv_my_nick));
        main.deleteDesktopSessions("no-desktop"); // its result is a toast
        // With no such desktop session the toast shows the delete_failed string.
        AppFixture.waitFor("delete result", () -> main.getString(R.string.delete_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void contactsTabBrowsesDepartmentsThroughTheAddressBook() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Switching tabs gives the contact fragment its view, whose first direct ListView child
        // findList returns.
        main.findViewById(R.id.tab_contacts_layout).performClick();
        ListView list = findList(main.getContactFragment().getView());
        // Department rows start with ▸ and a space; clicking one expands it and its members
        // follow, indented by two spaces, right below it: a department at position 3 puts its
        // member at 4.
        int dep = awaitRow(list, "▸ Sales13");
        list.performItemClick(null, dep, 0);
        int amy = awaitRow(list, "  amy13");
        assertEquals(dep + 1, amy);
        list.performItemClick(null, amy, 0);
        // Tapping a member opens a chat with that account's JID in aim_user.
        Intent chat = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getStringExtra("aim_user").startsWith("amy13@"));
    }

    @Test
    public void globalSearchFindsAUserAndOpensHisPage() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.iv_search).performClick();
        // The search icon starts SearchActivity, which is then built from that very intent.
        Intent started = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started).setup().get();
        ListView list = searchFor(search, "amy13");
        list.performItemClick(null, awaitRow(list, "amy13"), 0);
        Intent info = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), info.getComponent().getClassName());
        UserInfoActivity page = Robolectric.buildActivity(UserInfoActivity.class, info).setup().get();
        // The user's ID is looked up from the JID the intent carries and must appear on the page
        // after the text ID and a colon.
        String amyId = UserManager.getInstance().getUserInfoByJid(info.getStringExtra("aim_user")).getAkeyId();
        AppFixture.waitFor("user page", () -> text(page, R.id.screen_body).contains("ID: " + amyId));
    }

    @Test
    public void addUserFindsByPhoneAndAddsToTheRoster() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        AddUserActivity add = Robolectric.buildActivity(AddUserActivity.class).setup().get();
        // Searching by the second account's phone gives a row starting with its name and an
        // opening bracket; tapping it adds the account, confirmed by the ui_friend_added toast.
        ListView list = searchFor(add, "13900000132");
        list.performItemClick(null, awaitRow(list, "dan13 ("), 0);
        AppFixture.waitFor("added", () -> add.getString(R.string.ui_friend_added, "dan13").equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newIdIsSetOnTheServerAndTheMainScreenSharesIt() throws Exception {
        AppFixture.logIn("dan13", "pw4");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the fetched profile's role allows no invitations
        AppFixture.waitFor("role", () -> !main.findViewById(R.id.tv_share_akchat).isEnabled());
        UserManager.getInstance().getUserMe().setAkeyId(""); // as for an account whose ID is not set yet
        main.findViewById(R.id.tv_asimid).performClick();
        // The ID tap asks for a result with request code 52, and the same intent is passed back to
        // receiveResult below.
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals(52, asked.requestCode);
        Intent open = asked.intent;
        // On the modify screen the first EditText takes the new ID, the CheckBox is ticked and the
        // first Button sends it; field matches exact classes only.
        ModifyAsimIdActivity modify = Robolectric.buildActivity(ModifyAsimIdActivity.class, open).setup().get();
        ((EditText) field(modify, EditText.class)).setText("dan13.id");
        ((TextView) field(modify, android.widget.CheckBox.class)).performClick();
        ((Button) field(modify, Button.class)).performClick();
        // The screen finishes once the ID is set, with RESULT_OK and the ID under modify_asim_id.
        AppFixture.waitFor("answer", modify::isFinishing);
        Intent answer = Shadows.shadowOf(modify).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(modify).getResultCode());
        assertEquals("dan13.id", answer.getStringExtra("modify_asim_id"));
        // The me tab shows the new ID before the result is delivered; the result then makes
        // MainActivity start a share chooser whose text ends with the ID.
        AppFixture.waitFor("me tab", () -> "dan13.id".equals(text(main, R.id.tv_asimid)));
        Shadows.shadowOf(main).receiveResult(open, Activity.RESULT_OK, answer);
        Intent share = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertTrue(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).endsWith("dan13.id"));
    }

    @Test
    public void newAvatarIsUploadedAndSetThroughTheMainScreen() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The version code before the upload; the wait below passes once the new avatar raises it.
        long version = UserManager.getInstance().getUserMe().getVersionCode();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ((Button) field(profile, Button.class)).performClick();
        // The profile screen's first Button asks for a picture with ACTION_GET_CONTENT; the reply
        // carries a file URI to a small temporary .jpg file.
        Intent pick = Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File image = File.createTempFile("avatar", ".jpg");
        Files.write(image.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9});
        Shadows.shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        AppFixture.waitFor("avatar set", () -> UserManager.getInstance().getUserMe().getVersionCode() > version);
        // The thumbnail reference must not be empty after the upload.
        assertTrue(UserManager.getInstance().getUserMe().getHeadImgThumb().length() > 0);
    }

    @Test
    public void chatInputSendsTextAndTheShareTargetSendsSharedText() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        // getJidByName gives the full JID for that name, which both the chat intent and lastText
        // use.
        String bob = UserManager.getJidByName("bob");
        secure();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("message.prop.chattype", "single").putExtra("aim_user", bob);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        ((EditText) chat.findViewById(R.id.chat_content)).setText("hello bob");
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
        // Sending is checked through SessionManager's last message for the peer, polled until its
        // content matches.
        AppFixture.waitFor("sent", () -> lastText(bob).equals("hello bob"));

        // the long-press menu of a sent text offers forwarding, sending again and selecting
        androidx.recyclerview.widget.RecyclerView rv = chat.findViewById(R.id.chat_message_list);
        // The row is polled because the list fills after the send; tagged then returns the
        // long-clickable view that carries that ChatMessage as its tag.
        AppFixture.waitFor("row", () -> tagged(chat.findViewById(R.id.chat_message_list), "hello bob") != null);
        android.view.View row = tagged(chat.findViewById(R.id.chat_message_list), "hello bob");
        row.performLongClick();
        AppFixture.waitFor("menu", () -> Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        // The long press opens a popup window; texts joins all its labels so each menu entry can
        // be looked for by contains.
        String menu = texts(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        for (int item : new int[]{R.string.ui_menu_forward, R.string.ui_menu_send_again, R.string.ui_menu_select}) {
            assertTrue(menu, menu.contains(chat.getString(item)));
        }

        // "Photo" asks the host's camera; its picture is sent as an image
        chat.findViewById(R.id.chat_add_more_btn).performClick();
        // tagless finds the visible Photo label in the panel the more button opened.
        tagless(chat.getWindow().getDecorView(), chat.getString(R.string.ui_tool_photo)).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult camera = Shadows.shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera request is answered with a 4×4 bitmap in the data extra, the way a camera app
        // hands back a thumbnail.
        Shadows.shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)));
        // The peer's last message turns into type image once the photo is sent.
        AppFixture.waitFor("photo sent", () -> "image".equals(ak.im.sdk.manager.SessionManager.getInstance().getLastMessage(bob).getType()));

        // another app's text share, handed to the main screen as the launcher hands it on
        Intent outside = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared text");
        // The outside intent travels inside enter_main_activity_purpose_key; MainActivity answers
        // by starting a picker with purpose share_from_outside.
        Intent toMain = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction(Intent.ACTION_SEND)
                .putExtra("enter_main_activity_purpose_key", outside);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        Intent share = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("share_from_outside", share.getStringExtra("purpose"));
        ak.im.ui.activity.RecentChatListActivity target = Robolectric.buildActivity(ak.im.ui.activity.RecentChatListActivity.class, share).setup().get();
        ListView list = (ListView) field(target, ListView.class);
        // Picking the peer's row sends the shared text to them and opens their chat, whose
        // aim_user is the peer's JID.
        list.performItemClick(null, awaitRow(list, "bob"), 0);
        AppFixture.waitFor("shared", () -> lastText(bob).equals("shared text"));
        Intent opened = Shadows.shadowOf(target).getNextStartedActivity();
        assertEquals(bob, opened.getStringExtra("aim_user"));
    }

    /** The long-pressable view showing a message with that content (the chat rows carry their message as tag). */
    private static android.view.View tagged(android.view.View v, String content) {
        // Children are searched first, so the deepest matching view wins over a parent that
        // carries the same tag.
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = tagged(((android.view.ViewGroup) v).getChildAt(i), content);
                if (found != null) return found;
            }
        }
        // A view matches only when its tag is a ChatMessage with equal content and it takes long
        // presses; otherwise null lets the search go on.
        boolean shows = v.getTag() instanceof ak.im.module.ChatMessage && content.equals(((ak.im.module.ChatMessage) v.getTag()).getContent());
        return shows && v.isLongClickable() ? v : null;
    }

    /** The shown text view with that text. */
    private static android.view.View tagless(android.view.View v, String text) {
        // The view itself is tested before its children; contentEquals compares the shown
        // CharSequence with the text without building a String.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                android.view.View found = tagless(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String texts(android.view.View v) {
        // Each TextView adds its text and a newline, and views that are neither TextView nor
        // ViewGroup add nothing: labels A and B give A, newline, B, newline.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) all.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return all.toString();
    }

    private static String lastText(String with) {
        ak.im.module.ChatMessage last = ak.im.sdk.manager.SessionManager.getInstance().getLastMessage(with);
        // An empty string when there is no message yet keeps the polled equals checks from
        // throwing; String.valueOf turns a null content into the text null.
        return last == null ? "" : String.valueOf(last.getContent());
    }

    @Test
    public void sessionListShowsTheChatAndItsMenuSticksIt() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        String bob = UserManager.getJidByName("bob");
        ChatActivity chat = openChat("single", bob);
        ((EditText) chat.findViewById(R.id.chat_content)).setText("see you");
        chat.findViewById(R.id.chat_normal_sendbtn).performClick();
        AppFixture.waitFor("saved", () -> lastText(bob).equals("see you"));
        secure();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The session row is polled until the list shows the peer's name.
        AppFixture.waitFor("row", () -> sessionRow(main, "bob") != null);
        sessionRow(main, "bob").performLongClick();
        // The long press opens a dialog whose stick button reads session_stick; after a click the
        // contact's stick value is above 0 and the next long press shows cancel_stick.
        Button stick = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_stick);
        assertEquals(main.getString(R.string.session_stick), stick.getText().toString());
        stick.performClick();
        assertTrue(UserManager.getInstance().getUserIncontacters(bob).getStick() > 0);
        sessionRow(main, "bob").performLongClick();
        stick = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.btn_stick);
        assertEquals(main.getString(R.string.cancel_stick), stick.getText().toString());
    }

    /** The session list's row whose name is that text. */
    static android.view.View sessionRow(MainActivity main, String name) {
        android.view.View list = main.getSessionFragment().getView();
        java.util.ArrayList<android.view.View> names = new java.util.ArrayList<>();
        // findViewsWithText matches case-insensitively on contained text, so the results are
        // narrowed to contact_name_txt views whose text is exactly the name.
        list.findViewsWithText(names, name, android.view.View.FIND_VIEWS_WITH_TEXT);
        for (android.view.View v : names) {
            if (v.getId() == R.id.contact_name_txt && name.contentEquals(((TextView) v).getText())) {
                while (!v.isLongClickable()) v = (android.view.View) v.getParent();
                // The loop above climbs from the name view to its first long-clickable ancestor,
                // the row that takes the long press.
                return v;
            }
        }
        return null;
    }

    @Test
    public void chatTitleBarShowsThePeerOrTheCloudAndOpensThePeersPage() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        secure();
        ChatActivity chat = openChat("single", UserManager.getJidByName("bob"));
        // For a peer the title shows the name, and the status line, which fills later and is
        // polled, ends with offline, a dash and chat_set_6.
        assertEquals("bob", text(chat, R.id.chat_right_text));
        String offline = chat.getString(R.string.offline) + "-" + chat.getString(R.string.chat_set_6);
        AppFixture.waitFor("status line", () -> text(chat, R.id.chat_member_state).endsWith(offline));
        chat.findViewById(R.id.chat_avatar).performClick();
        assertEquals(UserInfoActivity.class.getName(), Shadows.shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // A chat with one's own JID is titled ak_cloud instead of a name.
        ChatActivity cloud = openChat("single", UserManager.getInstance().getUserMe().getJID());
        assertEquals(cloud.getString(R.string.ak_cloud), text(cloud, R.id.chat_right_text));
    }

    @Test
    public void folderPreviewListsTheFolderItIsHanded() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        ChatActivity chat = openChat("single", UserManager.getJidByName("bob"));
        File folder = Files.createTempDirectory("shared").toFile();
        // Twelve zero bytes make the listing read notes.txt, two spaces and (12 B).
        Files.write(new File(folder, "notes.txt").toPath(), new byte[12]);
        // Called directly with null as second argument and true as last; the preview screen is
        // built from the intent this call starts.
        ak.im.utils.AkeyChatUtils.startFolderPreviewActivity(chat.getIBaseActivity(), null, folder.getAbsolutePath(), true);
        Intent started = Shadows.shadowOf(chat).getNextStartedActivity();
        Activity preview = Robolectric.buildActivity(ak.im.ui.activity.FolderPreviewActivity.class, started).setup().get();
        assertEquals("notes.txt  (12 B)", text(preview, R.id.screen_body));
    }

    @Test
    public void plusMenuAndMeTabEntriesOpenTheirScreens() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.more_btn).performClick();
        // The plus button shows a popup window; add_friend inside it starts AddUserActivity.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.add_friend).performClick();
        assertEquals(AddUserActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.iv_modify).performClick();
        assertEquals(ProfileActivity.class.getName(), Shadows.shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.tv_share_akchat).performClick();
        Intent invite = Shadows.shadowOf(main).getNextStartedActivity();
        Activity code = Robolectric.buildActivity(ak.im.ui.activity.InviteCodeActivity.class, invite).setup().get();
        // The invite screen's body is ui_body_invite_code filled with the enterprise ID and the
        // user's ID, in that order.
        assertEquals(code.getString(R.string.ui_body_invite_code, AppFixture.server().getEnterpriseId(),
                UserManager.getInstance().getUserMe().getAkeyId()), text(code, R.id.screen_body));
    }

    @Test
    public void licensedChannelAndBotChatsShowTheirPagesAndCloseWhenTheLicenceDropsThem() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        // The licence feature set is reached by reflection and channel and bot are added, so
        // openChat's check that the chat did not finish holds for both.
        java.util.Set<String> licensed = org.robolectric.util.ReflectionHelpers.getField(
                ak.im.sdk.manager.AccountManager.getInstance(), "licenseFeatures");
        licensed.add("channel");
        licensed.add("bot");
        ChatActivity channel = openChat("channel", "weekly13");
        channel.findViewById(R.id.chat_attention_image).performClick();
        Intent page = Shadows.shadowOf(channel).getNextStartedActivity();
        Activity info = Robolectric.buildActivity(ak.im.ui.activity.ChannelInfoActivity.class, page).setup().get();
        // The channel page's body starts with the seeded name, a newline and the description.
        assertTrue(text(info, R.id.screen_body), text(info, R.id.screen_body).startsWith("Weekly\nNews of the week"));
        ChatActivity bot = openChat("bot", "helper13");
        bot.findViewById(R.id.chat_attention_image).performClick();
        info = Robolectric.buildActivity(ak.im.ui.activity.BotInfoActivity.class, Shadows.shadowOf(bot).getNextStartedActivity()).setup().get();
        assertTrue(text(info, R.id.screen_body), text(info, R.id.screen_body).startsWith("Helper\nAnswers questions"));
        // the server's licence grants neither: reloading it closes both chats
        ak.im.sdk.manager.AccountManager.getInstance().loadLicenseInfoFromServer();
        AppFixture.waitFor("closed", () -> channel.isFinishing() && bot.isFinishing());
    }

    /** Security mode as after it was switched on through the key (another job's): chats and sessions show. */
    private static void secure() {
        // Sets the private static flag by reflection; tearDown puts it back to false after every
        // test.
        org.robolectric.util.ReflectionHelpers.setStaticField(ak.im.sdk.manager.AKeyManager.class, "security", true);
    }

    private static ChatActivity openChat(String type, String name) {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
                .putExtra("message.prop.chattype", type).putExtra("aim_user", name);
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // A chat that finished during setup fails here, so each caller gets a live chat screen.
        assertTrue(!chat.isFinishing());
        return chat;
    }

    @Test
    public void callScreenSaysWhoAndThatTheCallCannotConnect() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        Intent call = new Intent(RuntimeEnvironment.getApplication(), CallActivity.class).putExtra("aim_user", "bob");
        CallActivity screen = Robolectric.buildActivity(CallActivity.class, call).setup().get();
        String body = text(screen, R.id.screen_body);
        // The body must start with ui_body_call for the name and end with
        // ui_body_call_unavailable.
        assertTrue(body, body.startsWith(screen.getString(R.string.ui_body_call, "bob")));
        assertTrue(body, body.endsWith(screen.getString(R.string.ui_body_call_unavailable)));
    }

    private static ListView searchFor(Activity screen, String keyword) {
        ((EditText) field(screen, EditText.class)).setText(keyword);
        // Types the keyword into the screen's first EditText, taps its first Button and returns
        // its first ListView for awaitRow.
        field(screen, Button.class).performClick();
        return (ListView) field(screen, ListView.class);
    }

    /** The first view of that type on the screen's page. */
    private static android.view.View field(Activity screen, Class<?> type) {
        android.view.ViewGroup content = screen.findViewById(R.id.screen_content);
        for (int i = 0; i < content.getChildCount(); i++) {
            // Exact class comparison, so a subclass of the asked type is skipped; only direct
            // children of screen_content are looked at.
            if (content.getChildAt(i).getClass() == type) return content.getChildAt(i);
        }
        // No match fails the test with the type's simple name.
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static ListView findList(android.view.View root) {
        android.view.ViewGroup group = (android.view.ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            // instanceof here, so unlike field a ListView subclass also matches; only the root's
            // direct children are scanned.
            if (group.getChildAt(i) instanceof ListView) return (ListView) group.getChildAt(i);
        }
        throw new AssertionError("no list");
    }

    /** The position of the first row starting with that text, once shown. */
    private static int awaitRow(ListView list, String start) throws InterruptedException {
        int[] at = {-1};
        AppFixture.waitFor("row " + start, () -> {
            // Rows are compared through String.valueOf of the adapter's item, so it is each item's
            // toString that must start with the text.
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (String.valueOf(list.getAdapter().getItem(i)).startsWith(start)) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        // waitFor fails the test when no row appears, so -1 never reaches a caller.
        return at[0];
    }

    private static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }
}
