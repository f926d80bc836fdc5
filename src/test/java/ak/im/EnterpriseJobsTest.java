package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.zxing.CaptureActivity;

import org.greenrobot.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ak.application.AKApplication;
import ak.im.module.AKCDiscoverGlobal;
import ak.im.module.Server;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.ChooseEnterpriseActivity;
import ak.im.ui.activity.NewChooseEnterpriseActivity;
import ak.im.utils.FileUtil;
import event.ScanEvent;
import kotlin.Unit;
import stubserver.StubServer;

/** The enterprise chooser (by id, by QR, restore list) and the discovery behind it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class EnterpriseJobsTest {
    /**
     * Holds every screen built by open, in build order. JUnit creates a new test instance for each
     * method, so the list only ever holds the current test's screens.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        AppFixture.server();
    }

    /** A device on Wi-Fi where no enterprise has been chosen yet (the app's managers outlive one test). */
    @Before
    public void noEnterprise() {
        // Gives the active network Wi-Fi transport and internet capability through the Robolectric
        // shadow.
        AppFixture.hostOnWifi();
        // The managers are process-wide singletons that outlive a test. Both the stored server and
        // the current enterprise are cleared here, and unreachableServerOffersRetry's null-server
        // assertion depends on this.
        AccountManager.getInstance().clearServerAndEnterprise();
        EnterpriseManager.getInstance().setmCurrentEnterpriseInfo(null);
    }

    /** Screens end as on a device, so none stays registered for the next test's events. */
    @After
    public void closeScreens() {
        for (ActivityController<?> screen : opened) {
            // setup left each screen resumed, so it is paused, stopped and destroyed in that
            // lifecycle order.
            screen.pause().stop().destroy();
        }
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start and resume and makes the window visible, so views can be
        // clicked straight away.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        return screen.get();
    }

    /** The chooser as the launcher opens it when no enterprise is set. */
    private NewChooseEnterpriseActivity openChooser() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewChooseEnterpriseActivity.class);
        intent.putExtra("purpose", "scan_server");
        intent.putExtra("must_search", "must_search");
        return open(NewChooseEnterpriseActivity.class, intent);
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Each round advances the main looper's clock by 50 ms, so delayed posts fire. It also
        // sleeps 50 ms of real time, so work on other threads can post back. 800 rounds give
        // roughly 40 s at most.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        // One last idle runs whatever the final change queued, so the check below sees settled
        // state; if the condition still fails, the assertion reports "timed out".
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String dialogTip() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null when there is no dialog, when the latest one is dismissed, or when it has
        // no akey_dialog_tip view. So waitFor(() -> dialogTip() != null) waits for a visible
        // dialog that has a tip.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView tip = dialog.findViewById(R.id.akey_dialog_tip);
        return tip == null ? null : tip.getText().toString();
    }

    @Test
    public void chooseEnterpriseById() throws Exception {
        NewChooseEnterpriseActivity chooser = openChooser();
        TextView input = chooser.findViewById(R.id.edit_enterprise_name);
        // An unknown id: the test expects a dialog whose tip names the id, with the chooser still
        // open.
        input.setText("nosuch");
        chooser.findViewById(R.id.sure).performClick();
        waitFor(() -> dialogTip() != null);
        assertTrue(dialogTip(), dialogTip().contains("nosuch"));
        assertFalse(chooser.isFinishing());
        // Tapping the positive button here is what lets the later check find no dialog showing
        // after the second, successful lookup.
        ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive).performClick();

        input.setText("local");
        chooser.findViewById(R.id.sure).performClick();
        waitFor(chooser::isFinishing);
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
        assertNotNull(AccountManager.getInstance().getServer());
        assertEquals("local", AccountManager.getInstance().getServer().getEnterpriseId());
        assertEquals("127.0.0.1", AccountManager.getInstance().getServer().getXmppIP());
    }

    /** A typed address nobody answers on: the chooser offers to search again (retry / cancel). */
    @Test
    public void unreachableServerOffersRetry() throws Exception {
        NewChooseEnterpriseActivity chooser = openChooser();
        ((TextView) chooser.findViewById(R.id.edit_enterprise_name)).setText("127.0.0.1:1");
        chooser.findViewById(R.id.sure).performClick();
        waitFor(() -> dialogTip() != null);
        // The tip is the login_failed_hint_19 string and the positive button reads retry; no
        // server is stored.
        assertEquals(chooser.getString(R.string.login_failed_hint_19), dialogTip());
        TextView retry = ShadowDialog.getLatestDialog().findViewById(R.id.akey_dialog_positive);
        assertEquals(chooser.getString(R.string.retry), retry.getText().toString());
        assertEquals(null, AccountManager.getInstance().getServer());
    }

    /** The app's discovery engine answers the stand-in's configuration for its id, an error for others. */
    @Test
    public void discoveryAnswersKnownIdOnly() throws Exception {
        StubServer stub = AppFixture.server();
        AKCDiscoverGlobal.DiscoverServerResponse known = discover("local", 1);
        assertEquals(-1, known.getError().getCode());
        assertEquals(stub.getXmppPort(), known.getServer().getXmppPort());
        assertEquals(stub.getDomain(), known.getServer().getXmppDomain());
        assertEquals(stub.getAppPort(), known.getServer().getAppSrvPort());
        // The launcher's retry policy takes the cached result first.
        assertTrue(discover("LOCAL", 2).getFromCache());

        // An unknown id comes back with error code 600000 and no server.
        AKCDiscoverGlobal.DiscoverServerResponse unknown = discover("nosuch", 1);
        assertEquals(600000, unknown.getError().getCode());
        assertEquals(null, unknown.getServer());
    }

    private static AKCDiscoverGlobal.DiscoverServerResponse discover(String key, int policy) throws InterruptedException {
        BlockingQueue<AKCDiscoverGlobal.DiscoverServerResponse> answer = new ArrayBlockingQueue<>(1);
        // This turns the callback API into a blocking call. The callback drops the response into a
        // one-slot queue, and it must return Unit.INSTANCE for the Kotlin function type. A second
        // callback for the same call would make add throw IllegalStateException, because the queue
        // is already full.
        AKCDiscoverManager.Companion.getInstance().getServer(key, policy, r -> {
            answer.add(r);
            return Unit.INSTANCE;
        }, false, false);
        // The test thread waits up to 20 s; a null result means no answer arrived in time, and the
        // assertion names the key.
        AKCDiscoverGlobal.DiscoverServerResponse r = answer.poll(20, TimeUnit.SECONDS);
        assertNotNull("no answer for " + key, r);
        return r;
    }

    /** The older chooser shows the found server first; choosing it commits it. */
    @Test
    public void olderChooserShowsServerBeforeChoosing() throws Exception {
        ChooseEnterpriseActivity chooser = open(ChooseEnterpriseActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChooseEnterpriseActivity.class));
        ((TextView) chooser.findViewById(R.id.input)).setText("local");
        chooser.findViewById(R.id.ensureSearch).performClick();
        waitFor(() -> chooser.findViewById(R.id.serverInfoLayout).getVisibility() == View.VISIBLE);
        assertEquals("local", ((TextView) chooser.findViewById(R.id.serverNameTV)).getText().toString());
        // The choice is committed synchronously: right after the click, with no waitFor, the
        // chooser is finishing and both managers hold local.
        chooser.findViewById(R.id.selectServerTV).performClick();
        assertTrue(chooser.isFinishing());
        assertEquals("local", EnterpriseManager.getInstance().getCurrentEnterpriseInfo().enterpriseID);
        assertEquals("local", AccountManager.getInstance().getServer().getEnterpriseId());
    }

    @Test
    public void chooseEnterpriseByQrCode() throws Exception {
        // The camera permission is granted before the scan tap; the test expects that tap to have
        // started the activity whose intent it then opens as CaptureActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        NewChooseEnterpriseActivity chooser = openChooser();
        chooser.findViewById(R.id.choose_enterprise_scan).performClick();
        Intent scan = shadowOf(chooser).getNextStartedActivity();
        CaptureActivity capture = open(CaptureActivity.class, scan);
        // The host hands the preview surface over; the camera opens on it.
        capture.surfaceCreated(((SurfaceView) capture.findViewById(R.id.capture_preview)).getHolder());
        // Waits until the capture screen has a crop rectangle after the surface was handed over.
        waitFor(() -> capture.getCropRect() != null);

        // An enterprise share link as the decoder reads it from a code.
        byte[] info = Akeychat.QRCodeShareInfo.newBuilder().setExpiredtime(-1).setDiscoverId("local").build().toByteArray();
        // The link is posted on the default EventBus as a scan_success ScanEvent. The chooser must
        // then resolve local and finish, and the capture screen must finish too.
        EventBus.getDefault().post(new ScanEvent("scan_success",
                "https://127.0.0.1/app/shareinfo=" + Base64.getEncoder().encodeToString(info)));
        waitFor(chooser::isFinishing);
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
        assertTrue(capture.isFinishing());
        assertEquals("local", AccountManager.getInstance().getServer().getEnterpriseId());
    }

    @Test
    public void restoreAccountFromBackup() throws Exception {
        // Discovers and stores local; the returned server's dumps() string becomes one entry of
        // the backup.
        Server server = AppFixture.chooseEnterprise();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage
        // initRootPath runs after storage is marked mounted, so the paths it sets, which
        // FileUtil.getRestorePath reads, reflect the mounted state.
        AKApplication.initRootPath();
        File dir = new File(FileUtil.getRestorePath());
        dir.mkdirs();
        JSONObject backup = new JSONObject();
        backup.put("25924daa3e3520b2d5fd84f72ff05fbb", AppFixture.PHONE);
        backup.put("c3efa684ec28a6ccfc9ca0a1f855c479", server.dumps());
        backup.put("4eef1db24e30556f9efc3673b4535ba8", 3);
        Files.write(new File(dir, "local_alice").toPath(), backup.toJSONString().getBytes(StandardCharsets.UTF_8));
        // The server is cleared again after the file is written, so the restore itself has to set
        // both the server and the login key.
        AccountManager.getInstance().clearServerAndEnterprise();

        // As on a device with API 33+: the user grants the media permissions the chooser asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.READ_MEDIA_AUDIO);
        NewChooseEnterpriseActivity chooser = openChooser();
        chooser.findViewById(R.id.restoreBtn).performClick();
        // the host asks for what is not granted (WRITE_EXTERNAL_STORAGE, refused from API 33)
        ShadowActivity.PermissionsRequest asked = shadowOf(chooser).getLastRequestedPermission();
        int[] refused = new int[asked.requestedPermissions.length];
        java.util.Arrays.fill(refused, android.content.pm.PackageManager.PERMISSION_DENIED);
        // Every requested permission is answered as denied. The restore list is still expected to
        // open, because the media permissions were granted beforehand.
        chooser.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.list) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.list);
        // The dialog's RecyclerView has not been laid out, so it is measured and laid out at
        // 1000x1000 here. RecyclerView creates no child views until a layout pass, and
        // getChildAt(0) would otherwise be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // Exactly one row, for the one backup file written, and exactly one dialog shown so far.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertTrue(((TextView) list.getChildAt(0)).getText().toString().contains(AppFixture.PHONE));
        // The restore runs synchronously on the tap. The chooser finishes and starts the launcher,
        // and AccountManager holds local as the enterprise and the phone as the login key.
        list.getChildAt(0).performClick();

        assertTrue(chooser.isFinishing());
        assertEquals(AKeyLauncherActivity.class.getName(), shadowOf(chooser).getNextStartedActivity().getComponent().getClassName());
        assertEquals("local", AccountManager.getInstance().getServer().getEnterpriseId());
        assertEquals(AppFixture.PHONE, AccountManager.getInstance().getLoginKey());
    }
}
