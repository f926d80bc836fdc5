package ak.im.sdk.manager;

import android.content.Context;
import android.text.TextUtils;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ak.im.module.EnterpriseInfo;
import ak.im.module.OrganizationBean;
import ak.im.module.Server;
import ak.im.utils.Log;
import app.AppContextProvider;
import io.reactivex.Observable;
import iq.ManagerIQ;

/**
 * The enterprise (server) chosen in the enterprise chooser, the server found but not chosen yet,
 * and the enterprise's departments.
 */
public class EnterpriseManager {
    private static final String TAG = "EnterpriseManager";
    private static final EnterpriseManager instance = new EnterpriseManager();

    public static EnterpriseManager getInstance() {
        return instance;
    }

    /** The server the chooser found, until it is chosen. */
    public Server mTmpServer;
    private EnterpriseInfo mCurrentEnterpriseInfo;
    private boolean usingLocalAddress;
    private final Map<String, OrganizationBean> organizations = new ConcurrentHashMap<>();

    private EnterpriseManager() {
    }

    /** The discovery address the user typed in by hand ("" when none). */
    public static String getLocalEnterpriseIPAddress() {
        return AppContextProvider.get().getSharedPreferences("enterprise_config", Context.MODE_PRIVATE)
                .getString("enterpriser_info_key", "");
    }

    public Server getTmpServer() {
        return mTmpServer;
    }

    public EnterpriseInfo getCurrentEnterpriseInfo() {
        if (mCurrentEnterpriseInfo == null) {
            mCurrentEnterpriseInfo = AccountManager.getInstance().getmEnterpriseCfg().getCurrentEnterpriseInfo();
        }
        if (mCurrentEnterpriseInfo == null && AccountManager.getInstance().getServer() != null) {
            // a server chosen without the chooser (restored, scanned): its own enterprise data
            mCurrentEnterpriseInfo = toInfo(AccountManager.getInstance().getServer());
        }
        return mCurrentEnterpriseInfo;
    }

    public void setmCurrentEnterpriseInfo(EnterpriseInfo info) {
        mCurrentEnterpriseInfo = info;
    }

    /** The found server becomes the current one, with its enterprise; both are stored. */
    public void chooseEnterprise(EnterpriseInfo info) {
        mCurrentEnterpriseInfo = info;
        usingLocalAddress = false;
        AccountManager am = AccountManager.getInstance();
        am.saveEnterpriseInfo(info);
        Server server = mTmpServer != null ? mTmpServer : am.getServer();
        if (server != null) {
            am.setAndSaveServerInfo(server);
        }
        Log.i(TAG, "chosen enterprise:" + info);
    }

    /** The enterprise data of a found server (which is kept as the found one). */
    public EnterpriseInfo parseEnterpriseInfo(Server server) {
        mTmpServer = server;
        return toInfo(server);
    }

    private static EnterpriseInfo toInfo(Server server) {
        EnterpriseInfo info = new EnterpriseInfo();
        if (server != null) {
            info.enterpriseID = server.getEnterpriseId();
            info.enterpriseName = server.getEnterpriseName();
            info.enterpriseLogoUrl = server.getEnterpriseLogo();
            info.discoverServerIP = server.getDiscoverServerIP();
        }
        return info;
    }

    /**
     * Switches the enterprise's discovery to the address the user typed in, once; false when there
     * is none or it is in use already.
     */
    public boolean changeCurrentDomain() {
        String local = getLocalEnterpriseIPAddress();
        EnterpriseInfo info = getCurrentEnterpriseInfo();
        if (usingLocalAddress || TextUtils.isEmpty(local) || info == null || local.equals(info.discoverServerIP)) {
            return false;
        }
        info.discoverServerIP = local;
        usingLocalAddress = true;
        return true;
    }

    // ---- departments ----

    /** Loads the enterprise's departments after login. */
    public void initOrganizations() {
        try {
            inflateOrganizationData(fetchOrganizations(), true);
        } catch (Exception e) {
            Log.w(TAG, "departments not loaded:" + e.getMessage());
        }
    }

    public Observable<ArrayList<OrganizationBean>> queryOrganizationFromServer() {
        return Observable.fromCallable(this::fetchOrganizations);
    }

    private ArrayList<OrganizationBean> fetchOrganizations() throws Exception {
        Akeychat.OrganizationListResponse response = Akeychat.OrganizationListResponse.parseFrom(
                ManagerIQ.query("org.list", IQ.Type.get, null));
        if (response.getResult().getReturnCode() != 0) {
            throw new IllegalStateException(response.getResult().getDescription());
        }
        ArrayList<OrganizationBean> list = new ArrayList<>();
        for (Akeychat.OrganizationInfo o : response.getDepartmentsList()) {
            OrganizationBean bean = new OrganizationBean();
            bean.mId = o.getId();
            bean.mParentId = o.getParentId();
            bean.mDepartment = o.getName();
            list.add(bean);
        }
        return list;
    }

    /** Keeps the departments (replacing the known ones with clear). */
    public void inflateOrganizationData(ArrayList<OrganizationBean> list, boolean clear) {
        if (clear) {
            organizations.clear();
        }
        for (OrganizationBean bean : list) {
            organizations.put(bean.mId, bean);
        }
    }

    public OrganizationBean getOrganizationById(String id) {
        return id == null ? null : organizations.get(id);
    }

    /** The departments directly under parentId ("0" is the top). */
    List<OrganizationBean> getSubOrganizations(String parentId) {
        List<OrganizationBean> list = new ArrayList<>();
        for (OrganizationBean bean : organizations.values()) {
            String parent = TextUtils.isEmpty(bean.mParentId) ? "0" : bean.mParentId;
            if (parent.equals(parentId)) {
                list.add(bean);
            }
        }
        return list;
    }
}
