package ak.im;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.widget.CheckBox;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ak.application.AKApplication;
import ak.im.module.AKCDiscoverGlobal;
import ak.im.module.Server;
import ak.im.sdk.manager.AKCDiscoverManager;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.CallBackManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.AKeyLauncherActivity;
import kotlin.Unit;
import org.pjsip.pjsua2.app.VoIpManager;
import stubserver.StubServer;

/** One stand-in server for the whole test run, and the settings that point the app at it. */
public final class AppFixture {
    public static final String USER = "alice";
    public static final String PASSWORD = "secret";
    public static final String PHONE = "13800000001";

    private static StubServer server;
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static int startId;

    private AppFixture() {
    }

    private static final java.util.Set<String> seeded = new java.util.HashSet<>();

    /** Whether a test class has yet to add its data to this stand-in: surefire's rerun of a failed test runs @BeforeClass again. */
    public static synchronized boolean unseeded(Class<?> testClass) throws Exception {
        server();
        return seeded.add(testClass.getName());
    }

    public static synchronized StubServer server() throws Exception {
        if (server == null) {
            StubServer.setQuiet(true);
            server = StubServer.start();
            server.addAccount(USER, PASSWORD, PHONE);
            server.addAccount("bob", "pw2", "13800000002");
            File ca = File.createTempFile("stub-ca", ".pem");
            Files.write(ca.toPath(), StubServer.getCaCertificatePem().getBytes(StandardCharsets.US_ASCII));
            System.setProperty("akeychat.private_ca", ca.getAbsolutePath());
            System.setProperty("akeychat.discovery.node", "127.0.0.1:" + server.getDiscoveryPort());
        }
        return server;
    }

    /**
     * The app as on a device where the user agreed to the privacy policy before: the flag is stored
     * where StartActivity stores it before AKApplication reads it (use with
     * {@code @Config(application = AppFixture.AgreedApplication.class)}).
     */
    public static class AgreedApplication extends AKApplication {
        @Override
        protected void attachBaseContext(Context base) {
            base.getSharedPreferences("agree_privacy", Context.MODE_PRIVATE).edit().putBoolean("agree_privacy", true).commit();
            privacyAgreedState = -1;
            super.attachBaseContext(base);
        }
    }

    /**
     * The stand-in's enterprise looked up by its id and chosen, stored as the enterprise chooser
     * (ChooseEnterprisePresenterImpl) stores it.
     */
    public static Server chooseEnterprise() throws Exception {
        return chooseEnterprise(server().getEnterpriseId());
    }

    /** As chooseEnterprise(), for the server found under id (an enterprise id or a host:port). */
    public static Server chooseEnterprise(String id) throws Exception {
        BlockingQueue<AKCDiscoverGlobal.DiscoverServerResponse> found = new ArrayBlockingQueue<>(1);
        AKCDiscoverManager.Companion.getInstance().getServer(id, 1, r -> {
            found.add(r);
            return Unit.INSTANCE;
        }, false, false);
        AKCDiscoverGlobal.DiscoverServerResponse res = found.poll(20, TimeUnit.SECONDS);
        if (res == null || res.getServer() == null) {
            throw new IllegalStateException("discovery of " + id + " failed: " + (res == null ? "timeout" : res.getError().getCode()));
        }
        res.getServer().setUserInput(id);
        AccountManager.getInstance().setAndSaveServerInfo(res.getServer());
        EnterpriseManager em = EnterpriseManager.getInstance();
        em.chooseEnterprise(em.parseEnterpriseInfo(res.getServer()));
        return res.getServer();
    }

    /** The host's active network is Wi-Fi with internet access (what network.NetworkUtils asks for). */
    public static void hostOnWifi() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /**
     * The host runs the services the app asked to start (Robolectric only records the requests):
     * one instance of each service per process, created on its first start.
     */
    public static void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> running = services.get(type);
            if (running == null) {
                running = Robolectric.buildService(type, intent).create();
                services.put(type, running);
            }
            running.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * The app's start as after an earlier consent and a passed licence check (the check's once-flag set
     * as after the check), then a login from the launcher's form with that account; returns the
     * launcher once the app is logged in and connected. Use with
     * {@code @Config(application = AppFixture.AgreedApplication.class)}; a second account logs in after
     * {@link #newProcess()}.
     */
    public static ActivityController<AKeyLauncherActivity> logIn(String user, String password) throws Exception {
        chooseEnterprise();
        hostOnWifi();
        AKApplication.setCheckedAuthInfo(true);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ak.im");
        ActivityController<AKeyLauncherActivity> screen = Robolectric.buildActivity(AKeyLauncherActivity.class, launch).setup();
        runStartedServices();
        AKeyLauncherActivity launcher = screen.get();
        if (!AKApplication.isAppHadLogin()) {
            ((EditText) launcher.findViewById(R.id.accountInput)).setText(user);
            ((EditText) launcher.findViewById(R.id.codeInput)).setText(password);
            ((CheckBox) launcher.findViewById(R.id.check_privacy)).setChecked(true);
            Thread.sleep(1000); // the login button takes one tap a second
            launcher.findViewById(R.id.realLogin).performClick();
        }
        waitFor("login of " + user, () -> AKApplication.isAppHadLogin() && XMPPConnectionManager.getInstance().isEffective());
        // the roster (every account of the stand-in) is in: a single chat opens only with a contact
        waitFor("contacts of " + user, () -> !UserManager.getInstance().getmFriendsMap().isEmpty());
        runStartedServices();
        return screen;
    }

    /** Runs the main looper until the condition holds (40 s at most: a loaded machine is slow). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 800 && !met; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
            met = condition.getAsBoolean();
        }
        if (!met) {
            throw new AssertionError("timed out: " + what);
        }
    }

    /**
     * The host starting the app's process anew (Robolectric keeps one process for the whole run):
     * what lived in the old process ends ({@link #endProcess()}), and the manifest's application is
     * created and attached to the app's context as the host does. The app's data (preferences,
     * databases, files) stay.
     */
    public static AKApplication newProcess() throws Exception {
        endProcess();
        Application old = RuntimeEnvironment.getApplication();
        Context base = old.getBaseContext();
        AKApplication app = (AKApplication) Class.forName(old.getApplicationInfo().className).getConstructor().newInstance();
        ((ShadowApplication) Shadow.extract(app)).callAttach(base);
        ReflectionHelpers.callInstanceMethod(base, "setOuterContext", ReflectionHelpers.ClassParameter.from(Context.class, app));
        ReflectionHelpers.setField(ReflectionHelpers.getField(base, "mPackageInfo"), "mApplication", app);
        RuntimeEnvironment.application = app;
        app.onCreate();
        return app;
    }

    /**
     * Ends what ends with the app's process on a device: its connection, its screens'
     * subscriptions, its per-process flags and AccountManager's copy of the saved login.
     */
    public static void endProcess() {
        if (XMPPConnectionManager.getInstance().getConnection() != null) {
            XMPPConnectionManager.getInstance().destroy(false);
        }
        XMPPConnectionManager.getInstance().setDoLogin(false);
        for (WeakReference<Activity> ref : AKApplication.getActivityList()) {
            Activity activity = ref.get();
            if (activity != null && EventBus.getDefault().isRegistered(activity)) {
                EventBus.getDefault().unregister(activity);
            }
        }
        AKApplication.clearActivityList();
        for (ServiceController<? extends Service> running : services.values()) {
            running.destroy();
        }
        services.clear();
        // the network watch ends with the process (its screens and service are gone)
        CallBackManager callBacks = CallBackManager.getInstance();
        List<CallBackManager.NetChangedCallBack> watchers = ReflectionHelpers.getField(callBacks, "netCallBacks");
        for (CallBackManager.NetChangedCallBack watcher : watchers) {
            callBacks.unregisterNetChangedCallBack(watcher);
        }
        ReflectionHelpers.setField(VoIpManager.getInstance(), "context", null);
        AKApplication.setAppHadLogin(false);
        AKApplication.setCheckedAuthInfo(false);
        AKApplication.privacyAgreedState = -1;
        ReflectionHelpers.setStaticField(AccountManager.class, "instance", null);
        // the security mode, the working key and the peers' key bundles held in memory
        ReflectionHelpers.setStaticField(AKeyManager.class, "security", false);
        ReflectionHelpers.setField(AKeyManager.getInstance(), "workingAKey", null);
        ((Map<?, ?>) ReflectionHelpers.getField(AKeyManager.getInstance(), "peerBundles")).clear();
        ((Map<?, ?>) ReflectionHelpers.getField(AKeyManager.getInstance(), "akeys")).clear();
    }
}
