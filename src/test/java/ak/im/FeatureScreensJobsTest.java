/*
 * Robolectric tests that drive the app's feature screens end to end against the server that
 * AppFixture runs. Each test builds activities, taps their views and passes results between them
 * with receiveResult, then reads what reached the server's store through reflection. setUp ends
 * any running process, mounts external storage and starts a new app process, then registers Media
 * so that media queries return a list the test controls. The helpers drive the image picker, read
 * stored messages, walk the chat's RecyclerView and re-read server settings. The tests share
 * static state: the Media lists, the accounts dora() creates once, and the AKeyManager security
 * flag that several tests set.
 */
package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.modules.redpacket.RedPacketMessageBody;
import ak.im.uitls.GsonUtil;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.modules.dlp.DLPSettingActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.EmoticonManagerActivity;
import ak.im.ui.activity.FeedSessionListActivity;
import ak.im.ui.activity.GroupVoteListActivity;
import ak.im.ui.activity.ImageGridViewActivity;
import ak.im.ui.activity.NewChooseEnterpriseActivity;
import ak.im.ui.activity.VoteDetailActivity;
import ak.im.ui.activity.VoteInfoActivity;
import addressbook.ChatBasePresenter;
import app.redpacket.RedPacketConfig;
import app.redpacket.SendRedPacketActivity;
import codec.Base64Codec;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.CaptureActivity;
import com.asim.protobuf.Akeychat;
import constant.ActionConstants;
import kotlin.Unit;

/** The feature screens: picker, emoticons, feedback, red packets, votes, approvals, articles, DLP, QR. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class FeatureScreensJobsTest {
    /** The device's media store: the pictures and videos on it, newest first. */
    public static class Media extends ContentProvider {
        /**
         * Paths served as image rows. The list is static because Robolectric creates the provider
         * instance itself, so tests reach the rows only through these lists. setUp clears it;
         * picture() and scanFromPicture append to it.
         */
        static final List<String> images = new ArrayList<>();
        /**
         * Paths served as video rows, chosen when the query path contains "/video/". setUp clears
         * it and the picker test fills it.
         */
        static final List<String> videos = new ArrayList<>();

        /**
         * Returning true reports the provider as loaded, so the resolver keeps using it.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
            // Any URI whose path lacks "/video/" gets the image list, so image, file or other
            // media URIs all see the same pictures.
            boolean video = uri.getPath().contains("/video/");
            // The column names follow MediaStore's column names, so code that reads media columns
            // by name finds each one here.
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "_data", "bucket_display_name", "_display_name",
                    "date_added", "mime_type", "title", "duration", "datetaken"});
            // Every row goes out in the first page. A request with a positive offset, which is a
            // later page, gets an empty cursor, so paging stops after one page. A null Bundle, as
            // the legacy query passes, counts as offset 0.
            if (args != null && args.getInt(ContentResolver.QUERY_ARG_OFFSET) > 0) return c;
            List<String> rows = video ? videos : images;
            for (int i = 0; i < rows.size(); i++) {
                File f = new File(rows.get(i));
                // _id starts at 1, and date_added and datetaken count down from 1000, so the
                // earliest added file is the newest. For example, with red then blue added, red
                // gets 1000 and blue gets 999. Every row has duration 3000, and the MIME type
                // follows the list.
                c.addRow(new Object[]{i + 1, f.getPath(), "Camera", f.getName(), 1000 - i,
                        video ? "video/mp4" : "image/png", f.getName(), 3000, 1000 - i});
            }
            return c;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The legacy query ignores selection, selection args and sort order. It passes a null
            // Bundle, so it always returns every row of the matching list.
            return query(uri, projection, (Bundle) null, null);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not kept: insert returns null, and delete and update report zero rows, so
         * rows come only from the two static lists.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** dora and her group "lunch" at the stand-in, once. */
    private static void dora() throws Exception {
        // Looks up dora through the server store's find method by reflection. The account and
        // group are created only when the lookup returns null, so a second call in the same run
        // adds nothing twice.
        if (ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(AppFixture.server(), "store"), "find",
                ClassParameter.from(String.class, "dora")) == null) {
            AppFixture.server().addAccount("dora", "pw4", "13800000154");
            // The "lunch" group is owned by dora and includes AppFixture.USER. The vote test
            // creates its vote in this group.
            AppFixture.server().addGroup("lunch", "dora", AppFixture.USER);
        }
    }

    @Before
    public void setUp() throws Exception {
        // Ending a process first means state left by an earlier test, or by one that failed before
        // tearDown, does not carry into this test.
        AppFixture.endProcess();
        // the device's storage is mounted when the app's process starts
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // sdcardPath is read after the storage is mounted and before newProcess, so the new
        // process builds its paths under the mounted directory.
        ActionConstants.sdcardPath = Environment.getExternalStorageDirectory().getPath();
        AppFixture.newProcess();
        // initRootPath runs after newProcess so that it sets the root path of the process just
        // started.
        AKApplication.initRootPath();
        // The authority is "media", the authority of MediaStore content URIs, so the app's
        // MediaStore queries reach Media.
        Robolectric.setupContentProvider(Media.class, "media");
        // Both lists are static and outlive a test, so they are emptied here before the test adds
        // its own files.
        Media.images.clear();
        Media.videos.clear();
    }

    @After
    public void tearDown() {
        AppFixture.endProcess();
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A picture file on the device and in its media store. */
    private static String picture(String name, int color) throws Exception {
        // The file lives under the app's cache directory. Only its path matters, because Media
        // serves paths and the picker reads the file from that path.
        File dir = new File(app().getCacheDir(), "DCIM");
        dir.mkdirs();
        File f = new File(dir, name);
        // A 40 by 30 bitmap filled with one colour. The colour makes the two pictures of a test
        // differ in content as well as name.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registering the path makes the picture appear in media queries. The returned path is the
        // value tapCell compares against the grid's items.
        Media.images.add(f.getPath());
        return f.getPath();
    }

    /** The picker as the host starts it from the intent, with the media permissions the user grants. */
    private static ImageGridViewActivity openPicker(Intent pick) throws Exception {
        // setup() takes the picker through create, start and resume, and its permission request is
        // made during that.
        ImageGridViewActivity picker = Robolectric.buildActivity(ImageGridViewActivity.class, pick).setup().get();
        // Waits until the picker has asked for permissions. The two media permissions are then
        // granted on the application, and each requested permission is answered with what
        // checkSelfPermission now reports, so anything other than those two is answered as denied.
        AppFixture.waitFor("permission request", () -> shadowOf(picker).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(picker).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        int[] answer = new int[asked.requestedPermissions.length];
        for (int i = 0; i < answer.length; i++) {
            answer[i] = app().checkSelfPermission(asked.requestedPermissions[i]);
        }
        // The permission answer reaches the picker only by calling its callback directly, with the
        // same request code it asked with.
        picker.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answer);
        return picker;
    }

    private static AbsListView grid(ImageGridViewActivity picker) {
        return picker.findViewById(R.id.image_grid_view);
    }

    /** Taps the cell of the picker's grid that shows path. */
    private static void tapCell(ImageGridViewActivity picker, String path) {
        // Scans the adapter's items, not the grid's attached children, comparing each item to path
        // with equals, so the items must be path strings. The cell view is then built with getView
        // and clicked.
        Adapter cells = grid(picker).getAdapter();
        for (int i = 0; i < cells.getCount(); i++) {
            if (path.equals(cells.getItem(i))) {
                cells.getView(i, null, grid(picker)).performClick();
                return;
            }
        }
        // Fails when no item equals path, for example when the grid holds a different album or has
        // not loaded yet.
        throw new AssertionError(path + " not shown");
    }

    private static Intent confirm(ImageGridViewActivity picker) throws Exception {
        // Waits for the picker to finish and requires RESULT_OK. The returned intent is what the
        // test hands back to the caller with receiveResult.
        picker.findViewById(R.id.button_confirm).performClick();
        AppFixture.waitFor("picker result", picker::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    /** The Jive properties of the messages the stand-in holds between two accounts. */
    private static List<Map<String, String>> stored(String user, String peer) throws Exception {
        // Reads the store by reflection in three steps: session(user, peer), then
        // visibleMessages(session, user), then each message's props map. The order is the store's,
        // so tests take a size before acting and use subList from that size to get the new
        // messages.
        Object store = ReflectionHelpers.getField(AppFixture.server(), "store");
        Object session = ReflectionHelpers.callInstanceMethod(store, "session",
                ClassParameter.from(String.class, user), ClassParameter.from(String.class, peer));
        List<?> messages = ReflectionHelpers.callInstanceMethod(store, "visibleMessages",
                ClassParameter.from(session.getClass(), session), ClassParameter.from(String.class, user));
        List<Map<String, String>> props = new ArrayList<>();
        for (Object m : messages) props.add(ReflectionHelpers.getField(m, "props"));
        return props;
    }

    /** Discovery asked again for the server's settings, past the app's cache (policy force_discover). */
    private static void rediscover() throws Exception {
        // The queue holds the single discovery reply. The poll waits up to 20 seconds, and the
        // assertion fails when no reply arrives in that time.
        BlockingQueue<Object> found = new ArrayBlockingQueue<>(1);
        // The callback adds the reply to the queue and returns Unit.INSTANCE, the return value a
        // Kotlin function type needs when called from Java.
        AKCDiscoverManager.Companion.getInstance().getServer(AppFixture.server().getEnterpriseId(), 1 | 4, r -> {
            found.add(r);
            return Unit.INSTANCE;
        }, false, false);
        assertTrue(found.poll(20, TimeUnit.SECONDS) != null);
    }

    // ------------------------------------------------------------------ picker

    @Test
    public void pickPicturesAndAVideoAndSendThemInTheChat() throws Exception {
        // red is added first, so it gets the larger date and sorts as the newer of the two
        // pictures.
        String red = picture("red.png", 0xffff0000);
        String blue = picture("blue.png", 0xff0000ff);
        // The file's content is just a few bytes written so the file exists. Media lists it
        // through its path, and the metadata shadow supplies its frame.
        File video = new File(app().getCacheDir(), "DCIM/clip.mp4");
        java.nio.file.Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        Media.videos.add(video.getPath());
        // Registers a 480 by 640 frame at time 1 for this data source, so a frame request for the
        // video returns a bitmap instead of nothing.
        ShadowMediaMetadataRetriever.addScaledFrame(DataSource.toDataSource(video.getPath()), 1, 480, 640,
                Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888));
        // The count is taken before login. Messages left from earlier runs are then excluded, and
        // only the three this test sends are compared.
        int before = stored(AppFixture.USER, "bob").size();
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);

        // The peer is given as a full address, name@domain, with the server's domain, and "single"
        // marks a one-to-one chat.
        Intent open = new Intent(app(), ChatActivity.class).putExtra("message.prop.chattype", "single")
                .putExtra("aim_user", "bob@" + AppFixture.server().getDomain());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        chat.findViewById(R.id.image_sml_btn).performClick();
        // The same intent is passed to receiveResult at the end, so the chat gets the result for
        // the request it made.
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        ImageGridViewActivity picker = openPicker(pick.intent);
        // Exactly two cells: the first album shows only the two pictures, not the video.
        AppFixture.waitFor("pictures shown", () -> grid(picker).getAdapter() != null && grid(picker).getAdapter().getCount() == 2);
        tapCell(picker, red);
        tapCell(picker, blue);
        // the videos are an album of their own
        picker.selected(picker.getMap().get(picker.getAllVideoName()));
        // After the album switch, the grid holds only the video. The pictures picked before the
        // switch stay picked, because the result carries both lists.
        AppFixture.waitFor("videos shown", () -> grid(picker).getAdapter().getCount() == 1);
        tapCell(picker, video.getPath());
        Intent picked = confirm(picker);
        // Two picture paths under "imageUrl" and the video path alone under "videoUrl".
        assertEquals(2, picked.getStringArrayListExtra("imageUrl").size());
        assertEquals(List.of(video.getPath()), picked.getStringArrayListExtra("videoUrl"));

        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // The lambda cannot throw the checked exception from stored, so it is wrapped in an
        // unchecked one that fails the wait.
        AppFixture.waitFor("3 messages at the stand-in", () -> {
            try {
                return stored(AppFixture.USER, "bob").size() == before + 3;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        List<String> types = new ArrayList<>();
        // Only the three new messages are read. Their types are sorted because the order of the
        // sends is not checked, only that two are images and one is a video.
        for (Map<String, String> m : stored(AppFixture.USER, "bob").subList(before, before + 3)) {
            types.add(m.get("message.prop.ctrl.msgtype"));
        }
        java.util.Collections.sort(types);
        assertEquals(List.of("image", "image", "video"), types);
    }

    // ------------------------------------------------------------------ emoticons

    @Test
    public void addAndDeleteACustomEmoticon() throws Exception {
        String red = picture("smile.png", 0xffff0000);
        String blue = picture("wink.png", 0xff0000ff);
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        EmoticonManagerActivity manager = Robolectric.buildActivity(EmoticonManagerActivity.class).setup().get();
        AbsListView list = manager.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount()); // the "add" cell
        // A click on position 0 with no view opens the picker with purpose "add_emoticon".
        list.performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(manager).getNextStartedActivityForResult();
        assertEquals("add_emoticon", pick.intent.getStringExtra("purpose"));
        ImageGridViewActivity picker = openPicker(pick.intent);
        AppFixture.waitFor("pictures shown", () -> grid(picker).getAdapter() != null && grid(picker).getAdapter().getCount() == 2);
        tapCell(picker, red);
        tapCell(picker, blue); // one picture: the second pick replaces the first
        Intent picked = confirm(picker);
        // The picker hands back one path, under the "add_emoticon" extra, for this purpose.
        assertEquals(blue, picked.getStringExtra("add_emoticon"));

        shadowOf(manager).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // Two cells now, the new emoticon and the add cell, and the emoticon manager holds one
        // emoticon.
        AppFixture.waitFor("emoticon shown", () -> list.getAdapter().getCount() == 2);
        assertEquals(1, EmoticonManager.Companion.getInstance().getCurrentEmoticon().size());

        // edit mode: tick it and delete it
        manager.findViewById(R.id.manager).performClick();
        // In edit mode, the count drops to one, so the add cell is gone and only the emoticon is
        // listed.
        assertEquals(1, list.getAdapter().getCount());
        // The click passes a bound view of cell 0, so the click handler has a real cell view to
        // tick.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        manager.findViewById(R.id.delete).performClick();
        // Confirms the deletion with the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive).performClick();
        AppFixture.waitFor("emoticon deleted", () -> EmoticonManager.Companion.getInstance().getCurrentEmoticon().isEmpty());
        AppFixture.waitFor("one add cell", () -> list.getAdapter().getCount() == 1);
        // The wait, sleep and second wait check that the count stays at one after a later refresh,
        // not just for a moment.
        Thread.sleep(300);
        AppFixture.waitFor("one add cell after the refresh", () -> list.getAdapter().getCount() == 1);
    }

    // ------------------------------------------------------------------ feedback

    @Test
    public void feedbackMasterListsSearchesAndSetsAiReplyOfTheSessions() throws Exception {
        // Feedback support and the master role are switched on at the server, and rediscover makes
        // the app read those settings. The finally block switches both off and rediscovers, so
        // later tests see the defaults.
        dora();
        AppFixture.server().setSupportFeedback(true);
        AppFixture.server().setFeedbackMaster(AppFixture.USER, true);
        rediscover();
        try {
            // dora's app opens her feedback session with the customer service at login
            AppFixture.logIn("dora", "pw4");
            AppFixture.waitFor("dora's own session", () -> !SessionManager.getInstance().getFeedbackSessionMap().isEmpty());
            // After dora's login has created her feedback session at the server, a fresh process
            // is started so that the master logs in without dora's state.
            AppFixture.newProcess();
            AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
            // the app's licence holder as after a licence granting AI reply
            Set<String> licensed = ReflectionHelpers.getField(AccountManager.getInstance(), "licenseFeatures");
            licensed.add("ai_auto_reply");

            // the sessions the master's app synced at login
            AppFixture.waitFor("dora's session", () -> SessionManager.getInstance().getFeedbackSessionMap().size() == 1);
            FeedSessionListActivity list = Robolectric.buildActivity(FeedSessionListActivity.class).setup().get();
            RecyclerView rows = list.findViewById(R.id.list);
            // The filter runs as setText changes the text, so each count is checked right after
            // without waiting. The search "zzz" matches no row, and "0154" matches dora's row
            // again.
            assertEquals(1, rows.getAdapter().getItemCount());
            EditText search = list.findViewById(R.id.beepSearch);
            search.setText("zzz");
            assertEquals(0, rows.getAdapter().getItemCount());
            search.setText("0154"); // dora's phone
            assertEquals(1, rows.getAdapter().getItemCount());
            AKSessionBean dora = SessionManager.getInstance().getFeedbackSessionMap().values().iterator().next();
            // AI reply starts off for dora's session, so the later check shows a change.
            assertFalse(dora.getFeedbackSession().isIs_auto_reply());

            // AI reply on for every session, at the stand-in too
            list.findViewById(R.id.ai_button).performClick();
            list.getPopupWindow().getContentView().findViewById(R.id.ai_layout).performClick();
            // Waits for the toast with the feedback_hint_5 text, which shows after the change
            // succeeds.
            AppFixture.waitFor("AI reply on", () -> list.getString(R.string.feedback_hint_5).equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(list.findViewById(R.id.ai_img).isSelected());
            // the list's own refresh may have replaced the session beans meanwhile
            AppFixture.waitFor("session's AI reply", () -> SessionManager.getInstance().getFeedbackSessionMap().values()
                    .iterator().next().getFeedbackSession().isIs_auto_reply());
            // Checks the server side as well: dora's feedback session has autoReply set.
            Object store = ReflectionHelpers.getField(AppFixture.server(), "store");
            Object session = ReflectionHelpers.callInstanceMethod(store, "feedbackSession", ClassParameter.from(String.class, "dora"));
            assertTrue(ReflectionHelpers.<Boolean>getField(session, "autoReply"));
            ReflectionHelpers.setField(session, "autoReply", false); // as before, for a rerun
        } finally {
            AppFixture.server().setFeedbackMaster(AppFixture.USER, false);
            AppFixture.server().setSupportFeedback(false);
            rediscover();
        }
    }

    @Test
    public void anAppSharesIntoAChosenFeedbackSession() throws Exception {
        dora();
        // Registers the third-party app "app-15", whose id the share carries in ak_share_app_id.
        AppFixture.server().addThirdApp("app-15", "Notes", null);
        AppFixture.server().setSupportFeedback(true);
        AppFixture.server().setFeedbackMaster(AppFixture.USER, true);
        rediscover();
        try {
            AppFixture.logIn("dora", "pw4");
            AppFixture.waitFor("dora's own session", () -> !SessionManager.getInstance().getFeedbackSessionMap().isEmpty());
            AppFixture.newProcess();
            AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
            // Sets the login-by-feedback state before the sessions are read, so the share goes the
            // feedback route.
            AccountManager.getInstance().setLoginByFeedBack(true, false); // as after the feedback login
            AppFixture.waitFor("dora's session", () -> SessionManager.getInstance().getFeedbackSessionMap().size() == 1);

            // another app's share, handed to the main screen as the launcher hands it on
            String data = "{\"ak_share_app_id\":\"app-15\",\"text\":\"menu " + System.nanoTime() + "\"}";
            // The share is JSON with the app id and a text made unique by System.nanoTime(), so
            // the match at the end can only be this run's message.
            Intent outside = new Intent("com.view.asim.enterprise.ak_share_action").putExtra("ak_share_data", data);
            // The outside intent goes in as an extra of an intent to MainActivity with the same
            // action.
            Intent toMain = new Intent(app(), ak.im.ui.activity.MainActivity.class).setAction(outside.getAction())
                    .putExtra("enter_main_activity_purpose_key", outside);
            ak.im.ui.activity.MainActivity main = Robolectric.buildActivity(ak.im.ui.activity.MainActivity.class, toMain).setup().get();
            // The array lets the lambda keep the intent it found. getNextStartedActivityForResult
            // takes each request off the queue, so earlier requests to other activities are
            // skipped until the session list is the one started.
            ShadowActivity.IntentForResult[] pick = new ShadowActivity.IntentForResult[1];
            AppFixture.waitFor("session list", () -> (pick[0] = shadowOf(main).getNextStartedActivityForResult()) != null
                    && FeedSessionListActivity.class.getName().equals(pick[0].intent.getComponent().getClassName()));
            FeedSessionListActivity list = Robolectric.buildActivity(FeedSessionListActivity.class, pick[0].intent).setup().get();
            RecyclerView rows = list.findViewById(R.id.list);
            // Row 0 is created and bound by hand, because no layout runs. Clicking it finishes the
            // list, and its result code and intent are handed back to the main screen.
            RecyclerView.ViewHolder row = rows.getAdapter().createViewHolder(rows, 0);
            rows.getAdapter().bindViewHolder(row, 0);
            row.itemView.performClick();
            assertTrue(list.isFinishing());
            shadowOf(main).receiveResult(pick[0].intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

            // the stand-in passes it to dora as the customer service's answer
            Object store = ReflectionHelpers.getField(AppFixture.server(), "store");
            Object session = ReflectionHelpers.callInstanceMethod(store, "feedbackSession", ClassParameter.from(String.class, "dora"));
            // The share counts as delivered only when dora's last visible message in her feedback
            // session has exactly the shared JSON as its body.
            AppFixture.waitFor("shared to dora", () -> {
                List<?> messages = ReflectionHelpers.callInstanceMethod(store, "visibleMessages",
                        ClassParameter.from(session.getClass(), session), ClassParameter.from(String.class, "dora"));
                return !messages.isEmpty() && data.equals(ReflectionHelpers.getField(messages.get(messages.size() - 1), "body"));
            });
        } finally {
            AppFixture.server().setFeedbackMaster(AppFixture.USER, false);
            AppFixture.server().setSupportFeedback(false);
            rediscover();
        }
    }

    @Test
    public void submitFeedbackWithTheLogs() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        // The store's feedback list is read once. It is a live list, so its size grows as the
        // server receives feedback.
        List<Map<String, String>> received = ReflectionHelpers.getField(ReflectionHelpers.getField(AppFixture.server(), "store"), "feedbacks");
        int before = received.size();
        FeedBackActivity form = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.contentInput)).setText("the list does not scroll");
        form.findViewById(R.id.btn).performClick();
        AppFixture.waitFor("feedback sent", form::isFinishing);
        // Exactly one new feedback, at the index equal to the earlier size.
        assertEquals(before + 1, received.size());
        Map<String, String> sent = received.get(before);
        assertEquals("the list does not scroll", sent.get("content"));
        // The submitted form carries a log_url whose scheme is https, along with the typed
        // content.
        assertTrue("the logs' link is https", sent.get("log_url").startsWith("https://"));
    }

    // ------------------------------------------------------------------ chat bubbles

    private static ChatActivity openChat(String peer) throws Exception {
        // Opens a one-to-one chat with peer, using the full name@domain address.
        Intent open = new Intent(app(), ChatActivity.class).putExtra("message.prop.chattype", "single")
                .putExtra("aim_user", peer + "@" + AppFixture.server().getDomain());
        return Robolectric.buildActivity(ChatActivity.class, open).setup().get();
    }

    /** The row the chat shows for the first message that matches, as the list binds it. */
    private static View bubble(ChatActivity chat, java.util.function.Predicate<ChatMessage> which) {
        // Each position gets a fresh view holder of its own view type, which is then bound.
        // Matching therefore works without a layout pass and does not depend on what is scrolled
        // into view.
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            // Only rows tagged with a ChatMessage are tested. The first row that matches is
            // returned, and null means none matched yet, which callers use as their wait
            // condition.
            if (row.itemView.getTag() instanceof ChatMessage && which.test((ChatMessage) row.itemView.getTag())) {
                return row.itemView;
            }
        }
        return null;
    }

    /** Whether a row the chat shows, as the list binds it, holds the text. */
    private static boolean shows(ChatActivity chat, String text) {
        // Binds every row the same way as bubble, but matches on text anywhere in the row's view
        // tree instead of on the message.
        RecyclerView list = chat.findViewById(R.id.chat_message_list);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(i));
            list.getAdapter().bindViewHolder(row, i);
            if (withText(row.itemView, text) != null) return true;
        }
        return false;
    }

    /** The first view under root whose text contains text. */
    private static View withText(View root, String text) {
        // A depth-first search that checks a view before its children. It uses contains, so part
        // of a text matches, and EditText counts because it is a TextView.
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(text)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void sendARedPacketInTheChatAndOpenIt() throws Exception {
        dora();
        // Adds a red packet theme, so that the theme list the send screen loads is not empty.
        AppFixture.server().addRedPacketTheme(7, "", "");
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        ChatActivity chat = openChat("dora");
        // The red packet tool is found in the add panel by its label text and clicked.
        withText(chat.findViewById(R.id.ll_add_operation), chat.getString(R.string.ui_tool_red_packet)).performClick();
        Intent start = shadowOf(chat).getNextStartedActivity();
        assertEquals(SendRedPacketActivity.class.getName(), start.getComponent().getClassName());
        SendRedPacketActivity send = Robolectric.buildActivity(SendRedPacketActivity.class, start).setup().get();
        // Waits for the themes before paying, so the pay flow has a theme list to use.
        AppFixture.waitFor("themes", () -> !RedPacketConfig.Companion.getInstance().getRedPackageThemeList().isEmpty());
        // no amount: the wallet's refusal shows, and no pay dialog
        send.findViewById(R.id.red_packet_pay_btn).performClick();
        // With no amount entered, the wallet's refusal arrives as a toast with this exact text.
        AppFixture.waitFor("refusal", () -> "the amount must be positive, in whole cents".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((EditText) send.findViewById(R.id.red_packet_amount)).setText("0.05");
        ((EditText) send.findViewById(R.id.red_packet_title)).setText("Happy new year");
        // With an amount of 0.05 and a title, the same button now brings up the pay dialog.
        send.findViewById(R.id.red_packet_pay_btn).performClick();
        AppFixture.waitFor("pay dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive).performClick();
        AppFixture.waitFor("sent", send::isFinishing);
        // The send counts as done when the last stored message between the two accounts has the
        // "redpocket" type.
        AppFixture.waitFor("red packet at the stand-in", () -> {
            try {
                List<Map<String, String>> sent = stored(AppFixture.USER, "dora");
                return !sent.isEmpty() && "redpocket".equals(sent.get(sent.size() - 1).get("message.prop.ctrl.msgtype"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        // The raw messages are read, not just their props, to get the body. The body is parsed
        // with the app's Gson into RedPacketMessageBody for its wallet id.
        Object store = ReflectionHelpers.getField(AppFixture.server(), "store");
        Object session = ReflectionHelpers.callInstanceMethod(store, "session",
                ClassParameter.from(String.class, AppFixture.USER), ClassParameter.from(String.class, "dora"));
        List<?> messages = ReflectionHelpers.callInstanceMethod(store, "visibleMessages",
                ClassParameter.from(session.getClass(), session), ClassParameter.from(String.class, AppFixture.USER));
        // the red packet message as the app keeps it, in the chat opened again: a bubble that opens it; opening takes a share
        String wallet = GsonUtil.akGson().fromJson(ReflectionHelpers.<String>getField(messages.get(messages.size() - 1), "body"),
                RedPacketMessageBody.class).getWalletid();
        // The wallet id singles out this packet among any red packets that earlier runs left in
        // the chat.
        java.util.function.Predicate<ChatMessage> thePacket = m -> "redpocket".equals(m.getType()) && wallet.equals(m.getRedPacketMessageBody().getWalletid());
        // the chat shows its stored messages, and takes the server's tips, in security mode (see GroupChatJobsTest)
        ReflectionHelpers.setStaticField(AKeyManager.class, "security", true);
        // The first chat is closed before the main screen is built.
        chat.finish();
        // the session list (it lists single chats in security mode) previews the red packet in the bubble's words
        ak.im.ui.activity.MainActivity sent = Robolectric.buildActivity(ak.im.ui.activity.MainActivity.class).setup().get();
        // The preview is the ui_chat_red_packet string formatted with the title, found in dora's
        // session row.
        AppFixture.waitFor("red packet preview", () -> MainScreenJobsTest.sessionRow(sent, "dora") != null && withText(
                MainScreenJobsTest.sessionRow(sent, "dora"), sent.getString(R.string.ui_chat_red_packet, "Happy new year")) != null);
        ChatActivity inChat = openChat("dora");
        AppFixture.waitFor("red packet shown", () -> bubble(inChat, thePacket) != null);
        View packet = withText(bubble(inChat, thePacket), "Happy new year");
        // Clicking the packet opens a popup window, and the mIVOpen view inside it opens the
        // packet.
        packet.performClick();
        View open = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.mIVOpen);
        open.performClick();
        // Once opened, the bubble shows the ui_chat_red_packet_opened string with the title.
        AppFixture.waitFor("opened", () -> withText(bubble(inChat, thePacket),
                inChat.getString(R.string.ui_chat_red_packet_opened, "Happy new year")) != null);
        // its one share taken, the server's tips reach alice as its taker and its sender: the chat opened again keeps it
        AppFixture.waitFor("tips", () -> shows(inChat, inChat.getString(R.string.ui_chat_red_packet_tips, "alice", "alice")));
        // The chat is closed and opened again, so the opened state has to come from what the app
        // stored, not from the earlier screen.
        inChat.finish();
        ChatActivity again = openChat("dora");
        AppFixture.waitFor("opened after reopening", () -> withText(bubble(again, thePacket),
                again.getString(R.string.ui_chat_red_packet_opened, "Happy new year")) != null);
        // the session list previews the tips in the same words
        ak.im.ui.activity.MainActivity main = Robolectric.buildActivity(ak.im.ui.activity.MainActivity.class).setup().get();
        // The session list's preview now shows the tips string, with alice in both of its places.
        AppFixture.waitFor("tips preview", () -> MainScreenJobsTest.sessionRow(main, "dora") != null && withText(
                MainScreenJobsTest.sessionRow(main, "dora"), main.getString(R.string.ui_chat_red_packet_tips, "alice", "alice")) != null);
    }

    @Test
    public void aMultiArticleMessageShowsItsArticlesAndOpensTheArticle() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        ChatActivity chat = openChat("bob");
        // Two articles, a1 and a2, built as protobuf. Their serialized bytes go into the message
        // content as Base64, set by hand rather than received from the server.
        Akeychat.Articles articles = Akeychat.Articles.newBuilder()
                .addArticles(Akeychat.Article.newBuilder().setArticleId("a1").setTitle("Spring meeting"))
                .addArticles(Akeychat.Article.newBuilder().setArticleId("a2").setTitle("New canteen hours")).build();
        ChatMessage message = new ChatMessage();
        message.setUniqueId("articles-1");
        message.setType("articles");
        message.setChatType("single");
        message.setDir("recv_message");
        message.setFrom("bob@" + AppFixture.server().getDomain());
        message.setContent(Base64Codec.encodeBytes(articles.toByteArray()));
        // The message carries a single attachment with the article page's URL.
        Attachment page = new Attachment();
        page.setArticleContentUrl("https://127.0.0.1/articles/a1");
        message.setAttachment(page);
        // The chat's record presenter is taken by reflection, and the message goes straight into
        // its pool. The row is then looked up at once, with no wait.
        ChatBasePresenter records = ReflectionHelpers.getField(chat, "recordPresenter");
        records.addMessageIntoMessagePool(message);

        View row = bubble(chat, m -> "articles-1".equals(m.getUniqueId()));
        assertTrue(withText(row, "Spring meeting") != null);
        View second = withText(row, "New canteen hours");
        ((View) second.getParent()).performClick();
        Intent web = shadowOf(chat).getNextStartedActivity();
        assertEquals("https://127.0.0.1/articles/a1", web.getStringExtra("ak-url-k"));
    }

    @Test
    public void aSentLinkShowsThePagesTitleAndATapOpensIt() throws Exception {
        // A JDK HTTP server on loopback. Port 0 lets the system pick a free port, which is read
        // back when the page address is built.
        com.sun.net.httpserver.HttpServer web = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/menu.html", x -> {
            byte[] page = ("<html><head><meta property=\"og:title\" content=\"Canteen menu\">"
                    + "<meta property=\"og:description\" content=\"Soup and bread on Friday\"></head></html>").getBytes();
            // The content length equals the page's byte count, and close() ends the exchange.
            x.sendResponseHeaders(200, page.length);
            x.getResponseBody().write(page);
            x.close();
        });
        web.start();
        try {
            AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
            String link = "http://127.0.0.1:" + web.getAddress().getPort() + "/menu.html";
            // The link is sent as text through the helper, and its unique id is kept to find the
            // row later.
            String id = MessagesJobsTest.send(openChat("bob"), link).getUniqueId();
            // the chat lists it in security mode (bob has no key bundle to send to in it)
            ReflectionHelpers.setStaticField(AKeyManager.class, "security", true);
            ChatActivity chat = openChat("bob");
            AppFixture.waitFor("link preview", () -> withText(bubble(chat, m -> id.equals(m.getUniqueId())), "Canteen menu") != null);
            View row = bubble(chat, m -> id.equals(m.getUniqueId()));
            assertTrue(withText(row, "Soup and bread on Friday") != null);
            ((View) withText(row, "Canteen menu").getParent()).performClick();
            assertEquals(link, shadowOf(chat).getNextStartedActivity().getStringExtra("ak-url-k"));
            // a long press offers the message's menu
            ((View) withText(row, "Canteen menu").getParent()).performLongClick();
            AppFixture.waitFor("menu", () -> shadowOf(chat.getApplication()).getLatestPopupWindow() != null);

            // reopened, with the page gone: the preview is kept with the message
            web.stop(0);
            AppFixture.newProcess();
            AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
            // The static security flag is set again for the new process before the chat opens.
            ReflectionHelpers.setStaticField(AKeyManager.class, "security", true);
            ChatActivity again = openChat("bob");
            AppFixture.waitFor("kept preview", () -> withText(bubble(again, m -> id.equals(m.getUniqueId())), "Canteen menu") != null);
        } finally {
            // The finally block stops the server even when the test fails before the stop above.
            web.stop(0);
        }
    }

    // ------------------------------------------------------------------ votes

    private static View row(RecyclerView list, int position) {
        // Builds and binds a fresh holder at position on each call, so every call returns a new
        // view, and clicks go to that fresh view.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    @Test
    public void voteInAGroupAndSeeTheResultsAndVoters() throws Exception {
        dora();
        // A vote in "lunch" by dora with up to 2 choices, the same 2 the limit toast reports, with
        // "ALL" voter visibility and three options. Its id is checked against the intent the list
        // opens.
        long id = AppFixture.server().addVote("lunch", "dora", "Where to eat?", 2, "ALL", "Noodles", "Rice", "Soup");
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        // the group's votes, as the group chat's "+" panel opens them
        GroupVoteListActivity votes = Robolectric.buildActivity(GroupVoteListActivity.class,
                new Intent(app(), GroupVoteListActivity.class).putExtra("aim_group", "lunch")).setup().get();
        RecyclerView voteRows = votes.findViewById(R.id.group_vote_list);
        AppFixture.waitFor("the group's votes", () -> voteRows.getAdapter() != null && voteRows.getAdapter().getItemCount() >= 1);
        View voteRow = null;
        // Row views are built by hand, and the row with the vote's title is chosen, since the
        // group may hold votes from earlier runs.
        for (int i = 0; i < voteRows.getAdapter().getItemCount(); i++) {
            if (withText(row(voteRows, i), "Where to eat?") != null) voteRow = row(voteRows, i);
        }
        voteRow.findViewById(R.id.tv_check_vote_status).performClick();
        Intent open = shadowOf(votes).getNextStartedActivity();
        assertEquals(id, open.getLongExtra("vote_id", 0));
        VoteInfoActivity vote = Robolectric.buildActivity(VoteInfoActivity.class, open).setup().get();
        RecyclerView options = vote.findViewById(R.id.vote_option_list);
        AppFixture.waitFor("options", () -> options.getAdapter() != null && options.getAdapter().getItemCount() == 3);
        // The adapter is kept, because a different adapter appearing after the submit is the sign
        // that results are shown.
        RecyclerView.Adapter before = options.getAdapter();
        View submit = vote.findViewById(R.id.vote_submit_btn);
        // The clicks run as follows. With nothing picked, submit is off. Rice turns it on. Noodles
        // makes two picks, Soup is a third pick over the limit and brings the toast, and Noodles
        // then goes off, leaving Rice alone.
        assertFalse(submit.isEnabled());
        row(options, 1).performClick(); // Rice
        assertTrue(submit.isEnabled());
        row(options, 0).performClick();
        row(options, 2).performClick(); // a third of at most two
        AppFixture.waitFor("limit", () -> vote.getString(R.string.vote_op_too_much_x, 2).equals(ShadowToast.getTextOfLatestToast()));
        row(options, 0).performClick(); // Noodles off again
        submit.performClick();
        AppFixture.waitFor("counted", () -> vote.getString(R.string.ui_vote_done).equals(ShadowToast.getTextOfLatestToast()));
        AppFixture.waitFor("results", () -> options.getAdapter() != before);
        // The counts are the x_ticket string formatted with the number: 1 for Rice and 0 for
        // Noodles.
        assertTrue(withText(row(options, 1), String.format(vote.getString(R.string.x_ticket), 1)) != null);
        assertTrue(withText(row(options, 0), String.format(vote.getString(R.string.x_ticket), 0)) != null);

        // everyone sees the voters (ALL): who chose rice
        row(options, 1).performClick();
        Intent voters = shadowOf(vote).getNextStartedActivity();
        // The voters screen opens for option index 1, Rice, and lists exactly one voter.
        assertEquals(1, voters.getIntExtra("vote_op_index", -1));
        VoteDetailActivity detail = Robolectric.buildActivity(VoteDetailActivity.class, voters).setup().get();
        RecyclerView list = detail.findViewById(R.id.vote_voter_list);
        AppFixture.waitFor("voters", () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    // ------------------------------------------------------------------ QR code from a picture

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the picture's pixels are decoded
    public void scanAnEnterpriseQrCodeFromAPicture() throws Exception {
        // this graphics mode runs in a sandbox of its own, with a stand-in of its own; the app's
        // settings go back to the other sandbox's stand-in afterwards
        String node = System.getProperty("akeychat.discovery.node");
        // Both properties are read before the server is started in this sandbox. The finally block
        // writes them back, but only if the node property was set.
        String ca = System.getProperty("akeychat.private_ca");
        try {
            // Calling AppFixture.server() first starts the server in this sandbox before the scan
            // needs it.
            AppFixture.server();
            scanFromPicture();
        } finally {
            if (node != null) {
                System.setProperty("akeychat.discovery.node", node);
                System.setProperty("akeychat.private_ca", ca);
            }
        }
    }

    private void scanFromPicture() throws Exception {
        // The camera permission is granted before the scanner starts.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        AppFixture.hostOnWifi();
        // A share info with expiredtime -1 and discover id "local" is serialized and encoded with
        // java.util's standard Base64. It is appended to the address text and encoded by ZXing as
        // a 300 by 300 QR code.
        byte[] info = Akeychat.QRCodeShareInfo.newBuilder().setExpiredtime(-1).setDiscoverId("local").build().toByteArray();
        BitMatrix code = new QRCodeWriter().encode("https://127.0.0.1/app/shareinfo="
                + java.util.Base64.getEncoder().encodeToString(info), BarcodeFormat.QR_CODE, 300, 300);
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // The matrix is copied to the bitmap pixel by pixel, with x as column and y as row: set
        // bits are black and all others white.
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) picture.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
        }
        File file = new File(app().getCacheDir(), "DCIM/code.png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This is the only picture in Media, because setUp emptied the lists, so the picker shows
        // exactly one cell.
        Media.images.add(file.getPath());

        Intent choose = new Intent(app(), NewChooseEnterpriseActivity.class).putExtra("purpose", "scan_server")
                .putExtra("must_search", "must_search");
        NewChooseEnterpriseActivity chooser = Robolectric.buildActivity(NewChooseEnterpriseActivity.class, choose).setup().get();
        chooser.findViewById(R.id.choose_enterprise_scan).performClick();
        // The controller is kept so that the scanner's pause and resume can be driven around the
        // result.
        ActivityController<CaptureActivity> scanner = Robolectric.buildActivity(CaptureActivity.class,
                shadowOf(chooser).getNextStartedActivity()).setup();
        CaptureActivity capture = scanner.get();
        capture.findViewById(R.id.select_qr_code_img).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(capture).getNextStartedActivityForResult();
        assertEquals("select_a_qr_code_img", pick.intent.getStringExtra("purpose"));
        ImageGridViewActivity picker = openPicker(pick.intent);
        AppFixture.waitFor("pictures shown", () -> grid(picker).getAdapter() != null && grid(picker).getAdapter().getCount() == 1);
        tapCell(picker, file.getPath());
        Intent picked = confirm(picker);

        // back on the scanner: the camera opens again, then the picture is decoded
        scanner.pause();
        shadowOf(capture).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        scanner.resume();
        capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.capture_preview)).getHolder());
        // the host's clock runs on: the scanner hands its result on 80 ms after the beep
        java.util.function.BooleanSupplier chosen = () -> EnterpriseManager.getInstance().getCurrentEnterpriseInfo() != null
                && "local".equals(EnterpriseManager.getInstance().getCurrentEnterpriseInfo().enterpriseID);
        // Each round advances the main looper by 100 ms and sleeps 50 ms of real time for
        // background work, for at most 100 rounds. The waitFor after it makes the final check.
        for (int i = 0; i < 100 && !chosen.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        AppFixture.waitFor("enterprise chosen", chosen);
        // Choosing the enterprise also finishes the chooser.
        assertTrue(chooser.isFinishing());
    }

    // ------------------------------------------------------------------ DLP

    @Test
    public void sendAFileWithWhoMayOpenIt() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        // the app's licence holder as after a licence granting DLP
        Set<String> licensed = ReflectionHelpers.getField(AccountManager.getInstance(), "licenseFeatures");
        // The licence set is changed in place so that DLP counts as licensed.
        licensed.add("dlp");
        File doc = new File(app().getCacheDir(), "plan.txt");
        java.nio.file.Files.write(doc.toPath(), "the plan".getBytes(java.nio.charset.StandardCharsets.UTF_8));
        int before = stored(AppFixture.USER, "bob").size();

        ChatActivity chat = openChat("bob");
        withText(chat.findViewById(R.id.ll_add_operation), chat.getString(R.string.ui_tool_file)).performClick();
        ShadowActivity.IntentForResult pickFile = shadowOf(chat).getNextStartedActivityForResult();
        // The file pick is answered with the file's URI as the result data.
        shadowOf(chat).receiveResult(pickFile.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        // the DLP dialog: set who may open the file
        View dialog = shadowOf(app()).getLatestPopupWindow().getContentView();
        dialog.findViewById(R.id.tvDLPSetting).performClick();
        Intent settingsIntent = shadowOf(chat).getNextStartedActivity();
        DLPSettingActivity settings = Robolectric.buildActivity(DLPSettingActivity.class, settingsIntent).setup().get();
        View root = settings.getWindow().getDecorView();
        withText(root, settings.getString(R.string.dlp_add_member)).performClick();
        ShadowActivity.IntentForResult pickUser = shadowOf(settings).getNextStartedActivityForResult();
        // The member picker is answered with a list holding bob's full name@domain address.
        shadowOf(settings).receiveResult(pickUser.intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("aim_user_list", new ArrayList<>(List.of("bob@" + AppFixture.server().getDomain()))));
        withText(root, settings.getString(R.string.confirm)).performClick();

        // the file goes out with its access list
        AppFixture.waitFor("file at the stand-in", () -> {
            try {
                return stored(AppFixture.USER, "bob").size() == before + 1;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Map<String, String> sent = stored(AppFixture.USER, "bob").get(before);
        assertEquals("file", sent.get("message.prop.ctrl.msgtype"));
        // The access list is stored as a JSON array with the bare name "bob", without the domain
        // of the address that was picked.
        assertEquals("[\"bob\"]", sent.get("message.prop.dlp"));
    }
}
