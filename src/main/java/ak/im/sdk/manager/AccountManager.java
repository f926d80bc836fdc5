/*
 * Holds the signed-in account's login state and the settings other code reads about it, in one
 * lazily created process-wide instance. The constructor reads the credentials, server, device id,
 * enterprise and saved accounts from the login_config preferences. Some setters only change fields
 * and others also write through with apply(); saveLoginConfig writes the whole set at once and,
 * after a login, records the account in the saved list. After login, blocking IQ queries fill the
 * mirrors of the server's security settings, licence features, device role, server status and
 * bound servers, and post EventBus events when a watched value changes. Sign-up, password reset
 * and rediscovery call the current server's app server over HTTPS, wrapped in Observables that do
 * nothing until subscribed.
 */
package ak.im.sdk.manager;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mmkv.MMKV;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.packet.IQ;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import ak.im.utils.EventBusHelper;
import event.LicenseChangedEvent;

import ak.application.AKApplication;
import ak.db.DatabaseHelper;
import ak.im.R;
import ak.im.module.AKSessionBean;
import ak.im.module.AccountInfo;
import ak.im.module.AKStrException;
import ak.im.module.ChatMessage;
import ak.im.module.ComplaintCodeTime;
import ak.im.module.EnterpriseInfo;
import ak.im.module.FeedbackSession;
import ak.im.module.Group;
import ak.im.module.GroupSpeakBean;
import ak.im.module.RequestSignUpResult;
import ak.im.module.ResetPwdData;
import ak.im.module.Server;
import ak.im.module.SignUpBuilder;
import ak.im.module.User;
import ak.im.utils.BitmapUtil;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.FileUtil;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import api.BaseResponse;
import app.AppContextProvider;
import app.flavor.FlavorConfigKt;
import crypto.Md5Util;
import event.AkeyIdSwitchEvent;
import event.SearchPhoneChangedEvent;
import event.ChangeSupportFeedbackEvent;
import event.RefreshFeedbackAiReplyEvent;
import io.reactivex.Observable;
import iq.ManagerIQ;
import zt.ZtListener;

/**
 * The signed-in account and the app's login configuration: server, credentials, saved accounts,
 * the account's settings mirrored from the server and from the privacy table, and the HTTP calls
 * of sign-up and password reset. Login data lives in the SharedPreferences file "login_config".
 */
public class AccountManager {
    private static final String TAG = "AccountManager";
    private static final String PREFS = "login_config";
    /**
     * Milliseconds in one day, used by isPwdInvalid to turn a day count into an age limit. The L
     * suffix keeps the whole product in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * A single shared Gson instance. It reads and writes the JSON kept in preferences (saved
     * accounts, enterprise, update strategy) and parses the app server's replies.
     */
    private static final Gson gson = new Gson();

    /** Broadcast sent by the launcher for login codes 22 and 23. */
    public static final String LOGIN_ACTION = "ak.im.action.login";
    /**
     * Static so that dismissPermissionDialog can close whichever dialog was stored here last, from
     * any screen.
     */
    public static Dialog permissionDialog;
    /** Pending connect requests of other boxes and the newest one (set by the box-talk side). */
    public static int connectReqCount;
    public static ConnectRequest lastConnectReq;

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to an instance it sees only partly constructed.
     */
    private static volatile AccountManager instance;

    /**
     * The first call runs the constructor, which reads preferences through AppContextProvider, so
     * the application context must be available before anything asks for the instance.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            synchronized (AccountManager.class) {
                if (instance == null) {
                    instance = new AccountManager();
                }
            }
        }
        return instance;
    }

    // ---- public state read and written directly by callers ----
    public String tempPhone = "";
    public String oneKeyLoginToken = "";
    public String oneKeyLoginMode = "";
    public String phoneAutoAuthToken = "";
    public String oneKeyLoginPhone;
    public String bindDeviceInfo = "";
    /** One-key token (or the phone it was issued for) kept between the one-key steps. */
    public String c2 = "";
    /** Show the "use another login type" toast. */
    public boolean showOtherLoginTypeToast;
    public boolean loginForRestoreAccount;
    public boolean isLogout;
    public boolean needAutoTip = true;
    public boolean dontUseFcm;
    public boolean fcmTipShown;
    public boolean isFcmPush;
    public boolean mIs_user_confilct_already;
    public boolean discoverByAkey;
    public boolean isRetryLogin;
    public boolean isAutoInputPwd;
    public boolean oneKeyLoginStarted;
    public boolean returnToLogin;
    public boolean showFeedbackEntrance;
    public boolean useTestNodes;
    public AccountInfo accountToDelete;
    public RequestSignUpResult reqSignUpResult;
    public HashMap<String, ComplaintCodeTime> complaintCodeTimeHashMap = new HashMap<>();

    /**
     * The login_config file. Every write here uses apply(), so a new value is visible in memory at
     * once while the disk write happens in the background.
     */
    private final SharedPreferences prefs;
    private final LoginCfg mLoginCfg = new LoginCfg();
    private final EnterpriseCfg mEnterpriseCfg = new EnterpriseCfg();
    /**
     * Newest entry first. CopyOnWriteArrayList lets callers iterate the live list from
     * getAccountInfos while addAccount and removeSameAccount change it, and lets removeSameAccount
     * remove entries inside its own loop.
     */
    private final List<AccountInfo> accountInfos = new CopyOnWriteArrayList<>();
    /**
     * Null until initDBHelper runs. Until then loadServersFromDB and loadSimpleData leave their
     * maps empty, and updateSimpleData only changes the in-memory cache.
     */
    private DatabaseHelper dbHelper;

    private String username;
    private String oldUsername;
    private String password;
    private String encryptedPassword;
    /**
     * The credential that later comparisons use. It is kept apart from password so that it can be
     * persisted on its own by putMD5Password.
     */
    private String currentMd5Pwd;
    private String loginCode = "";
    private String loginKey;
    private String countryCode;
    private String phone;
    private String tempToken = "";
    private String oneCode;
    private String tempSearchKey = "";
    private String tempEnterpriseId = "";
    private String currentDeviceIp;
    /**
     * True when password holds a token the server issued rather than a password MD5.
     * getAccessToken hands the password out only in that case.
     */
    private boolean token;
    private boolean oneKeyLogin;
    private boolean chosenLogin;
    private boolean loginByFeedBack;
    private boolean feedbackModel;
    private int loginCategory;
    /**
     * Starts at -1 so that callers can tell "never requested" apart from a first request counted
     * as 1.
     */
    private int getLoginCodeTimes = -1;
    /**
     * Days a saved password stays valid, with the rule from getPwdSaveValidDate. It works together
     * with pwdSetDate, the epoch milliseconds of the last setPassword or savePassword.
     */
    private int pwdSaveValidDate;
    private long pwdSetDate;
    /**
     * loginStatus and online are volatile because the connection code writes them and the UI reads
     * them on other threads, so each read sees the latest write.
     */
    private volatile int loginStatus;
    private volatile boolean online;
    private boolean boxOffLine;
    private boolean successForPush;
    private boolean supportABKey;
    /**
     * Set only by a successful doRealSignUp and cleared at the end of queryRemoteServerStatus. It
     * therefore covers the first connection after a sign-up.
     */
    private boolean signUp;
    private int currentFeedbackCode;
    private ResetPwdData mReqsetPwdData;
    private ZtListener ztListener;

    // mirrors of the privacy table (PrivateInfoManager) and of the server's settings
    private int lockMode = 3;
    private String patternUnlockCode;
    private boolean privacyRecvAndReadSwitch = true;
    private boolean privacyDestroySwitch = true;
    private boolean privacyShowSwitch = true;
    private boolean privacyMessageNoticeVoice = true;
    private boolean searchPhoneNum = true;
    private boolean searchAsimId = true;
    private boolean publicSwitch = true;
    private boolean securityAutoClose;
    private boolean secModeSwitchHide;
    private boolean closePushWhenDesktopActive = true;
    /**
     * -1 means no limit of the user's own, so getChatLongTime falls back to the server's visible
     * days.
     */
    private int userVisibleDay = -1;
    private boolean userVisibleForMiyun;
    private long noShotCount;
    private long remoteDestroyCount;
    private long unstableCount;
    private long sipCount;
    private String idNO;
    /**
     * Null until loadSecurityConfig gets a reply with return code 0. Each getter reading it picks
     * its own default for that case: some allow, some deny.
     */
    private Akeychat.SecurityConfigResponse securityConfig;
    /**
     * A concurrent set because the license query runs off the UI thread while feature checks run
     * on it. Only loadLicenseInfoFromServer refills it.
     */
    private final Set<String> licenseFeatures = Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Treated as the main device until queryMasterDevice finds this device in the server's list.
     */
    private boolean masterDevice = true;
    private boolean serverOff;
    private String currentServerStatus = "immediately";
    private final List<Akeychat.DesktopStatusInfo> desktopStatusInfos = new CopyOnWriteArrayList<>();
    /**
     * Bound servers keyed by server id, as loaded from the servers table. getServerIdByDomain
     * searches its values by domain.
     */
    private final Map<String, Akeychat.ServerSyncResponseV2> bundServers = new ConcurrentHashMap<>();
    /**
     * In-memory copy of the simple_data table (key to JSON value). CheckGroupSpeakBeans keeps its
     * monthly counters here.
     */
    private final Map<String, String> simpleDataCache = new ConcurrentHashMap<>();
    private final List<String> feedbackMasterReplyList = new CopyOnWriteArrayList<>();
    private final List<String> blacklist = new CopyOnWriteArrayList<>();
    /**
     * Entries not yet reported. uploadBlackListToServer empties it only after the server answers
     * with return code 0.
     */
    private JSONArray needUploadBlacklist = new JSONArray();
    private Akeychat.QRCodeShareInfo lastQrCodeShareInfo;
    private long warningTipsTime;
    private long feedbackStickTime;
    private boolean feedbackMapHadUnRead;
    private long feedbackMapLastTime;
    private boolean appSessionListAutoReply;
    private boolean hadGotoNotifyWeb;
    private boolean hadClosedSysTemNotify;
    private boolean hadSysTemNotify;

    /**
     * Reads every persisted login field, with these defaults: country code "86", the login
     * category of the build flavor, no password age limit (-1) and a set date of 0.
     */
    private AccountManager() {
        Context context = AppContextProvider.get();
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        username = prefs.getString("username", "");
        oldUsername = prefs.getString("old_username", "");
        password = prefs.getString("password", "");
        encryptedPassword = prefs.getString("encrypted_password", "");
        currentMd5Pwd = prefs.getString("current_md5_pwd", "");
        loginKey = prefs.getString("login_key", "");
        countryCode = prefs.getString("country_code", "86");
        phone = prefs.getString("phone", "");
        token = prefs.getBoolean("is_token", false);
        loginCategory = prefs.getInt("login_category", FlavorConfigKt.getDefaultLoginCategory());
        loginByFeedBack = prefs.getBoolean("login_by_feedback", false);
        pwdSaveValidDate = prefs.getInt("pwd_save_valid_date", -1);
        pwdSetDate = prefs.getLong("pwd_set_date", 0);
        currentDeviceIp = prefs.getString("device_ip", "");
        mLoginCfg.server = Server.loads(prefs.getString("server", null));
        // loadDeviceUuid also stores any id it recovers or creates, so later starts read the same
        // id from preferences.
        mLoginCfg.uuid = loadDeviceUuid();
        // Gson returns null for a null string, so a missing enterprise_info leaves the enterprise
        // unset rather than failing.
        mEnterpriseCfg.currentEnterpriseInfo = gson.fromJson(prefs.getString("enterprise_info", null), EnterpriseInfo.class);
        // The "[]" default gives an empty list on first start. The null check covers a stored
        // literal "null", which Gson parses to null.
        List<AccountInfo> saved = gson.fromJson(prefs.getString("account_infos", "[]"),
                new TypeToken<ArrayList<AccountInfo>>() {}.getType());
        if (saved != null) {
            accountInfos.addAll(saved);
        }
        Log.i(TAG, "config loaded, user:" + username + ", server:" + getServerId());
    }

    // =========================================================================================
    // server and app
    // =========================================================================================

    public Server getServer() {
        return mLoginCfg.server;
    }

    /** The chosen server becomes current and is stored (null forgets it). */
    public void setAndSaveServerInfo(Server server) {
        // The feedback support is captured before the server is replaced, so that a change can be
        // detected. For example, switching from a server with feedback to null turns true into
        // false and posts ChangeSupportFeedbackEvent; staying on true posts nothing.
        boolean supportedFeedback = supportFeedback();
        mLoginCfg.server = server;
        // On Android, putString with null acts as a remove, so forgetting the server deletes the
        // stored key.
        prefs.edit().putString("server", server == null ? null : server.dumps()).apply();
        if (server != null) {
            // Only a real server resets the HTTP helper's main hosts. Clearing the server leaves
            // the previous hosts in place.
            HttpURLTools.initMainServerHosts(server.getAppSrvHost());
        }
        if (supportedFeedback != supportFeedback()) {
            EventBus.getDefault().post(new ChangeSupportFeedbackEvent());
        }
    }

    /** The key and enterprise the discovery just resolved, until a server is chosen. */
    public void setTempServerInfo(String searchKey, String enterpriseId) {
        // Nulls become "" so that getServerId and getDiscoveryId can use TextUtils.isEmpty without
        // null checks.
        tempSearchKey = searchKey == null ? "" : searchKey;
        tempEnterpriseId = enterpriseId == null ? "" : enterpriseId;
    }

    /** The enterprise id of the current server (the discovery's key for it). */
    public String getServerId() {
        // Falls back to the temporary enterprise id from discovery while no server is chosen or
        // the chosen one has no id. The result can therefore be "".
        Server server = getServer();
        if (server != null && !TextUtils.isEmpty(server.getEnterpriseId())) {
            return server.getEnterpriseId();
        }
        return tempEnterpriseId;
    }

    /** What the user typed to find the current server. */
    public String getDiscoveryId() {
        // Order of preference: the server's stored user input, then the temporary search key, then
        // the server id.
        Server server = getServer();
        if (server != null && !TextUtils.isEmpty(server.getUserInput())) {
            return server.getUserInput();
        }
        return TextUtils.isEmpty(tempSearchKey) ? getServerId() : tempSearchKey;
    }

    public String getServerVersion() {
        // Returns "" until the security config has loaded, so version comparisons see an empty
        // version before the first successful load.
        return securityConfig == null ? "" : securityConfig.getServerVersion();
    }

    public void clearServerAndEnterprise() {
        // Goes through setAndSaveServerInfo, so the stored server is removed and a
        // feedback-support change event can still fire.
        setAndSaveServerInfo(null);
        mEnterpriseCfg.currentEnterpriseInfo = null;
        prefs.edit().remove("enterprise_info").apply();
        tempSearchKey = "";
        tempEnterpriseId = "";
    }

    public LoginCfg getmLoginCfg() {
        return mLoginCfg;
    }

    public EnterpriseCfg getmEnterpriseCfg() {
        return mEnterpriseCfg;
    }

    /** Stores the enterprise chosen in the enterprise chooser. */
    void saveEnterpriseInfo(EnterpriseInfo info) {
        mEnterpriseCfg.currentEnterpriseInfo = info;
        prefs.edit().putString("enterprise_info", info == null ? null : gson.toJson(info)).apply();
    }

    public static String getCountServerURL() {
        Server server = getInstance().getServer();
        return server == null ? "" : server.getCountServerUrl();
    }

    /** Sign-up needs the server's app server. */
    public static boolean isSupportRegisterUser() {
        Server server = getInstance().getServer();
        return server != null && !TextUtils.isEmpty(server.getAppSrvHost());
    }

    public static boolean isSupportSmsService() {
        Server server = getInstance().getServer();
        return server != null && server.isSupportSmsService();
    }

    public static boolean isSupportChannel() {
        return getInstance().licenseFeatures.contains("channel");
    }

    public static boolean isSupportBot() {
        return getInstance().licenseFeatures.contains("bot");
    }

    public static boolean isAsim() {
        return FlavorConfigKt.isFlavor("asim");
    }

    /** The operations-center host: the test host set by hand ("cancel" drops it), else the server's. */
    public String getOssCenterHost() {
        // A non-empty host set by hand in the preferences wins over the server's host.
        String test = prefs.getString("oss_center_host", "");
        if (!TextUtils.isEmpty(test)) {
            return test;
        }
        Server server = getServer();
        return server == null ? "" : server.getOssCenterHost();
    }

    public void setOssCenterHost(String host) {
        // Storing "" rather than removing the key is enough, because the getter treats "" as unset
        // and falls back to the server's host.
        prefs.edit().putString("oss_center_host", "cancel".equals(host) ? "" : host).apply();
    }

    public String getM5MBase() {
        // Returns the stored base, or the fixed default host when none was stored.
        return prefs.getString("m5m_base", "b.server.example");
    }

    public void setM5MBase(String base) {
        prefs.edit().putString("m5m_base", base).apply();
    }

    public String getRootPath() {
        return prefs.getString("root_path", null);
    }

    public void setRootPath(String rootPath) {
        prefs.edit().putString("root_path", rootPath).apply();
    }

    /**
     * Falls back to "1.0.0" when the package info has no version name or the lookup throws.
     */
    public String getVersion() {
        try {
            Context context = AppContextProvider.get();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            if (!TextUtils.isEmpty(info.versionName)) {
                return info.versionName;
            }
        } catch (Exception e) {
            Log.w(TAG, "no package info:" + e.getMessage());
        }
        return "1.0.0";
    }

    /** The XMPP resource of this device: stable across starts. */
    public String getResource() {
        // The first 8 characters of the persisted device id. For example, an id starting
        // "0123abcd" gives "android-0123abcd", and the same value comes back after every restart.
        return "android-" + mLoginCfg.uuid.substring(0, 8);
    }

    /** The token the server handed out at the last login, when the credential is one. */
    public String getAccessToken() {
        // Gives "" rather than the password when the stored credential is a password MD5, so the
        // value can be passed as an auth header without checks.
        return token && password != null ? password : "";
    }

    public ZtListener getZtListener() {
        // Created on first use and then reused.
        if (ztListener == null) {
            ztListener = new ZtListener();
        }
        return ztListener;
    }

    public int getOldAppVersionFromSharedPref() {
        return prefs.getInt("old_app_version", 0);
    }

    public void setmOldAppVersion(int version) {
        prefs.edit().putInt("old_app_version", version).apply();
    }

    public int getPreVer4SettingDialogFromSP() {
        return prefs.getInt("pre_ver_setting_dialog", 0);
    }

    public void setSupportABKey(boolean support) {
        supportABKey = support;
    }

    public boolean isSupportABKey() {
        return supportABKey;
    }

    public boolean isScanABKey() {
        return prefs.getBoolean("scan_ab_key", false);
    }

    public long getCheckCacheTime() {
        return prefs.getLong("check_cache_time", 0);
    }

    public void setCheckCacheTime(long time) {
        prefs.edit().putLong("check_cache_time", time).apply();
    }

    public float getFontSize() {
        return prefs.getFloat("font_size", 1.0f);
    }

    public void dismissPermissionDialog() {
        // The isShowing check means that calling this with no dialog, or with one already closed,
        // does nothing.
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

    /** Countries the phone login offers: [name in the current language, calling code]. */
    public List<List<String>> getCurrentLanguageCountryList() {
        // Each resource entry is split at ':' into a region code and a calling code. For example,
        // "FR:33" becomes ["France", "33"] under an English default locale, because
        // getDisplayCountry uses the default locale.
        List<List<String>> list = new ArrayList<>();
        for (String entry : AppContextProvider.get().getResources().getStringArray(R.array.country_codes)) {
            String[] c = entry.split(":");
            list.add(Arrays.asList(new Locale("", c[0]).getDisplayCountry(), c[1]));
        }
        return list;
    }

    /** The language last reported to the server. */
    public String getLanguage() {
        return prefs.getString("language", "");
    }

    public void setLanguage(String language) {
        prefs.edit().putString("language", language).apply();
    }

    /** The language chosen in the app (0 = follow the system). */
    public int getChooseLan() {
        // Read from a separate preferences file, "choose_lan", not from login_config.
        return AppContextProvider.get().getSharedPreferences("choose_lan", Context.MODE_PRIVATE).getInt("choose_lan", 0);
    }

    public MMKV getMMKV() {
        return MMKV.defaultMMKV();
    }

    /** A system property, "" when unset or unreadable. */
    public String getPropValue(String key) {
        // Calls the hidden android.os.SystemProperties.get(key, "") through reflection. Any
        // failure, such as a missing class or method or a denied call, gives "".
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            Object value = get.invoke(null, key, "");
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public void initDBHelper(DatabaseHelper helper) {
        dbHelper = helper;
    }

    /**
     * The server's enterprise name when it has one; otherwise the app's name from resources.
     */
    public String getWorkspaceName(Context context) {
        Server server = getServer();
        if (server != null && !TextUtils.isEmpty(server.getEnterpriseName())) {
            return server.getEnterpriseName();
        }
        return context.getString(R.string.app_name);
    }

    /** The MMKV key of the pending transfers of this account. */
    public String transFormTableKey() {
        // Keyed by username so that different accounts keep separate transfer lists. With no user
        // signed in the key is just "transform_".
        return "transform_" + username;
    }

    /** The URL of the help page for network errors, on the app server. */
    public String NetErrorHintWeb() {
        // Built from the server's URL type prefix, the app server host and the port. Returns ""
        // without a server.
        Server server = getServer();
        if (server == null) {
            return "";
        }
        return server.getSvrUrltype() + server.getAppSrvHost() + ":" + server.getAppSrvPort() + "/app/net_error_help";
    }

    // =========================================================================================
    // credentials
    // =========================================================================================

    public String getUsername() {
        return username;
    }

    /**
     * Switching from a non-empty name to a different one moves the previous name to oldUsername.
     * For example, "alice" to "bob" gives old "alice", while setting "bob" again keeps old
     * "alice". Null is stored as "", and both names are persisted in one edit.
     */
    public void setUsername(String name) {
        if (!TextUtils.isEmpty(username) && !username.equals(name)) {
            oldUsername = username;
        }
        username = name == null ? "" : name;
        prefs.edit().putString("username", username).putString("old_username", oldUsername).apply();
    }

    /** The user who signed in before the current one on this device. */
    public String getOldUsername() {
        return oldUsername;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Only changes memory. It restarts the validity window counted by isPwdInvalid; putMD5Password
     * or saveLoginConfig persist the value later.
     */
    public void setPassword(String password) {
        this.password = password;
        pwdSetDate = System.currentTimeMillis();
    }

    public String getEncryptedPassword() {
        return encryptedPassword;
    }

    public void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }

    /** Keeps the credential the server gave (or the typed password's MD5) as the one to compare with. */
    public void putMD5Password(String md5) {
        // Persists the current password and token flag in the same edit, so the three stored
        // values always match.
        currentMd5Pwd = md5;
        prefs.edit().putString("current_md5_pwd", md5).putString("password", password).putBoolean("is_token", token).apply();
    }

    /** After sign-up: the new password as MD5 and as sent to the server encrypted. */
    public void savePassword(String md5, String rsaEncrypted) {
        // A sign-up password is a real password MD5, never a server token, so token is cleared
        // before saveLoginConfig writes everything.
        password = md5;
        encryptedPassword = rsaEncrypted;
        currentMd5Pwd = md5;
        token = false;
        pwdSetDate = System.currentTimeMillis();
        saveLoginConfig();
    }

    public String getCurrentMd5Pwd() {
        return currentMd5Pwd;
    }

    public void setCurrentMd5Pwd(String md5) {
        currentMd5Pwd = md5;
    }

    /**
     * Clears the credential both in memory and in preferences, together with the token flag, so
     * getAccessToken then returns "".
     */
    public void clearPwdInSharedPref() {
        password = "";
        encryptedPassword = "";
        currentMd5Pwd = "";
        token = false;
        prefs.edit().putString("password", "").putString("encrypted_password", "").putString("current_md5_pwd", "")
                .putBoolean("is_token", false).apply();
    }

    /** MD5 of the SMS code typed for a code login. */
    public String getLoginCode() {
        return loginCode;
    }

    public void setLoginCode(String md5Code) {
        // Null is kept as "" so the value can be compared without a null check.
        loginCode = md5Code == null ? "" : md5Code;
    }

    /** How often a login code was requested: -1 none, then 1, 2, ... */
    public int getGetLoginCodeTimes() {
        return getLoginCodeTimes;
    }

    public void setGetLoginCodeTimes(int times) {
        getLoginCodeTimes = times;
    }

    public boolean isToken() {
        return token;
    }

    public void setToken(boolean token) {
        this.token = token;
    }

    public String getTemp_token() {
        return tempToken;
    }

    public void setTemp_token(String tempToken) {
        this.tempToken = tempToken;
    }

    public int getLoginCategory() {
        return loginCategory;
    }

    public void setLoginCategory(int category) {
        loginCategory = category;
    }

    public String getLoginKey() {
        return loginKey;
    }

    public void setLoginKey(String key) {
        // Null is kept as "", like the login code.
        loginKey = key == null ? "" : key;
    }

    /**
     * Persists the key and category together, since a later restart needs both to rebuild the
     * login screen.
     */
    public void saveLoginKeyAndCategory() {
        prefs.edit().putString("login_key", loginKey).putInt("login_category", loginCategory).apply();
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String code) {
        // Only changes memory. savePhone is what persists the country code, so set it before
        // calling savePhone.
        countryCode = code;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone == null ? "" : phone;
    }

    public void savePhone(String phone) {
        // Goes through setPhone, so null becomes "". The current country code is written in the
        // same edit.
        setPhone(phone);
        prefs.edit().putString("phone", this.phone).putString("country_code", countryCode).apply();
    }

    /** The phone of the signed-in account. */
    public String getUserPhone() {
        return phone;
    }

    public void clearPhoneAndLoginKey() {
        // Also ends a chosen-account login, since the saved account's key is gone. The country
        // code is left as it was.
        phone = "";
        loginKey = "";
        chosenLogin = false;
        prefs.edit().putString("phone", "").putString("login_key", "").apply();
    }

    public boolean isOneKeyLogin() {
        return oneKeyLogin;
    }

    public void setOneKeyLogin(boolean oneKeyLogin) {
        this.oneKeyLogin = oneKeyLogin;
    }

    /** The login follows a saved account picked from the list. */
    public boolean isChosenLogin() {
        return chosenLogin;
    }

    /** Never null. */
    public String getCurrentDeviceIp() {
        return currentDeviceIp == null ? "" : currentDeviceIp;
    }

    public void setCurrentDeviceIp(String ip) {
        // Persists at once, so the last known IP survives a restart.
        currentDeviceIp = ip;
        prefs.edit().putString("device_ip", ip).apply();
    }

    public String getOneCode() {
        return oneCode;
    }

    public void setOneCode(String oneCode) {
        this.oneCode = oneCode;
    }

    /** The account name handed over by another app (AnyOffice login). */
    public String getmUserNameFromIntent() {
        return prefs.getString("user_name_from_intent", "");
    }

    public ResetPwdData getmReqsetPwdData() {
        return mReqsetPwdData;
    }

    /**
     * Forgets the credentials, the username and the feedback-login flag. The server, oldUsername
     * and the saved account list stay.
     */
    public void resetUserInfoForExist() {
        clearPwdInSharedPref();
        username = "";
        oneKeyLogin = false;
        loginByFeedBack = false;
        prefs.edit().putString("username", "").putBoolean("login_by_feedback", false).apply();
    }

    /** Days a saved password stays usable: 0 not saved, negative without end. */
    public int getPwdSaveValidDate() {
        return pwdSaveValidDate;
    }

    public void setPwdSaveValidDate(int days) {
        pwdSaveValidDate = days;
    }

    public void setPwdSetDate(long date) {
        pwdSetDate = date;
    }

    public boolean isPwdInvalid() {
        return isPwdInvalid(pwdSaveValidDate, pwdSetDate);
    }

    public boolean isPwdInvalid(int savePwdTag, long savePwdData) {
        // Only a positive day count expires: 0 and negative counts never do. For example, with tag
        // 7 and a password set 8 days ago, 8 days is more than 7 × DAY, so it returns true. The
        // int tag times the long DAY is computed in long.
        return savePwdTag > 0 && System.currentTimeMillis() - savePwdData > savePwdTag * DAY;
    }

    public int getLoginStatus() {
        return loginStatus;
    }

    /** 1 connecting, 2 pulling data, 0 done. */
    public void setLoginStatus(int status) {
        loginStatus = status;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isBoxOffLine() {
        return boxOffLine;
    }

    public void setBoxOffLine(boolean boxOffLine) {
        this.boxOffLine = boxOffLine;
    }

    public boolean isSuccessForPush() {
        return successForPush;
    }

    public void setSuccessForPush(boolean success) {
        successForPush = success;
    }

    public int getLockMode() {
        return lockMode;
    }

    public void setLockMode(int mode) {
        lockMode = mode;
    }

    /** The running connection follows a sign-up on this device. */
    public boolean isSignUp() {
        return signUp;
    }

    /**
     * Same value as isSignUp.
     */
    public boolean isSign() {
        return signUp;
    }

    /** Leaving the app in the background keeps the connection (the account's setting). */
    public boolean isIgnoreCanLeave() {
        // Read straight from preferences on each call; false when never set.
        return prefs.getBoolean("ignore_can_leave", false);
    }

    public boolean isMasterDevice() {
        return masterDevice;
    }

    // =========================================================================================
    // saved accounts
    // =========================================================================================

    public List<AccountInfo> getAccountInfos() {
        // The live list, not a copy. Changes a caller makes there reach preferences only through
        // saveAccountInfos.
        return accountInfos;
    }

    /** Puts the account first in the list (replacing its older entry); save writes the list out. */
    public void addAccount(AccountInfo info, boolean save) {
        // Removing the older entry first keeps one entry per enterprise and phone, with the latest
        // data first.
        removeSameAccount(info);
        accountInfos.add(0, info);
        if (save) {
            saveAccountInfos();
        }
    }

    public void deleteAccount(AccountInfo info) {
        // Removal uses AccountInfo.equals, and preferences are written only when something was
        // actually removed.
        if (info != null && accountInfos.remove(info)) {
            saveAccountInfos();
        }
    }

    public void updateAccountInfos(ArrayList<AccountInfo> infos) {
        // Replaces the whole list and persists it. infos must not be null, since addAll would
        // throw.
        accountInfos.clear();
        accountInfos.addAll(infos);
        saveAccountInfos();
    }

    public void saveAccountInfos() {
        // Copied into a plain ArrayList so that Gson writes a concrete list type, which the
        // constructor reads back with the matching TypeToken.
        prefs.edit().putString("account_infos", gson.toJson(new ArrayList<>(accountInfos))).apply();
    }

    /** Keeps the current login as a saved account without its password (login code 62). */
    public void saveTemporaryAccount() {
        AccountInfo info = currentAccountInfo();
        // The entry keeps no password and no token flag, so the login it offers needs the
        // credential typed again.
        info.setPwd("");
        info.setToken(false);
        addAccount(info, true);
    }

    /** The saved account the user picked decides how long its password stays. */
    public void setAccountPwdTagWithData(AccountInfo info) {
        // Only memory changes. chosenLogin stays true until clearPhoneAndLoginKey resets it.
        pwdSaveValidDate = info.getSavePwdTag();
        pwdSetDate = info.getSavePwdData();
        chosenLogin = true;
    }

    /**
     * Restores an account from a backup file written by {@link #backUpLoginInfo()}; the next login
     * asks the server to restore it.
     */
    public void newRestoreChoosedDate(JSONObject backup) {
        // Reads the three values under the same keys that backUpLoginInfo writes. A server that
        // fails to parse leaves the current server as it was.
        Server server = Server.loads(backup.getString("c3efa684ec28a6ccfc9ca0a1f855c479"));
        if (server != null) {
            setAndSaveServerInfo(server);
        }
        int type = backup.getIntValue("4eef1db24e30556f9efc3673b4535ba8");
        String key = backup.getString("25924daa3e3520b2d5fd84f72ff05fbb");
        setLoginCategory(type);
        setLoginKey(key);
        // Categories 1 and 3 are the phone categories, as in currentAccountInfo, so their key is
        // also stored as the phone.
        if (type == 1 || type == 3) {
            savePhone(key);
        }
        saveLoginKeyAndCategory();
        // Kept in memory only. It marks the next login as a restore.
        loginForRestoreAccount = true;
    }

    /** Writes every login setting out; after a login also the account into the saved list. */
    public void saveLoginConfig() {
        // A single edit, so all the login keys are committed together. A null server removes the
        // stored one.
        prefs.edit().putString("username", username).putString("old_username", oldUsername)
                .putString("password", password).putString("encrypted_password", encryptedPassword)
                .putString("current_md5_pwd", currentMd5Pwd).putString("login_key", loginKey)
                .putString("country_code", countryCode).putString("phone", phone).putBoolean("is_token", token)
                .putInt("login_category", loginCategory).putBoolean("login_by_feedback", loginByFeedBack)
                .putInt("pwd_save_valid_date", pwdSaveValidDate).putLong("pwd_set_date", pwdSetDate)
                .putString("server", getServer() == null ? null : getServer().dumps()).apply();
        // Skipped before the first login, without a username or without a server. Saves made
        // during login steps therefore add no half-filled list entries.
        if (AKApplication.isAppHadLogin() && !TextUtils.isEmpty(username) && getServer() != null) {
            addAccount(currentAccountInfo(), true);
        }
    }

    /**
     * Builds the saved-list entry from the current fields. A phone login outside country 86 gets
     * the code prefixed: country "33" and key "612345678" give "0033612345678". Country 86, an
     * empty code or a non-phone key keeps the key as is. The password is left out when
     * pwdSaveValidDate is 0.
     */
    private AccountInfo currentAccountInfo() {
        AccountInfo info = new AccountInfo();
        boolean phoneAccount = loginCategory == 1 || loginCategory == 3;
        info.setUserPhone(phoneAccount);
        info.setCountryCode(countryCode);
        info.setPhone(phoneAccount && !"86".equals(countryCode) && !TextUtils.isEmpty(countryCode)
                ? "00" + countryCode + loginKey : loginKey);
        info.setToken(token);
        info.setPwd(pwdSaveValidDate == 0 ? "" : password);
        info.setSavePwdTag(pwdSaveValidDate);
        info.setSavePwdData(pwdSetDate);
        info.setUnitId(username);
        User me = UserManager.getInstance().getUserMe();
        // Without a loaded own user, the username stands in for the nickname and the akey id is
        // "".
        info.setUName(me == null ? username : me.getNickName());
        info.setAkey(me == null ? "" : me.getAkeyId());
        info.setServerId(getServerId());
        info.setEnt(getServer());
        return info;
    }

    private void removeSameAccount(AccountInfo info) {
        // The loop runs over the CopyOnWriteArrayList's snapshot, so removing entries inside it is
        // allowed. A missing enterprise compares as "", so two entries without a server and with
        // the same phone also match.
        for (AccountInfo old : accountInfos) {
            String oldEnt = old.getEnt() == null ? "" : old.getEnt().getEnterpriseId();
            String newEnt = info.getEnt() == null ? "" : info.getEnt().getEnterpriseId();
            if (old == info || (TextUtils.equals(oldEnt, newEnt) && TextUtils.equals(old.getPhone(), info.getPhone()))) {
                accountInfos.remove(old);
            }
        }
    }

    /** Keeps the account's login key and server in the backup folder, for a restore after reinstall. */
    public void backUpLoginInfo() {
        Server server = getServer();
        String dir = FileUtil.getRestorePath();
        // Nothing is written without a server, a restore folder or a username. The file name
        // combines enterprise id and username, so each account on each server has its own file,
        // and a new backup overwrites the old one.
        if (server == null || dir == null || TextUtils.isEmpty(username)) {
            return;
        }
        JSONObject backup = new JSONObject();
        backup.put("25924daa3e3520b2d5fd84f72ff05fbb", loginKey);
        backup.put("c3efa684ec28a6ccfc9ca0a1f855c479", server.dumps());
        backup.put("4eef1db24e30556f9efc3673b4535ba8", loginCategory);
        writeFile(new File(dir, server.getEnterpriseId() + "_" + username), backup.toJSONString());
    }

    /** Keeps the device id outside the app's private data, so a reinstall keeps the device. */
    public void backUpDeviceInfo() {
        // Written to the global cache path, which loadDeviceUuid checks when the preferences hold
        // no id.
        String dir = FileUtil.getGlobalCachePath();
        if (dir != null) {
            JSONObject device = new JSONObject();
            device.put("uuid", mLoginCfg.uuid);
            writeFile(new File(dir, "device_info"), device.toJSONString());
        }
    }

    private String loadDeviceUuid() {
        // Order: the id in preferences, then the id in the device_info backup, then a new random
        // UUID with its dashes removed (32 hex characters). Any of these is saved back to
        // preferences.
        String uuid = prefs.getString("device_uuid", null);
        if (uuid == null) {
            try {
                String dir = FileUtil.getGlobalCachePath();
                File f = dir == null ? null : new File(dir, "device_info");
                if (f != null && f.isFile()) {
                    uuid = JSON.parseObject(FileUtil.readFile(f)).getString("uuid");
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "no device backup:" + e.getMessage());
            }
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString().replace("-", "");
            }
            prefs.edit().putString("device_uuid", uuid).apply();
        }
        return uuid;
    }

    /**
     * Creates missing parent folders and overwrites any existing file. Failures are only logged,
     * so callers never learn whether a backup was written.
     */
    private static void writeFile(File file, String text) {
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Log.w(TAG, "write " + file + " failed:" + e.getMessage());
        }
    }

    // =========================================================================================
    // feedback (customer-service) login
    // =========================================================================================

    public boolean supportFeedback() {
        Server server = getServer();
        return server != null && server.isSupport_feedback();
    }

    public boolean supportNormalFeedback() {
        // Feedback offered to normal users: the server must support it and this login must not be
        // a feedback login.
        return supportFeedback() && !loginByFeedBack;
    }

    public boolean isFeedbackModel() {
        return feedbackModel;
    }

    public void setFeedbackModel(boolean feedbackModel) {
        this.feedbackModel = feedbackModel;
    }

    /**
     * The same flag as isFeedbackModel, reached through a second name.
     */
    public boolean isFeedback() {
        return feedbackModel;
    }

    public void setFeedback(boolean feedback) {
        feedbackModel = feedback;
    }

    public boolean isFeedBackMaster() {
        User me = UserManager.getInstance().getUserMe();
        return me != null && me.isFeedBackMaster();
    }

    public boolean canDealFeedback() {
        return supportFeedback() && isFeedBackMaster();
    }

    public boolean isLoginByFeedBack() {
        return loginByFeedBack;
    }

    public void setLoginByFeedBack(boolean value) {
        // Persists by default; the two-argument form with persist false changes only memory.
        setLoginByFeedBack(value, true);
    }

    public void setLoginByFeedBack(boolean value, boolean persist) {
        loginByFeedBack = value;
        if (persist) {
            prefs.edit().putBoolean("login_by_feedback", value).apply();
        }
    }

    public int getCurrentFeedbackCode() {
        return currentFeedbackCode;
    }

    public void setCurrentFeedbackCode(int code) {
        currentFeedbackCode = code;
    }

    public List<String> getFeedbackMasterReplyList() {
        return feedbackMasterReplyList;
    }

    public void addToFeedbackMasterReplyList(String name) {
        // Duplicates are skipped, so each name appears once.
        if (!feedbackMasterReplyList.contains(name)) {
            feedbackMasterReplyList.add(name);
        }
    }

    /** Turns the AI auto reply of one feedback session on or off ("" = the whole session list). */
    public Observable<Akeychat.SetAutoReplyResponse> setFeedbackAi(String sessionId, boolean on) {
        // Nothing runs until subscription. The blocking IQ query then runs on the subscribing
        // thread and any failure reaches the subscriber as an error.
        return Observable.fromCallable(() -> {
            // "all" (the session list) is every session: an empty session id on the wire
            boolean all = TextUtils.isEmpty(sessionId) || "all".equals(sessionId);
            Akeychat.SetAutoReplyRequest request = Akeychat.SetAutoReplyRequest.newBuilder()
                    .setSessionId(all ? "" : sessionId).setAutoReply(on).build();
            Akeychat.SetAutoReplyResponse response = Akeychat.SetAutoReplyResponse.parseFrom(
                    ManagerIQ.query("feedback.autoreply.set", IQ.Type.set, request));
            // Local state and the refresh event change only when the server answers 0. For
            // example, session "" with on true marks every feedback session and the list switch as
            // auto reply, then posts "all".
            if (response.getResult().getReturnCode() == 0) {
                if (all) {
                    appSessionListAutoReply = on;
                }
                for (AKSessionBean session : SessionManager.getInstance().getFeedbackSessionMap().values()) {
                    FeedbackSession info = session.getFeedbackSession();
                    // When sessionId is null or empty, all is true and the || short-circuits, so
                    // sessionId.equals is only reached with a real id.
                    if (info != null && (all || sessionId.equals(session.getSessionId()))) {
                        info.setIs_auto_reply(on);
                    }
                }
                EventBus.getDefault().post(new RefreshFeedbackAiReplyEvent(all ? "all" : sessionId));
            }
            return response;
        });
    }

    /** Stops the bot's pending answer to one message. */
    public Observable<Akeychat.InterceptBotMsgResponse> stopAiBotRequest(String botName, String uniqueId) {
        // Nothing is sent until subscription; the reply is returned as parsed, without a local
        // check.
        return Observable.fromCallable(() -> Akeychat.InterceptBotMsgResponse.parseFrom(ManagerIQ.query("bot.intercept",
                IQ.Type.set, Akeychat.InterceptBotMsgRequest.newBuilder().setBotName(botName).setMessageId(uniqueId).build())));
    }

    public void setFeedbackStickTime(long time) {
        feedbackStickTime = time;
    }

    public void setFeedbackMapHadUnRead(boolean hadUnRead) {
        feedbackMapHadUnRead = hadUnRead;
    }

    public void setFeedbackMapLastTime(long time) {
        feedbackMapLastTime = time;
    }

    public boolean isAppSessionListAutoReply() {
        return appSessionListAutoReply;
    }

    public boolean showAiAutoReply() {
        // Each feature check here looks up a fixed name in the licence features, so it is false
        // until loadLicenseInfoFromServer has stored an authorized list.
        return licenseFeatures.contains("ai_auto_reply");
    }

    public boolean isSupportCustomService() {
        return licenseFeatures.contains("custom_service");
    }

    // =========================================================================================
    // work after login
    // =========================================================================================

    /** Whether this device is the account's main trusted device. */
    public void queryMasterDevice() {
        try {
            Akeychat.DeviceAuthListResponse response = Akeychat.DeviceAuthListResponse.parseFrom(
                    ManagerIQ.query("device.list", IQ.Type.get, null));
            for (Akeychat.AuthDeviceInfo device : response.getAuthDeviceListList()) {
                // Matches this device by getResource. If it is missing from the list, or the query
                // fails, the previous masterDevice value stays.
                if (getResource().equals(device.getDeviceid())) {
                    masterDevice = device.getAuthDeviceType() == Akeychat.AuthDeviceType.MainTrustDevice;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "query master device failed:" + e.getMessage());
        }
    }

    public Observable<Akeychat.DeviceAuthListResponse> getDeviceList() {
        // Nothing is sent until subscription.
        return Observable.fromCallable(() -> Akeychat.DeviceAuthListResponse.parseFrom(
                ManagerIQ.query("device.list", IQ.Type.get, null)));
    }

    /** The account's desktop clients (filled by {@link #queryRemoteServerStatus()}). */
    public List<Akeychat.DesktopStatusInfo> getDesktopStatusInfos() {
        return desktopStatusInfos;
    }

    /** Signs one desktop client out; blocking. */
    public boolean kickDeskTop(Akeychat.DesktopStatusInfo desktop) {
        try {
            Akeychat.OpBaseResult result = Akeychat.OpBaseResult.parseFrom(ManagerIQ.query("desktop.kick", IQ.Type.set,
                    Akeychat.DesktopKickRequest.newBuilder().setResource(desktop.getResource()).build()));
            if (result.getReturnCode() == 0) {
                // The desktop leaves the local list only when the server answers 0. A refusal or
                // an error returns false and keeps it listed.
                desktopStatusInfos.remove(desktop);
                return true;
            }
            Log.w(TAG, "kick desktop refused:" + result.getDescription());
        } catch (Exception e) {
            Log.w(TAG, "kick desktop failed:" + e.getMessage());
        }
        return false;
    }

    /** Signs another trusted device of this account out (device.kick); blocking. */
    public boolean kickDevice(String deviceId) {
        try {
            Akeychat.OpBaseResult result = Akeychat.OpBaseResult.parseFrom(ManagerIQ.query("device.kick", IQ.Type.set,
                    Akeychat.DeviceKickRequest.newBuilder().setDeviceid(deviceId).build()));
            if (result.getReturnCode() == 0) {
                // Returns true only on return code 0. Refusals and errors are logged and give
                // false.
                return true;
            }
            Log.w(TAG, "kick device refused:" + result.getDescription());
        } catch (Exception e) {
            Log.w(TAG, "kick device failed:" + e.getMessage());
        }
        return false;
    }

    public boolean getManageOtherDevicesEnabled() {
        // Only the main trusted device may manage other devices, so this mirrors masterDevice.
        return masterDevice;
    }

    /** Whether the user ever opened read receipts (the answer is only logged). */
    public boolean getUserHadOpenReadStatus() {
        // Once read receipts are seen on, a per-user flag remembers it. The result therefore stays
        // true after they are switched off: switch off and flag set gives true.
        boolean had = privacyRecvAndReadSwitch || prefs.getBoolean("had_open_read_status_" + username, false);
        if (privacyRecvAndReadSwitch) {
            prefs.edit().putBoolean("had_open_read_status_" + username, true).apply();
        }
        Log.i(TAG, "user had opened read status:" + had);
        return had;
    }

    /** Starts the day's client report for the signed-in account. */
    public void updateAndInitReportBean() {
        // Compares the stored report time with DateUtils.getRightTime. It only logs when they fall
        // on different days; the stored time changes only through setLastDailyReportTime.
        if (!DateUtils.isTheSameDay(getLastDailyReportTime(), DateUtils.getRightTime())) {
            Log.i(TAG, "daily report pending for " + username);
        }
    }

    public long getLastDailyReportTime() {
        return prefs.getLong("last_daily_report_time", 0);
    }

    public void setLastDailyReportTime(long time) {
        prefs.edit().putLong("last_daily_report_time", time).apply();
    }

    /** The upgrade the user was offered, kept until it is reported once after the upgrade. */
    public UpdateStrategy getCachedUpdateStrategy() {
        // Gson returns null for the missing key, so null means nothing is cached.
        return gson.fromJson(prefs.getString("update_strategy", null), UpdateStrategy.class);
    }

    public void cacheUpdateStrategy(UpdateStrategy strategy) {
        prefs.edit().putString("update_strategy", strategy == null ? null : gson.toJson(strategy)).apply();
    }

    public void loadPrivacyConfig() {
        // Copies the privacy table into the fields here. The setters below change only these
        // copies, and the next call here overwrites them.
        PrivateInfoManager pim = PrivateInfoManager.Companion.getInstance();
        ak.im.module.PrivacyConfig config = pim.getPrivacyConfig();
        privacyRecvAndReadSwitch = config.isRecvAndReadReceipts();
        privacyDestroySwitch = config.isDestroyReceipts();
        privacyShowSwitch = config.isShowReceipts();
        privacyMessageNoticeVoice = config.isMessageNoticeVoice();
        searchAsimId = config.isSearchAsimIds();
        searchPhoneNum = config.isSearchPhoneNums();
        publicSwitch = config.getPublicSwitch();
        noShotCount = config.getNoShotCount();
        remoteDestroyCount = config.getRemoteDestroyCount();
        unstableCount = config.getUnstableCount();
        sipCount = config.getSipCount();
        idNO = config.getIdNO();
        lockMode = pim.getLockMode();
        patternUnlockCode = pim.getPatternUnlockCode();
    }

    /** The server's security settings of this account (sensitive words, limits, search rules). */
    public void loadSecurityConfig() {
        try {
            Akeychat.SecurityConfigResponse response = Akeychat.SecurityConfigResponse.parseFrom(
                    ManagerIQ.query("security.config", IQ.Type.get, null));
            // The config is replaced only on return code 0. A failure or a non-zero code keeps the
            // previous config, including null.
            if (response.getResult().getReturnCode() == 0) {
                Akeychat.SecurityConfigResponse old = securityConfig;
                securityConfig = response;
                // Events fire on the first successful load and whenever the watched flags change,
                // so listeners can refresh search options.
                if (old == null || old.getAkeyidSearch() != response.getAkeyidSearch()) {
                    EventBusHelper.sendEvent(new AkeyIdSwitchEvent());
                }
                if (old == null || old.getSearchByPhoneSystem() != response.getSearchByPhoneSystem()
                        || old.getSearchByPhoneDefined() != response.getSearchByPhoneDefined()) {
                    EventBusHelper.sendEvent(new SearchPhoneChangedEvent());
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "load security config failed:" + e.getMessage());
        }
    }

    /** The other servers this account is bound to, as stored by the last sync. */
    public void loadServersFromDB() {
        // Cleared first, so that rows removed from the table vanish. Without a database helper the
        // map stays empty.
        bundServers.clear();
        if (dbHelper == null) {
            return;
        }
        List<Akeychat.ServerSyncResponseV2> servers = dbHelper.queryForList((cursor, i) -> {
            try {
                // The row mapper fills the map as a side effect. A row whose blob does not parse
                // is left out of the map.
                Akeychat.ServerSyncResponseV2 s = Akeychat.ServerSyncResponseV2.parseFrom(cursor.getBlob(1));
                bundServers.put(cursor.getString(0), s);
                return s;
            } catch (Exception e) {
                return null;
            }
        }, "SELECT server_id, data FROM servers", null);
        Log.i(TAG, "bound servers:" + servers.size());
    }

    public Map<String, Akeychat.ServerSyncResponseV2> getBundServers() {
        return bundServers;
    }

    /** The id of the bound server whose domain ends the JID, or null. */
    public String getServerIdByJid(String jid) {
        if (jid == null || !jid.contains("@")) {
            return null;
        }
        return getServerIdByDomain(jid.substring(jid.indexOf('@') + 1));
    }

    public String getServerIdByDomain(String domain) {
        // A linear scan that returns the first server whose domain matches exactly.
        for (Map.Entry<String, Akeychat.ServerSyncResponseV2> e : bundServers.entrySet()) {
            if (e.getValue().getDomain().equals(domain)) {
                return e.getKey();
            }
        }
        return null;
    }

    public boolean isOnlineBoxByJid(String jid) {
        String serverId = getServerIdByJid(jid);
        // The id comes from this same map, so get finds the server the lookup just matched.
        return serverId != null && bundServers.get(serverId).getOnline();
    }

    public String getBoxMasterName() {
        // Returns the first non-empty master name in the map's iteration order, or "" when there
        // is none.
        for (Akeychat.ServerSyncResponseV2 s : bundServers.values()) {
            if (!TextUtils.isEmpty(s.getMasterName())) {
                return s.getMasterName();
            }
        }
        return "";
    }

    public void setLastQrCodeShareInfo(Akeychat.QRCodeShareInfo info) {
        lastQrCodeShareInfo = info;
    }

    /** The last share code scanned, or null. */
    public Akeychat.QRCodeShareInfo getLastQrCodeShareInfo() {
        return lastQrCodeShareInfo;
    }

    public void loadSimpleData() {
        simpleDataCache.clear();
        if (dbHelper != null) {
            // The mapper stores each key and value pair in the cache as a side effect; the
            // returned list is not used.
            dbHelper.queryForList((cursor, i) -> simpleDataCache.put(cursor.getString(0), cursor.getString(1)),
                    "SELECT key, value FROM simple_data", null);
        }
    }

    /** The stored values of the keys that have one. */
    public ArrayList<String> getSimpleData(ArrayList<String> keys) {
        // Keys with no value are skipped, so the result can be shorter than keys and its positions
        // need not match them. For example, keys [a, b, c] with only a and c stored give two
        // values.
        ArrayList<String> values = new ArrayList<>();
        for (String key : keys) {
            String value = simpleDataCache.get(key);
            if (value != null) {
                values.add(value);
            }
        }
        return values;
    }

    public void updateSimpleData(String key, String json) {
        // The cache is updated first, so readers see the value even when no database helper is
        // set.
        simpleDataCache.put(key, json);
        if (dbHelper != null) {
            ContentValues values = new ContentValues();
            values.put("key", key);
            values.put("value", json);
            dbHelper.insert("simple_data", values);
        }
    }

    /** Licensed features of this server; the licence server's answer decides, nothing else. */
    public void loadLicenseInfoFromServer() {
        try {
            Akeychat.LicenseInfoResponse response = Akeychat.LicenseInfoResponse.parseFrom(
                    ManagerIQ.query("license.get", IQ.Type.get, null));
            // The old set is kept so that LicenseChangedEvent fires only on a real change. If the
            // query itself throws, the features are left untouched.
            Set<String> before = new HashSet<>(licenseFeatures);
            licenseFeatures.clear();
            // Any answer other than code 0 with authorized true leaves the set empty, which
            // switches off every licensed feature.
            if (response.getResult().getReturnCode() == 0 && response.getAuthorized()) {
                licenseFeatures.addAll(response.getFeaturesList());
            }
            if (!before.equals(licenseFeatures)) {
                EventBusHelper.sendEvent(new LicenseChangedEvent());
            }
            Log.i(TAG, "licence authorized:" + response.getAuthorized() + ", features:" + licenseFeatures);
        } catch (Exception e) {
            Log.w(TAG, "load licence failed:" + e.getMessage());
        }
    }

    /** Whether the server is shut down for this account, when, and the account's desktop clients. */
    public void queryRemoteServerStatus() {
        try {
            Akeychat.ServerStatusResponse response = Akeychat.ServerStatusResponse.parseFrom(
                    ManagerIQ.query("server.status", IQ.Type.get, null));
            // An empty status is read as "immediately". The desktop list is replaced as a whole
            // and the refresh event follows.
            serverOff = response.getOff();
            currentServerStatus = TextUtils.isEmpty(response.getStatus()) ? "immediately" : response.getStatus();
            desktopStatusInfos.clear();
            desktopStatusInfos.addAll(response.getDesktopsList());
            EventBusHelper.sendEvent(new events.DesktopStatusRefreshEvent());
        } catch (Exception e) {
            Log.w(TAG, "query server status failed:" + e.getMessage());
        }
        // this is the last step of a connection: the sign-up that led to it is over
        signUp = false;
    }

    public String getCurrentServerStatus() {
        return currentServerStatus;
    }

    public boolean isOffServerModel() {
        return serverOff;
    }

    // ---- blacklist of ids reported as abusive (debug commands of the feedback screen) ----

    public List<String> getBlacklist() {
        return blacklist;
    }

    public JSONArray getNeedUploadBlacklist() {
        return needUploadBlacklist;
    }

    public void saveBlackList() {
        // Stored in MMKV under a per-user key, so each account keeps its own list.
        getMMKV().putString("black_list_" + username, JSON.toJSONString(blacklist));
    }

    /** Reports the entries not reported yet; callback is not used. */
    public void uploadBlackListToServer(Object callback) {
        // The entries are kept after a failure or a non-zero answer, so the next call sends them
        // again.
        if (needUploadBlacklist.isEmpty()) {
            return;
        }
        try {
            Akeychat.BlacklistUploadRequest.Builder request = Akeychat.BlacklistUploadRequest.newBuilder();
            for (int i = 0; i < needUploadBlacklist.size(); i++) {
                request.addEntries(needUploadBlacklist.getString(i));
            }
            Akeychat.OpBaseResult result = Akeychat.OpBaseResult.parseFrom(
                    ManagerIQ.query("blacklist.upload", IQ.Type.set, request.build()));
            if (result.getReturnCode() == 0) {
                needUploadBlacklist.clear();
            }
        } catch (Exception e) {
            Log.w(TAG, "upload blacklist failed:" + e.getMessage());
        }
    }

    /**
     * Fetches the server's login-page picture (kept on its file cloud) into the launcher's cache,
     * so the next start shows it at once; throws when it cannot be fetched.
     */
    public void downLoadSeaweedLogin() throws Exception {
        Server server = getServer();
        if (server == null || TextUtils.isEmpty(server.getLoginPageUrl())) {
            return;
        }
        String url = server.getLoginPageUrl();
        // The cache file is named by the MD5 of the URL, so each picture is downloaded once and a
        // new URL gets its own file.
        String path = FileUtil.getAKCachePath(AppContextProvider.get()) + Md5Util.MD5Encode(url);
        if (FileUtil.checkPathValid(path)) {
            return;
        }
        // Up to 600000 ms (ten minutes) may be spent on the download. A null result throws
        // AKStrException.
        byte[] data = HttpURLTools.getBytesFromHttpsUrl(url, 600000, null, null);
        if (data == null) {
            throw new AKStrException("login page not available: " + url);
        }
        BitmapUtil.saveFile(data, path);
    }

    // =========================================================================================
    // settings from the server and the privacy table
    // =========================================================================================

    public boolean isSupportGroupReceipt() {
        // Allowed while the security config is unknown, as is file sending. The other security
        // getters deny until the config arrives.
        return securityConfig == null || securityConfig.getGroupReceipt();
    }

    public boolean isUseNewEncryptFile() {
        Server server = getServer();
        // Servers with file encryption version 1 or later use the new format; without a server it
        // is false.
        return server != null && server.getFile_encrypt_ver() >= 1;
    }

    public boolean isOnlyReadSession() {
        return securityConfig != null && securityConfig.getOnlyReadSession();
    }

    public boolean isSupportFileSend() {
        return securityConfig == null || securityConfig.getFileSend();
    }

    public boolean isSupportPlainMode() {
        return licenseFeatures.contains("plain_mode");
    }

    public boolean isSupportDLP() {
        return licenseFeatures.contains("dlp");
    }

    public boolean isSupportNews() {
        return licenseFeatures.contains("news");
    }

    public boolean isWorkspaceOpen() {
        return licenseFeatures.contains("workspace");
    }

    public boolean isAllowShowNumberToFriendByUser() {
        return securityConfig != null && securityConfig.getAllowShowNumberByUser();
    }

    public boolean isShowNumberToFriendBySystem() {
        return securityConfig != null && securityConfig.getShowNumberBySystem();
    }

    public boolean isSearchUserByPhoneSystem() {
        return securityConfig != null && securityConfig.getSearchByPhoneSystem();
    }

    public boolean isAllowSearchUserByPhoneDefined() {
        return securityConfig != null && securityConfig.getSearchByPhoneDefined();
    }

    /** "true"/"false": whether the server lets users be found by akey id; null before it said. */
    public String isAkeyIdSwitch() {
        return securityConfig == null ? null : String.valueOf(securityConfig.getAkeyidSearch());
    }

    /** Whether the server is older than version (dotted numbers). */
    public boolean isOldServer(String version) {
        // A negative compareVersion result means the server's version is lower than the one given.
        return UpdateManager.getInstance().compareVersion(getServerVersion(), version) < 0;
    }

    /** The longest text one message may carry. */
    public int contentSizeLimit() {
        // 5000 characters when the config is missing or its limit is 0 or negative. For example, a
        // limit of 0 gives 5000 and a limit of 2000 gives 2000.
        return securityConfig == null || securityConfig.getContentSizeLimit() <= 0 ? 5000 : securityConfig.getContentSizeLimit();
    }

    public boolean checkSensitive(ChatMessage message) {
        return message != null && checkSensitive(message.getContent());
    }

    /** Whether the text holds one of the server's sensitive words. */
    public boolean checkSensitive(String text) {
        if (securityConfig == null || TextUtils.isEmpty(text)) {
            return false;
        }
        for (String word : securityConfig.getSensitiveWordsList()) {
            // Empty words are skipped because text.contains("") is always true and would flag
            // every message.
            if (!word.isEmpty() && text.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether I may send one more message this month in the group: 10 a month in groups with
     * frequency 1, the role's limit in groups with frequency 0 (none when the role has none), 5
     * otherwise. With record the message is counted.
     */
    public boolean CheckGroupSpeakBeans(GroupSpeakBean bean, boolean record, boolean noRoleLimit) {
        // A limit of -1 means no limit, and that applies to an unknown group and to its owner or
        // managers.
        Group group = GroupManager.getInstance().getGroupByName(bean.getGroupName());
        int limit;
        if (group == null || group.isOwnerOrManager(username)) {
            limit = -1;
        } else if (group.getSpeakFrenquency() == 1) {
            limit = 10;
        } else if (group.getSpeakFrenquency() == 0) {
            ak.im.module.Role role = RoleManager.getInstance().getUserMeRole();
            limit = noRoleLimit || role == null ? -1 : parseInt(role.getRole_send_message_limit(), -1);
        } else {
            limit = 5;
        }
        // The counter is per group per month: the unique ids already sent, as a JSON array in
        // simpleDataCache.
        String key = "speak_" + bean.getGroupName() + "_" + bean.getYearMonthTime();
        JSONArray sent = JSON.parseArray(simpleDataCache.containsKey(key) ? simpleDataCache.get(key) : "[]");
        // An id already counted is never blocked and never counted twice, so resending the same
        // message passes. For example, in a frequency-1 group with 10 ids this month, a new id
        // gives false and an old id gives true.
        if (limit >= 0 && !sent.contains(bean.getUniqueId()) && sent.size() >= limit) {
            return false;
        }
        if (record && !sent.contains(bean.getUniqueId())) {
            sent.add(bean.getUniqueId());
            updateSimpleData(key, sent.toJSONString());
        }
        return true;
    }

    /**
     * Any failure, including a null string, gives the fallback. In CheckGroupSpeakBeans that
     * fallback is -1, meaning no limit.
     */
    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return fallback;
        }
    }

    /** How long messages in my own chat stay visible, e.g. "7" (days); "" without a limit. */
    public String getChatLongTime(boolean forMe, boolean detail, Object unused) {
        // For my own chat without userVisibleForMiyun, the user's own days are ignored. For
        // example, with days 7 and forMe false the result is "7". With forMe true, the flag off
        // and server days 30 it is "30". With none of these positive it is "".
        int days = forMe && !userVisibleForMiyun ? -1 : userVisibleDay;
        if (days <= 0 && securityConfig != null) {
            days = securityConfig.getChatVisibleDays();
        }
        return days > 0 ? String.valueOf(days) : "";
    }

    public long getWarningTipsTime() {
        return warningTipsTime;
    }

    public void setWarningTipsTime(long time) {
        warningTipsTime = time;
    }

    public boolean isSecurityAutoClose() {
        return securityAutoClose;
    }

    public void setSecurityAutoClose(boolean value) {
        securityAutoClose = value;
    }

    public boolean isClosePushWhenDesktopActive() {
        return closePushWhenDesktopActive;
    }

    public void setClosePushWhenDesktopActive(boolean value) {
        closePushWhenDesktopActive = value;
    }

    public boolean isHadGotoNotifyWeb() {
        return hadGotoNotifyWeb;
    }

    public void setHadGotoNotifyWeb(boolean value) {
        hadGotoNotifyWeb = value;
    }

    public boolean isNormalMessageSwitch() {
        // These two switches are stored per username and default to on.
        return prefs.getBoolean("normal_message_switch_" + username, true);
    }

    public void setNormalMessageSwitch(boolean on) {
        prefs.edit().putBoolean("normal_message_switch_" + username, on).apply();
    }

    public boolean isSipMessageSwitch() {
        return prefs.getBoolean("sip_message_switch_" + username, true);
    }

    public void setSipMessageSwitch(boolean on) {
        prefs.edit().putBoolean("sip_message_switch_" + username, on).apply();
    }

    public boolean isHadClosedSysTemNotify() {
        return hadClosedSysTemNotify;
    }

    public void setHadClosedSysTemNotify(boolean value) {
        hadClosedSysTemNotify = value;
    }

    public boolean isHadSysTemNotify() {
        return hadSysTemNotify;
    }

    public void setHadSysTemNotify(boolean value) {
        hadSysTemNotify = value;
    }

    public boolean getPrivacyRecvAndReadSwitch() {
        return privacyRecvAndReadSwitch;
    }

    public void setPrivacyRecvAndReadSwitch(boolean on) {
        privacyRecvAndReadSwitch = on;
    }

    public boolean getPrivacyDestroySwitch() {
        return privacyDestroySwitch;
    }

    public void setPrivacyDestroySwitch(boolean on) {
        privacyDestroySwitch = on;
    }

    public boolean getPrivacyShowSwitch() {
        return privacyShowSwitch;
    }

    public void setPrivacyShowSwitch(boolean on) {
        privacyShowSwitch = on;
    }

    public boolean getPrivacyMessageNoticeVoiceSwitch() {
        return privacyMessageNoticeVoice;
    }

    public void setPrivacyMessageNoticeVoice(boolean on) {
        privacyMessageNoticeVoice = on;
    }

    public boolean getSearchPhoneNum() {
        return searchPhoneNum;
    }

    public void setPrivacySearchPhoneNum(boolean on) {
        searchPhoneNum = on;
    }

    public boolean getSearchAsimId() {
        return searchAsimId;
    }

    public void setPrivacySearchAsimId(boolean on) {
        searchAsimId = on;
    }

    public void setPublicSwitch(boolean on) {
        publicSwitch = on;
    }

    public void setUserVisibleDay(int days) {
        userVisibleDay = days;
    }

    public void setUserVisibleForMiyun(boolean on) {
        userVisibleForMiyun = on;
    }

    public void setSecModeSwitchHide(boolean hide) {
        secModeSwitchHide = hide;
    }

    public void setPatternUnlockCode(String code) {
        patternUnlockCode = code;
    }

    /** MD5 of the app-lock unlock code; empty when the app is not locked. */
    String getPatternUnlockCode() {
        return patternUnlockCode;
    }

    public void setNoShotCount(long count) {
        noShotCount = count;
    }

    public void setRemoteDestroyCount(long count) {
        remoteDestroyCount = count;
    }

    public void setUnstableCount(long count) {
        unstableCount = count;
    }

    public void setSipCount(long count) {
        sipCount = count;
    }

    public void setIDNO(String idNO) {
        this.idNO = idNO;
    }

    // =========================================================================================
    // sign-up and password reset (app server, form POSTs; PROTOCOL.md section 5)
    // =========================================================================================

    private String appServerUrl(String path) throws AKStrException {
        // Every sign-up and reset call fails with AKStrException when no server is chosen.
        Server server = getServer();
        if (server == null) {
            throw new AKStrException("no server chosen");
        }
        return server.getSvrUrltype() + server.getAppSrvHost() + ":" + server.getAppSrvPort() + path;
    }

    /**
     * pairs alternate name and value. Values are URL-encoded as UTF-8 and a null value becomes
     * empty; names are used as given, and an odd last name is dropped. For example, form("a", "x
     * y", "b", null) gives "a=x+y&b=".
     */
    private static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                sb.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                        .append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], "utf-8"));
            }
        } catch (Exception e) {
            // The UTF-8 encoding always exists, so this wrap only turns the checked exception into
            // an unchecked one.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private <T> T post(String path, Class<T> type, String... pairs) throws AKStrException {
        // The helper's "conn_excp" marker and an empty reply both become the localized
        // check-connection message. Any other reply goes to Gson, whose parse errors reach the
        // caller.
        String reply = HttpURLTools.sendHttpsPost(appServerUrl(path), form(pairs));
        if ("conn_excp".equals(reply) || TextUtils.isEmpty(reply)) {
            throw new AKStrException(AppContextProvider.get().getString(R.string.check_connection));
        }
        return gson.fromJson(reply, type);
    }

    /** Sends the sign-up SMS code to phone; the result (with its request id) is kept. */
    public Observable<RequestSignUpResult> getRequestIdBeforeSign(String phone, int count) {
        return Observable.fromCallable(() -> {
            RequestSignUpResult result = post("/app/signup_req", RequestSignUpResult.class,
                    "phonenumber", phone, "send_count", String.valueOf(count));
            // The phone that was asked for fills in when the reply has none. The result is kept so
            // that doRealSignUp can add the created account's name.
            if (TextUtils.isEmpty(result.phone)) {
                result.phone = phone;
            }
            reqSignUpResult = result;
            return result;
        });
    }

    public Observable<BaseResponse> verifySMSCodeForSignUp(String reqId, String code) {
        return Observable.fromCallable(() -> post("/app/signup_verify", BaseResponse.class, "reqid", reqId, "smscode", code));
    }

    /** Creates the account; on success the next login is the first one after a sign-up. */
    public Observable<BaseResponse> doRealSignUp(SignUpBuilder b) {
        return Observable.fromCallable(() -> {
            // Not sent through post, because the raw reply is needed twice: as the returned
            // BaseResponse and as JSON for return_code, username and phone.
            String reply = HttpURLTools.sendHttpsPost(appServerUrl("/app/signup_submit"), form("reqid", b.reqId,
                    "username", b.userName, "password", b.password, "nickname", b.nickname, "keydata", b.keydata, "sn", b.sn,
                    "email", b.emailAddress, "wechat_nickname", b.weChatNickName, "bds_id", b.bdsId,
                    "thuraya_id", b.thurayaId, "whatsapp_id", b.whatsAppId));
            if ("conn_excp".equals(reply) || TextUtils.isEmpty(reply)) {
                throw new AKStrException(AppContextProvider.get().getString(R.string.check_connection));
            }
            BaseResponse response = gson.fromJson(reply, BaseResponse.class);
            JSONObject json = JSON.parseObject(reply);
            // Only a successful sign-up sets signUp and copies the created username and phone into
            // the kept request result.
            if (json.getIntValue("return_code") == 0) {
                signUp = true;
                if (reqSignUpResult != null) {
                    reqSignUpResult.userName = json.getString("username");
                    reqSignUpResult.phone = json.getString("phone");
                }
            }
            return response;
        });
    }

    /** Asks for a reset request and sends its SMS code to phone; the result is kept. */
    public Observable<ResetPwdData> getRequestAndSMSCodeForResetPwd(String phone, int count) {
        return Observable.fromCallable(() -> {
            // Step one is a GET on the reset path with the access token, to obtain a request id. A
            // non-zero code there is returned at once and nothing is kept.
            byte[] first = HttpURLTools.getBytesFromHttpsUrl(appServerUrl("/app/reset_pwd_req"), 15000, getAccessToken(), null);
            if (first == null) {
                throw new AKStrException(AppContextProvider.get().getString(R.string.check_connection));
            }
            ResetPwdData req = gson.fromJson(new String(first, StandardCharsets.UTF_8), ResetPwdData.class);
            if (req.returnCode != 0) {
                return req;
            }
            // Step two POSTs the request id and phone to the same path. The reply does not echo
            // them, so they are copied in before the result is kept. count only appears in the
            // log.
            ResetPwdData sent = post("/app/reset_pwd_req", ResetPwdData.class, "reqid", req.reqId, "phonenumber", phone);
            sent.reqId = req.reqId;
            sent.phone = phone;
            Log.i(TAG, "reset code request " + count + " for " + phone + ":" + sent.returnCode);
            mReqsetPwdData = sent;
            return sent;
        });
    }

    public Observable<BaseResponse> verifySMSCodeForResetPwd(String reqId, String code) {
        return Observable.fromCallable(() -> post("/app/reset_pwd_verify", BaseResponse.class, "reqid", reqId, "smscode", code));
    }

    public Observable<ResetPwdData> doResetPwd(String reqId, String pwd) {
        return Observable.fromCallable(() -> {
            ResetPwdData result = post("/app/reset_pwd_submit", ResetPwdData.class, "reqid", reqId, "password", pwd);
            // The request id is copied into the result for the caller, as in the request step.
            result.reqId = reqId;
            return result;
        });
    }

    /**
     * Looks the current server up again at discoverIp (host:port); on subscription the server
     * found becomes current (save) and effective. Null without an address.
     */
    public Observable<Server> startDiscover(String discoverIp, boolean save, boolean effective) {
        // Returns null, not an empty Observable, so the caller must check it before subscribing.
        if (TextUtils.isEmpty(discoverIp)) {
            return null;
        }
        return Observable.fromCallable(() -> {
            byte[] data = HttpURLTools.getBytesFromHttpsUrl("https://" + discoverIp + "/app/get_server_https?server_id="
                    + URLEncoder.encode(getServerId(), "utf-8"), 15000, null, null);
            if (data == null) {
                throw new AKStrException("discovery not reachable");
            }
            JSONObject reply = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
            JSONObject error = reply.getJSONObject("error");
            // Only error code -1 together with a server object counts as success here. Anything
            // else throws with the server's description, or with "bad discovery reply" when there
            // is no error object.
            if (error == null || error.getIntValue("code") != -1 || reply.getJSONObject("server") == null) {
                throw new AKStrException(error == null ? "bad discovery reply" : error.getString("description"));
            }
            Server server = Server.loads(reply.getJSONObject("server").toJSONString());
            Server old = getServer();
            if (old != null) {
                // The previous user input is carried over, so getDiscoveryId keeps returning what
                // the user typed.
                server.setUserInput(old.getUserInput());
            }
            // effective is set whether or not the server is saved. Without save the server is only
            // returned.
            server.setEffective(effective);
            if (save) {
                setAndSaveServerInfo(server);
            }
            return server;
        });
    }

    // =========================================================================================
    // nested types
    // =========================================================================================

    /** The login configuration: the current server and this device's id. */
    public static class LoginCfg {
        /**
         * Package-private so that AccountManager can set it directly. setServer changes only this
         * object, not the stored server.
         */
        Server server;
        String uuid;

        public Server getServer() {
            return server;
        }

        public void setServer(Server server) {
            this.server = server;
        }

        public String getUuid() {
            return uuid;
        }
    }

    /** The enterprise chosen in the enterprise chooser. */
    public static class EnterpriseCfg {
        /**
         * setCurrentEnterpriseInfo only changes memory; AccountManager.saveEnterpriseInfo also
         * persists the choice.
         */
        EnterpriseInfo currentEnterpriseInfo;

        public EnterpriseInfo getCurrentEnterpriseInfo() {
            return currentEnterpriseInfo;
        }

        public void setCurrentEnterpriseInfo(EnterpriseInfo info) {
            currentEnterpriseInfo = info;
        }
    }

    /** An upgrade offered by the update check: from lastVersion to targetVersion. */
    public static class UpdateStrategy {
        /**
         * Final fields set by the constructor. The cached copy is written and read back through
         * Gson.
         */
        private final String lastVersion;
        private final String targetVersion;
        private final long upgradeStrategyId;

        public UpdateStrategy(String lastVersion, String targetVersion, long upgradeStrategyId) {
            this.lastVersion = lastVersion;
            this.targetVersion = targetVersion;
            this.upgradeStrategyId = upgradeStrategyId;
        }

        public String getLastVersion() {
            return lastVersion;
        }

        public String getTargetVersion() {
            return targetVersion;
        }

        public long getUpgradeStrategyId() {
            return upgradeStrategyId;
        }
    }

    /** A box asking to connect to this one. */
    public static class ConnectRequest {
        /**
         * Wraps the requesting box's server id in a Notice, the only data a request carries here.
         */
        private final Notice notice;

        public ConnectRequest(String serverId) {
            notice = new Notice(serverId);
        }

        public Notice getNotice() {
            return notice;
        }

        public static class Notice {
            private final String serverId;

            Notice(String serverId) {
                this.serverId = serverId;
            }

            public String getServerId() {
                return serverId;
            }
        }
    }
}
