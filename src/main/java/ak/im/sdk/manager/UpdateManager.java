/*
 * Checks the app server of the current server for a newer app version and keeps the last answer in
 * LiveData for the screens that offer the upgrade, along with a flag telling whether the upgrade
 * was already offered automatically. checkUpdate reads the server and version on the calling
 * thread, fetches and parses the reply on an IO thread, and then caches the upgrade strategy in
 * AccountManager or publishes the answer. getBigVersion and compareVersion work on dotted version
 * strings without touching the server.
 */
package ak.im.sdk.manager;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import ak.im.module.Server;
import ak.im.module.UpdateBean;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's update check against the current server's app server; the last answer is published
 * as LiveData for the screens that offer the upgrade.
 */
public class UpdateManager {
    private static final String TAG = "UpdateManager";
    private static final UpdateManager instance = new UpdateManager();

    public static UpdateManager getInstance() {
        return instance;
    }

    private final MutableLiveData<UpdateBean> updateBeanLiveData = new MutableLiveData<>();
    /**
     * A plain field, set by callers through setHasShownAuto; nothing in this class resets it.
     */
    private boolean hasShownAuto;

    private UpdateManager() {
    }

    public LiveData<UpdateBean> getUpdateBeanLiveData() {
        return updateBeanLiveData;
    }

    /** The upgrade was offered automatically once already. */
    public boolean getHasShownAuto() {
        return hasShownAuto;
    }

    public void setHasShownAuto(boolean shown) {
        hasShownAuto = shown;
    }

    /**
     * Asks the app server (of serverId, the current one when null) for a newer version, in the
     * background; with onlyIfNew an answer without an upgrade is not published.
     */
    public void checkUpdate(boolean onlyIfNew, String serverId) {
        // The server and the version are read once, before the background work starts, so the
        // request uses the values current at call time.
        Server server = AccountManager.getInstance().getServer();
        if (server == null) {
            Log.w(TAG, "no server, no update check");
            return;
        }
        String version = AccountManager.getInstance().getVersion();
        Observable.fromCallable(() -> {
            // The host and port come from the server; serverId and version are URL-encoded; a null
            // serverId falls back to the server's enterprise id.
            String url = server.getSvrUrltype() + server.getAppSrvHost() + ":" + server.getAppSrvPort()
                    + "/app/check_update?platform=android&version=" + URLEncoder.encode(version, "utf-8")
                    + "&server_id=" + URLEncoder.encode(serverId == null ? server.getEnterpriseId() : serverId, "utf-8");
            byte[] data = HttpURLTools.getBytesFromHttpsUrl(url, 15000, AccountManager.getInstance().getAccessToken(), null);
            // A missing reply becomes an error, so the error handler below logs it and nothing is
            // published.
            if (data == null) {
                throw new IllegalStateException("update check not answered");
            }
            return new String(data, StandardCharsets.UTF_8);
        }).subscribeOn(Schedulers.io()).subscribe(reply -> {
            JSONObject json = JSON.parseObject(reply);
            // A non-zero return_code is logged with the server's description and ends the check
            // without publishing anything.
            if (json.getIntValue("return_code") != 0) {
                Log.w(TAG, "update check refused:" + json.getString("description"));
                return;
            }
            UpdateBean bean = new Gson().fromJson(reply, UpdateBean.class);
            // When an upgrade is offered, the strategy is cached with the version that was
            // checked, the target version and upgrade_strategy_id before the answer is published.
            // When no upgrade is offered, the answer is still published unless onlyIfNew is set.
            if (bean.getUpgrade() != 0) {
                AccountManager.getInstance().cacheUpdateStrategy(new AccountManager.UpdateStrategy(version,
                        bean.getTargetVersion(), json.getLongValue("upgrade_strategy_id")));
            } else if (onlyIfNew) {
                return;
            }
            // postValue is used because this callback runs on the IO thread.
            updateBeanLiveData.postValue(bean);
        }, e -> Log.w(TAG, "update check failed:" + e.getMessage()));
    }

    /** The major.minor part of a version: "5.2.13" gives "5.2". */
    public String getBigVersion(String version) {
        if (TextUtils.isEmpty(version)) {
            return "";
        }
        String[] parts = version.split("\\.");
        // A version with fewer than two parts is returned whole: "5" gives "5".
        return parts.length < 2 ? version : parts[0] + "." + parts[1];
    }

    /** Compares dotted versions part by part as numbers: negative, 0 or positive. */
    public int compareVersion(String a, String b) {
        String[] pa = a == null ? new String[0] : a.split("\\.");
        String[] pb = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            int x = i < pa.length ? leadingNumber(pa[i]) : 0;
            int y = i < pb.length ? leadingNumber(pb[i]) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    /**
     * Only the leading digits count: "3beta" gives 3, and "rc1" or "" gives 0. A digit run beyond
     * the int range makes parseInt throw.
     */
    private static int leadingNumber(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
