/*
 * Drives settings and other intent-started screens against the shared StubServer, checking results
 * both in the views and by querying the server directly with ManagerIQ. Server data is seeded once
 * in startServer. Each test logs in through AppFixture, starts activities with start(), and acts
 * on their views. Changes made elsewhere are played by sending server requests directly, or by
 * signing in a second Smack connection or a raw socket client. Asynchronous outcomes are awaited
 * with AppFixture.waitFor polling. Screens a test starts through start() are torn down in
 * endProcess before AppFixture ends the process.
 */
package ak.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import ak.im.module.DeviceBean;
import ak.im.module.Group;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.PrivateInfoManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.InputContentActivity;
import ak.im.ui.activity.LabelActivity;
import ak.im.ui.activity.SetSpeakFrequencyActivity;
import ak.im.ui.activity.SignDetailActivity;
import ak.im.ui.activity.SignRankListActivity;
import ak.im.ui.activity.settings.MessageNoticeSettingActivity;
import ak.im.ui.activity.settings.PrivacySettingActivity;
import iq.ManagerIQ;
import stubserver.StubServer;

/** The settings and other screens a host starts by intent, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppFixture.AgreedApplication.class)
public class SettingsJobsTest {
    private static StubServer server;
    /**
     * JUnit makes a new instance for each test, so this list holds only the current test's screens
     * for endProcess to tear down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppFixture.server();
        if (!AppFixture.unseeded(SettingsJobsTest.class)) return;
        // Department 42 has 41 as parent and the fixture user is placed in 42, which gives the
        // two-row Head office then Sales preview checked in organisationPreviewListsMyDepartments.
        server.addGroup("st_team", AppFixture.USER, "bob");
        server.addDepartment("41", "0", "Head office");
        server.addDepartment("42", "41", "Sales");
        server.setUserPlace(AppFixture.USER, 42, "");
        server.addComplaint(AppFixture.USER, "st-c1");
    }

    @After
    public void endProcess() {
        for (ActivityController<?> c : screens) {
            // Each screen goes through pause, stop and destroy before AppFixture ends the process.
            c.pause().stop().destroy();
        }
        AppFixture.endProcess();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume, and the controller is kept
        // so it can be torn down after the test.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** My data as the server holds it. */
    private static Akeychat.UserInfo myInfo() throws Exception {
        // Asks the server rather than the app's cache, so assertions see what was actually stored.
        return Akeychat.UserInfoResponse.parseFrom(ManagerIQ.query("user.info", IQ.Type.get,
                Akeychat.UserInfoRequest.newBuilder().build())).getUser();
    }

    private static android.view.ViewGroup laidOut(android.view.ViewGroup list) {
        // Forces an exact 1000 by 1000 measure and layout so the list creates its child rows;
        // callers lay out again after each change so the rows match the adapter.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 1000);
        return list;
    }

    /** Logs alice in and waits for her groups (synced after the login). */
    private static void logInWithGroups() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        AppFixture.waitFor("groups", () -> GroupManager.getInstance().getGroupBySimpleName("st_team") != null);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    @Test
    public void labelsAreAddedEditedDeletedAndSaved() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        LabelActivity labels = start(LabelActivity.class, new Intent());
        // Each label is typed and confirmed in turn, giving rows runner, chess, tea.
        for (String label : new String[]{"runner", "chess", "tea"}) {
            ((TextView) labels.findViewById(R.id.input_txt)).setText(label);
            click(labels, R.id.input_cfm_btn);
        }
        // delete the second, then edit the first (it goes back to the input)
        androidx.recyclerview.widget.RecyclerView list = labels.findViewById(R.id.rv_labels);
        ((android.view.ViewGroup) laidOut(list).getChildAt(1)).getChildAt(1).performClick();
        ((android.view.ViewGroup) laidOut(list).getChildAt(0)).getChildAt(0).performClick();
        assertEquals("runner", ((TextView) labels.findViewById(R.id.input_txt)).getText().toString());
        ((TextView) labels.findViewById(R.id.input_txt)).setText("marathon");
        click(labels, R.id.input_cfm_btn);
        assertEquals(2, laidOut(list).getChildCount());
        click(labels, R.id.btn_Save);
        AppFixture.waitFor("labels saved", labels::isFinishing);
        assertEquals("[\"tea\",\"marathon\"]", myInfo().getLabel());
    }

    @Test
    public void labelsChangedElsewhereShowOnceInTheOpenScreen() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        LabelActivity labels = start(LabelActivity.class, new Intent());
        // another device sets the labels; the app's refresh of my data tells the screen
        ManagerIQ.query("user.public.set", IQ.Type.set, Akeychat.UserPublicSetRequest.newBuilder().setType(21)
                .setUser(Akeychat.UserInfo.newBuilder().setLabel("[\"piano\",\"go\"]")).build());
        // Refreshing my data is what passes the server's new labels to the open screen.
        UserManager.getInstance().checkUserMe();
        android.view.ViewGroup list = labels.findViewById(R.id.rv_labels);
        // The list is laid out on every poll, so the count reflects the reloaded adapter.
        AppFixture.waitFor("labels reloaded", () -> laidOut(list).getChildCount() == 2);
        assertEquals("piano", ((TextView) ((android.view.ViewGroup) list.getChildAt(0)).getChildAt(0)).getText().toString());
        // changed again: each label shows once
        ManagerIQ.query("user.public.set", IQ.Type.set, Akeychat.UserPublicSetRequest.newBuilder().setType(21)
                .setUser(Akeychat.UserInfo.newBuilder().setLabel("[\"piano\",\"go\",\"chess\"]")).build());
        UserManager.getInstance().checkUserMe();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // Three rows and not five: the second reload replaces the list rather than adding to it.
        assertEquals(3, laidOut(list).getChildCount());
    }

    @Test
    public void groupSpeakFrequencyIsSetByTheOwner() throws Exception {
        logInWithGroups();
        Intent intent = new Intent().putExtra("group_speak_frequency", "st_team");
        SetSpeakFrequencyActivity screen = start(SetSpeakFrequencyActivity.class, intent);
        click(screen, R.id.three); // "three" selects frequency 2
        AppFixture.waitFor("frequency stored", () -> GroupManager.getInstance().getGroupBySimpleName("st_team").getSpeakFrenquency() == 2);
        // Read from the server, so this confirms the choice was sent and not only stored locally.
        Akeychat.GroupInfoResponse info = Akeychat.GroupInfoResponse.parseFrom(ManagerIQ.query("group.info", IQ.Type.get,
                Akeychat.GroupInfoRequest.newBuilder().setSimpleName("st_team").build()));
        assertEquals(2, info.getGroup().getSpeakFrequency());
        // changed by another admin: the group sync tells the open screen
        ManagerIQ.query("group.info.set", IQ.Type.set, Akeychat.GroupInfoSetRequest.newBuilder().setSimpleName("st_team")
                .addKeys("group_speak_frequency").addValues("0").build());
        android.widget.ImageView zero = screen.findViewById(R.id.img1);
        // a sync the app started before may still answer with the old value: the next sync tells the screen again
        AppFixture.waitFor("synced change shown", () -> {
            // Each poll starts a new sync, so an older sync that answers with the previous value
            // does not end the wait too early.
            GroupManager.getInstance().syncGroupsListInfo(0);
            return Shadows.shadowOf(zero.getDrawable()).getCreatedFromResId() == R.drawable.ic_user_selected;
        });
    }

    @Test
    public void groupSignInAndItsRecordAndRanking() throws Exception {
        logInWithGroups();
        Intent intent = new Intent().putExtra("name", AppFixture.USER).putExtra("groupName", "st_team");
        SignDetailActivity detail = start(SignDetailActivity.class, intent);
        TextView all = detail.findViewById(R.id.sign_cumulative);
        // The sign button becomes enabled once the records have loaded.
        AppFixture.waitFor("records shown", () -> detail.findViewById(R.id.signBtn).isEnabled());
        click(detail, R.id.signBtn);
        AppFixture.waitFor("signed in", () -> !detail.findViewById(R.id.signBtn).isEnabled());
        assertEquals(detail.getString(R.string.group_sign_in_success), ShadowToast.getTextOfLatestToast());
        Akeychat.MucSignInRecordResponse records = Akeychat.MucSignInRecordResponse.parseFrom(ManagerIQ.query("mucsignin.records",
                IQ.Type.get, Akeychat.MucSignInRecordRequest.newBuilder().setMucRoomName("st_team").build()));
        assertEquals(1, records.getAllSigninCount());
        assertNotNull(all.getText());

        // the ranking: alice signed in, bob did not
        Group group = GroupManager.getInstance().getGroupBySimpleName("st_team");
        // The ranking screen takes the group's full name from getName, not the simple name used
        // elsewhere.
        SignRankListActivity rank = start(SignRankListActivity.class, new Intent().putExtra("aim_group", group.getName()));
        android.widget.LinearLayout rows = rank.findViewById(R.id.screen_content);
        // Three child rows are waited for; rows 1 and 2 are then checked as the two members, the
        // signed-in one first.
        AppFixture.waitFor("ranking", () -> rows.getChildCount() == 3);
        assertTrue(((TextView) rows.getChildAt(1)).getText().toString().endsWith(": 1 days in a row, 1 in all"));
        assertTrue(((TextView) rows.getChildAt(2)).getText().toString().endsWith(": 0 days in a row, 0 in all"));
        rows.getChildAt(1).performClick();
        // Clicking a member's row starts a screen whose name extra is that member.
        Intent opened = Shadows.shadowOf(rank).getNextStartedActivity();
        assertEquals(AppFixture.USER, opened.getStringExtra("name"));
    }

    @Test
    public void noticeSettingsShowTheOverlaysAndSendTheSoundSwitch() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        // Both switches are turned off before the screen starts, so its first layout already shows
        // the overlays.
        AccountManager.getInstance().setSipMessageSwitch(false);
        AccountManager.getInstance().setNormalMessageSwitch(false);
        MessageNoticeSettingActivity screen = start(MessageNoticeSettingActivity.class, new Intent());
        // both message switches off: the overlays show at once
        assertEquals(View.VISIBLE, screen.findViewById(R.id.grey_view1).getVisibility());
        click(screen, R.id.message_notice_voice_btn);
        // A failing query counts as not yet, so polling goes on instead of ending the test.
        AppFixture.waitFor("sound switch sent", () -> {
            try {
                return "false".equals(myInfo().getPropertiesMap().get("pushsoundswitch"));
            } catch (Exception e) {
                return false;
            }
        });
        // The switches are turned back on once the sound switch is confirmed.
        AccountManager.getInstance().setSipMessageSwitch(true);
        AccountManager.getInstance().setNormalMessageSwitch(true);
        // the page on allowing notifications, from the server
        click(screen, R.id.set_push_view);
        // The started activity carries the page address in its ak-url-k extra; the page is fetched
        // with the account's access token.
        String url = Shadows.shadowOf(screen).getNextStartedActivity().getStringExtra("ak-url-k");
        String page = new String(ak.im.utils.HttpURLTools.getBytesFromHttpsUrl(url, 5000, AccountManager.getInstance().getAccessToken(), null));
        assertTrue(page, page.contains("notifications"));
    }

    @Test
    public void privacySwitchHidesMeFromPhoneSearchAndSettingsComeBackAtLogin() throws Exception {
        server.addAccount("st_paula", "paulapw1", "13900000142");
        AppFixture.logIn("st_paula", "paulapw1");
        // a fresh account has its switches on
        assertTrue(AccountManager.getInstance().getPrivacyRecvAndReadSwitch());
        // Before the switch the account's phone number finds exactly one user.
        assertEquals(1, UserManager.getInstance().queryPublicUser("13900000142", 0, 10, false, null).mTotalCount);
        PrivacySettingActivity screen = start(PrivacySettingActivity.class, new Intent());
        click(screen, R.id.search_phone_btn_me);
        AppFixture.waitFor("not found by phone", () -> {
            try {
                return UserManager.getInstance().queryPublicUser("13900000142", 0, 10, false, null).mTotalCount == 0;
            } catch (Exception e) {
                return false;
            }
        });
        // read receipts switched off elsewhere come back with the next login
        ManagerIQ.query("user.property.set", IQ.Type.set,
                Akeychat.UserPropertySetRequest.newBuilder().setKey("sendRecvReadReceipts").setValue("false").build());
        AppFixture.newProcess();
        AppFixture.logIn("st_paula", "paulapw1");
        // After the restart the value arrives with the login, so it is waited for rather than read
        // at once.
        AppFixture.waitFor("read receipts off", () -> !AccountManager.getInstance().getPrivacyRecvAndReadSwitch());
        assertFalse(PrivateInfoManager.Companion.getInstance().getPrivacySwitch("sendRecvReadReceipts"));
    }

    @Test
    public void anotherDeviceIsListedAndSignedOut() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        AccountManager am = AccountManager.getInstance();
        // A distinct resource lets the device list tell this connection apart from the app's own
        // session.
        XMPPTCPConnection tablet = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(server.getDomain()).setHostAddress(InetAddress.getByName("127.0.0.1"))
                .setPort(server.getXmppPort()).setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(am.getUsername(), am.getPassword()).setResource("android-tablet")
                .setSendPresence(false).build());
        org.jivesoftware.smack.roster.Roster.getInstanceFor(tablet).setRosterLoadedAtLogin(false);
        tablet.connect().login();
        try {
            start(NewManageOnlineDeviceActivity.class, new Intent());
            // The screen's shared device list is read live while the poll waits for the tablet to
            // appear.
            List<DeviceBean> devices = NewManageOnlineDeviceActivity.Companion.getArrayList();
            AppFixture.waitFor("device list", () -> devices.stream().anyMatch(d -> "android-tablet".equals(d.deviceid)));
            DeviceBean other = devices.stream().filter(d -> "android-tablet".equals(d.deviceid)).findFirst().get();
            assertTrue(other.isOnline);
            DeviceBean self = devices.stream().filter(d -> am.getResource().equals(d.deviceid)).findFirst().get();
            // The app's own device opens a detail screen without the kick button.
            assertNull(start(DeviceDetailActivity.class, new Intent().putExtra("deviceBean", self)).findViewById(R.id.device_kick));

            DeviceDetailActivity detail = start(DeviceDetailActivity.class, new Intent().putExtra("deviceBean", other));
            assertTrue(((TextView) detail.findViewById(R.id.screen_body)).getText().toString().contains("Online: Yes"));
            click(detail, R.id.device_kick);
            AppFixture.waitFor("signed out", detail::isFinishing);
            assertEquals(detail.getString(R.string.ui_device_kicked), ShadowToast.getTextOfLatestToast());
            // Signing the device out must also close the tablet's connection and remove it from
            // the server's device list.
            AppFixture.waitFor("tablet disconnected", () -> !tablet.isConnected());
            assertFalse(am.getDeviceList().blockingFirst().getAuthDeviceListList().stream()
                    .anyMatch(d -> "android-tablet".equals(d.getDeviceid())));
        } finally {
            tablet.disconnect();
        }
    }

    @Test
    public void enteredRemarkAndServerAddressAreHandedOn() throws Exception {
        AppFixture.hostOnWifi();
        Intent remark = new Intent().putExtra("purpose", "input_remark").putExtra("input_content_key", "old");
        InputContentActivity screen = start(InputContentActivity.class, remark);
        assertEquals("old", ((TextView) screen.findViewById(R.id.input_txt)).getText().toString());
        ((TextView) screen.findViewById(R.id.input_txt)).setText("boss");
        click(screen, R.id.input_cfm_btn);
        // The remark screen hands the entered text back as its result, under the same extra key it
        // was given.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        assertEquals("boss", Shadows.shadowOf(screen).getResultIntent().getStringExtra("input_content_key"));

        InputContentActivity ip = start(InputContentActivity.class, new Intent().putExtra("purpose", "input_enterprise_ip"));
        ((TextView) ip.findViewById(R.id.input_txt)).setText("127.0.0.1");
        click(ip, R.id.input_cfm_btn);
        // The address entered on the second screen is stored locally in EnterpriseManager.
        assertEquals("127.0.0.1", ak.im.sdk.manager.EnterpriseManager.getInstance().getLocalEnterpriseIPAddress());
    }

    @Test
    public void organisationPreviewListsMyDepartments() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        // The preview reads department names, so the wait lasts until the user's organisation name
        // resolves.
        AppFixture.waitFor("departments", () -> ak.im.modules.display_name.OrgDepartmentManger.INSTANCE
                .getDetailOrgNameWithGroupDuty(UserManager.getInstance().getUserMe()) != null);
        OrganizationEditPreActivity screen = start(OrganizationEditPreActivity.class, new Intent());
        android.view.ViewGroup list = laidOut(screen.findViewById(R.id.rv_pre_org_dep));
        assertEquals(2, list.getChildCount());
        assertEquals("Head office", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Sales", ((TextView) list.getChildAt(1)).getText().toString());
    }

    @Test
    public void privateInfoValuesSurviveTheNextStart() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        PrivateInfoManager pim = PrivateInfoManager.Companion.getInstance();
        pim.setLockMode(1);
        pim.setPatternUnlockCode("14789");
        pim.setSecurityPhone("13900000143");
        pim.updateSignatureInfo(true, Akeychat.SignatureInfos.newBuilder()
                .addSignatureInfo(Akeychat.SignatureInfo.newBuilder().setKey("stamp/1").setValue("seal")).build());
        // newProcess followed by a fresh login shows whether each value was persisted rather than
        // only held in memory.
        AppFixture.newProcess();
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        assertEquals(1, AccountManager.getInstance().getLockMode());
        assertEquals("14789", pim.getPatternUnlockCode());
        assertEquals("13900000143", pim.getSecurityPhone());
        String stored = pim.loadSignatureInfo().blockingFirst();
        // The stored signature info is Base64 of the serialized SignatureInfos message, so it is
        // decoded and parsed back.
        assertEquals("stamp/1", Akeychat.SignatureInfos.parseFrom(codec.Base64Codec.decode(stored)).getSignatureInfo(0).getKey());
        // the stamp named there is fetched from the file store
        String base = "https://127.0.0.1:" + server.getAppPort();
        String token = Akeychat.UploadTokenResponse.parseFrom(ManagerIQ.query("upload.token", IQ.Type.get,
                Akeychat.UploadTokenRequest.newBuilder().build())).getToken();
        okhttp3.OkHttpClient http = ak.im.utils.HttpURLTools.getOkHttpClientBuilder(base, null, false).build();
        // Uploads three bytes under key stamp/1, so a three-byte stamp file after
        // checkSignatureData proves the file was fetched from the server.
        http.newCall(new okhttp3.Request.Builder().url(base + "/app/upload?token=" + token + "&key=stamp/1")
                .post(okhttp3.RequestBody.create(null, new byte[]{1, 2, 3})).build()).execute().close();
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        pim.checkSignatureData(app);
        assertEquals(3, new java.io.File(ak.im.utils.FileUtil.getStampPath(app, "stamp/1")).length());
    }

    @Test
    public void dailyStatisticsReportReachesTheCountServerOnceADay() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        // A last report time of 0 is not today, so postStatistics has to send a report.
        AccountManager.getInstance().setLastDailyReportTime(0);
        // Only reports after this count are searched, via skip(before), so earlier tests' reports
        // cannot satisfy the wait.
        int before = server.countReports().size();
        ak.im.sdk.manager.DailyReportManager.Companion.getInstance().postStatistics();
        AppFixture.waitFor("daily report", () -> server.countReports().stream().skip(before)
                .anyMatch(r -> r.startsWith("/count/statistics") && r.contains("\"type\":\"2\"")));
        // Once sent, the last report time must fall on today's date.
        AppFixture.waitFor("reported today", () -> ak.im.utils.DateUtils.isTheSameDay(
                AccountManager.getInstance().getLastDailyReportTime(), System.currentTimeMillis()));
    }

    @Test
    public void complaintIsCancelledWithAnSmsCode() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        // A bare Activity is only a host for the cancel dialog.
        Activity host = start(Activity.class, new Intent());
        Akeychat.CanceledComplainResponse[] answer = new Akeychat.CanceledComplainResponse[1];
        List<String> ids = new ArrayList<>();
        ids.add("st-c1");
        // The callback stores the response and returns Unit, since it is a Kotlin function type.
        ak.im.uitls.AKTools.cancelComplaint(AppFixture.PHONE, ids, host, false, r -> {
            answer[0] = r;
            return kotlin.Unit.INSTANCE;
        });
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // The previous code is kept so the wait below only accepts a newly sent one.
        String old = server.lastSmsCode(AppFixture.PHONE);
        dialog.findViewById(R.id.btn).performClick();
        AppFixture.waitFor("code sent", () -> server.lastSmsCode(AppFixture.PHONE) != null
                && !server.lastSmsCode(AppFixture.PHONE).equals(old));
        ((TextView) dialog.findViewById(R.id.code)).setText(server.lastSmsCode(AppFixture.PHONE));
        dialog.findViewById(R.id.submit).performClick();
        AppFixture.waitFor("cancelled", () -> answer[0] != null);
        assertEquals(0, answer[0].getResult().getReturnCode());
        // A successful cancel closes the dialog.
        assertFalse(dialog.isShowing());
    }

    private ak.im.ui.activity.UnStableInCallScreen call(String chatId, String state, String peer, boolean callee) {
        ak.im.sdk.manager.UnstableChatManager calls = ak.im.sdk.manager.UnstableChatManager.getIntance();
        // Clearing the active id before setting the new one makes each call start as a fresh chat,
        // whatever the previous call left.
        calls.setmActiveUnstableChatID(null);
        calls.setmActiveUnstableChatID(chatId);
        if (callee) {
            calls.startRing(peer); // the callee's ring names the peer
        }
        Intent intent = new Intent().putExtra("unstablecallinfo_key", new ak.im.module.UnStableCallInfo(peer, state, chatId));
        ak.im.ui.activity.UnStableInCallScreen screen = start(ak.im.ui.activity.UnStableInCallScreen.class, intent);
        // Runs work the screen posted during creation so the call is set up before buttons are
        // clicked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        return screen;
    }

    @Test
    public void secureChatCallIsAcceptedRefusedCancelledAndHungUpUnanswered() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        String bob = "bob@" + server.getDomain();
        List<String> sent = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Each outgoing message is recorded as its message type property, a space and its body,
        // the form the waits below match.
        ak.im.sdk.manager.XMPPConnectionManager.getInstance().getConnection().addStanzaSendingListener(s -> sent.add(
                org.jivesoftware.smackx.jiveproperties.JivePropertiesManager.getProperty(s, "message.prop.sys.msgtype") + " "
                        + ((org.jivesoftware.smack.packet.Message) s).getBody()), org.jivesoftware.smack.filter.StanzaTypeFilter.MESSAGE);
        // The core service is created and its binder registered, so the call screen's bindService
        // connects to it.
        org.robolectric.android.controller.ServiceController<ak.im.service.AKCoreService> core =
                Robolectric.buildService(ak.im.service.AKCoreService.class).create();
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(org.robolectric.RuntimeEnvironment.getApplication(), ak.im.service.AKCoreService.class),
                core.get().onBind(new Intent()));
        try {
            Activity accepted = call("st-call1", "callstate_recvinvite", bob, true);
            // Accepting sends both the accept message and a heartbeat for the chat; the reject
            // button afterwards ends the accepted call.
            click(accepted, R.id.accept_btn);
            AppFixture.waitFor("accepted", () -> sent.contains("launch_unstablechat_accept st-call1") && sent.contains("unstablechat_heart st-call1"));
            click(accepted, R.id.reject_btn);
            AppFixture.waitFor("ended", () -> sent.contains("destroy_unstatblechat_in st-call1"));
            // Each case waits until the active chat id is cleared, so the next call starts from a
            // finished one.
            AppFixture.waitFor("call over", () -> ak.im.sdk.manager.UnstableChatManager.getIntance().getmActiveUnstableChatID() == null);

            click(call("st-call2", "callstate_recvinvite", bob, true), R.id.reject_btn);
            AppFixture.waitFor("declined", () -> sent.contains("launch_unstablechat_cancle st-call2"));

            click(call("st-call3", "callstate_calling", bob, false), R.id.calling_cancel_btn);
            AppFixture.waitFor("cancelled", () -> sent.contains("launch_unstablechat_cancle st-call3"));
            AppFixture.waitFor("call over", () -> ak.im.sdk.manager.UnstableChatManager.getIntance().getmActiveUnstableChatID() == null);

            // an invitation left unanswered: the 30 s check hangs up
            Activity unanswered = call("st-call4", "callstate_recvinvite", bob, true);
            // The screen's timeout observer is read by reflection and fed 30 directly instead of
            // waiting for real time.
            io.reactivex.Observer<Long> timeout = org.robolectric.util.ReflectionHelpers.getField(unanswered, "timeoutObserver");
            timeout.onNext(30L);
            AppFixture.waitFor("hung up", () -> sent.contains("launch_unstablechat_cancle st-call4"));
        } finally {
            core.destroy();
        }
    }

    @Test
    public void valueChosenFromTheListIsKept() {
        ak.im.modules.dlp.DLPManger dlp = ak.im.modules.dlp.DLPManger.Companion.getInstance();
        ak.im.modules.dlp.DLPInfo info = new ak.im.modules.dlp.DLPInfo();
        // The access-mode page works on the manager's current extra info, so config mode and a
        // fresh DLPInfo are set before the page starts.
        dlp.setMCurrentMode(ak.im.modules.dlp.DLPModeEnum.CONFIG_MODE);
        dlp.setMDLPConfigExtraInfo(new ak.im.module.CurrentDLPExtraInfo("/tmp/a.txt", info));
        Intent intent = new Intent().putExtra("radio_page_type", ak.im.modules.dlp.SelectablePresenterImpl.PAGE_DLP_ACCESS_MODE);
        ActivityController<ak.im.ui.activity.CustomSelectableActivity> page =
                Robolectric.buildActivity(ak.im.ui.activity.CustomSelectableActivity.class, intent).setup();
        android.view.ViewGroup list = laidOut(page.get().findViewById(R.id.mRVRadio));
        assertEquals(2, list.getChildCount());
        list.getChildAt(1).performClick(); // only the chosen members may open the file
        // Pausing the page is what stores the choice in info; before pause the access list is not
        // checked.
        page.pause();
        assertNotNull(info.getAccessUserNameList());
        page.stop().destroy();
        // The manager is shared, so the extra info is cleared and the mode set back to view mode
        // for later tests.
        dlp.setMDLPConfigExtraInfo(null);
        dlp.setMCurrentMode(ak.im.modules.dlp.DLPModeEnum.VIEW_MODE);
    }

    private static byte[] md5(byte[] in) throws Exception {
        return java.security.MessageDigest.getInstance("MD5").digest(in);
    }

    private static String md5Hex(byte[] in) throws Exception {
        StringBuilder b = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, so the result is always 32
        // characters.
        for (byte x : md5(in)) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** Reads the stream until it holds end. */
    private static String readUntil(java.io.InputStream in, String end) throws Exception {
        StringBuilder b = new StringBuilder();
        // Reads one byte at a time, each taken as a char, and returns what was read so far if the
        // stream ends first.
        while (b.indexOf(end) < 0) {
            int c = in.read();
            if (c < 0) break;
            b.append((char) c);
        }
        return b.toString();
    }

    /** A desktop client of the account (SASL app_plt Windows) on a plain XMPP stream; it stays bound until closed. */
    private static java.net.Socket desktop(String user, String password, String resource) throws Exception {
        java.net.Socket socket = new java.net.Socket("127.0.0.1", server.getXmppPort());
        // With a 10 s read timeout, a reply that never comes fails the test instead of hanging it.
        socket.setSoTimeout(10000);
        java.io.OutputStream out = socket.getOutputStream();
        java.io.InputStream in = socket.getInputStream();
        String d = server.getDomain();
        String open = "<stream:stream to='" + d + "' xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' version='1.0'>";
        out.write(open.getBytes());
        readUntil(in, "</stream:features>");
        // The equals sign is an empty initial response, so the server answers with a challenge.
        out.write("<auth xmlns='urn:ietf:params:xml:ns:xmpp-sasl' mechanism='ASIM-E'>=</auth>".getBytes());
        String challenge = readUntil(in, "</challenge>");
        // Takes the Base64 text between the challenge element's opening tag and its closing tag
        // and decodes it.
        challenge = new String(java.util.Base64.getDecoder().decode(challenge.substring(challenge.lastIndexOf("'>") + 2, challenge.indexOf("</challenge>"))));
        String nonce = challenge.replaceAll(".*nonce=\"([^\"]*)\".*", "$1");
        // The inner hash is MD5 of user, domain and the hex MD5 of the password. The bytes
        // ":nonce:c1" follow it to form a1. The response is the hex MD5 of hex(a1), the nonce,
        // count 00000001, cnonce c1, auth and the hex MD5 of "AUTHENTICATE:xmpp/" plus the domain.
        byte[] inner = md5((user + ":" + d + ":" + md5Hex(password.getBytes())).getBytes());
        byte[] tail = (":" + nonce + ":c1").getBytes();
        byte[] a1 = java.util.Arrays.copyOf(inner, inner.length + tail.length);
        System.arraycopy(tail, 0, a1, inner.length, tail.length);
        String response = md5Hex((md5Hex(a1) + ":" + nonce + ":00000001:c1:auth:" + md5Hex(("AUTHENTICATE:xmpp/" + d).getBytes())).getBytes());
        // The answer carries app_plt=Windows, which makes the server treat this client as a
        // desktop.
        String answer = "charset=utf-8,username=\"" + user + "\",realm=\"" + d + "\",nonce=\"" + nonce + "\",nc=00000001,cnonce=\"c1\",digest-uri=\"xmpp/"
                + d + "\",maxbuf=65536,response=" + response + ",qop=auth,app_plt=Windows,product_type=enterprise,app_device_name=PC";
        out.write(("<response xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" + java.util.Base64.getEncoder().encodeToString(answer.getBytes()) + "</response>").getBytes());
        // A failure element instead of success fails the test here.
        assertTrue(readUntil(in, "</success>").contains("<success"));
        // After success the stream is opened again, and then the resource is bound so the session
        // stays live.
        out.write(open.getBytes());
        readUntil(in, "</stream:features>");
        out.write(("<iq type='set' id='b1'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><resource>" + resource + "</resource></bind></iq>").getBytes());
        readUntil(in, "</iq>");
        return socket;
    }

    @Test
    public void desktopClientIsListedMutedAndSignedOut() throws Exception {
        AppFixture.logIn(AppFixture.USER, AppFixture.PASSWORD);
        try (java.net.Socket pc = desktop(AppFixture.USER, AppFixture.PASSWORD, "pc-office")) {
            AccountManager am = AccountManager.getInstance();
            // Refreshing the remote status is what lets the desktop list show exactly one row.
            am.queryRemoteServerStatus();
            ak.im.ui.activity.DeskTopListActivity screen = start(ak.im.ui.activity.DeskTopListActivity.class, new Intent());
            android.view.ViewGroup list = laidOut(screen.findViewById(R.id.list));
            assertEquals(1, list.getChildCount());
            // phone push muted while the desktop is active
            boolean muted = am.isClosePushWhenDesktopActive();
            click(screen, R.id.ring_icon);
            // Whatever the starting value, clicking the ring icon must flip it, both in the app
            // and in the server's stored properties.
            AppFixture.waitFor("push muted", () -> am.isClosePushWhenDesktopActive() == !muted);
            assertEquals(String.valueOf(!muted), myInfo().getPropertiesMap().get("close_push_when_desktop_active"));

            // Signing out from the desktop row's dialog empties the list, and the desktop's stream
            // must end with a KICK session-end.
            list.getChildAt(0).performClick();
            org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.login_out).performClick();
            AppFixture.waitFor("desktop signed out", () -> screen.findViewById(R.id.default_show).getVisibility() == View.VISIBLE);
            String end = readUntil(pc.getInputStream(), "</stream:stream>");
            assertTrue(end, end.contains("<session-end xmlns='akeychat:session'>KICK</session-end>"));
        }
    }
}
