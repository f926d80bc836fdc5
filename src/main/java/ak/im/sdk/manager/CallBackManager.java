/*
 * Watches the system's network callbacks and, when the connected state flips, tells every
 * registered NetChangedCallBack on the main thread. Listening starts with the first registration
 * and stops when the last callback is removed, so no system callback is held while nobody listens.
 * lastConnected is sampled when listening starts and filters out reports that leave the state
 * unchanged.
 */
package ak.im.sdk.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

import ak.application.AKApplication;
import ak.im.utils.Log;

/**
 * 回调管理: tells registered screens when the network changes (a network comes up or goes away).
 */
public class CallBackManager {
    private static final String TAG = "CallBackManager";

    /**
     * Implemented by screens that react to network changes; called on the main thread.
     */
    public interface NetChangedCallBack {
        void onChange();
    }

    private static final class Holder {
        private static final CallBackManager INSTANCE = new CallBackManager();
    }

    public static CallBackManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Copy-on-write, so the main-thread loop iterates over a snapshot, and a callback may
     * unregister itself during onChange without disturbing the loop.
     */
    private final CopyOnWriteArrayList<NetChangedCallBack> netCallBacks = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null while not listening; register and unregister are synchronized around it.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Volatile because it is written from the system's callback thread as well as from the
     * registering thread.
     */
    private volatile boolean lastConnected;

    private CallBackManager() {
    }

    public synchronized void registerNetChangedCallBack(NetChangedCallBack callBack) {
        // Null and repeated callbacks are ignored, so each callback is told once per change.
        if (callBack == null || netCallBacks.contains(callBack)) {
            return;
        }
        netCallBacks.add(callBack);
        // This also retries listening after an earlier attempt found no service or lacked
        // permission, because both cases leave networkCallback null.
        if (networkCallback == null) {
            listenNetwork();
        }
    }

    public synchronized void unregisterNetChangedCallBack(NetChangedCallBack callBack) {
        netCallBacks.remove(callBack);
        if (netCallBacks.isEmpty() && networkCallback != null) {
            ConnectivityManager cm = getConnectivityManager();
            if (cm != null) {
                try {
                    cm.unregisterNetworkCallback(networkCallback);
                } catch (Exception e) {
                    Log.w(TAG, "unregister network callback failed:" + e.getMessage());
                }
            }
            // Cleared even when unregistering threw, so the next registration starts a new
            // listener.
            networkCallback = null;
        }
    }

    private void listenNetwork() {
        ConnectivityManager cm = getConnectivityManager();
        if (cm == null) {
            Log.w(TAG, "no connectivity service, net changes are not watched");
            return;
        }
        // Sampled before registering, so the onAvailable the system sends at once for a network
        // that is already up matches this value and is dropped.
        lastConnected = isConnected(cm);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                dispatchChange(cm);
            }

            @Override
            public void onLost(Network network) {
                dispatchChange(cm);
            }
        };
        try {
            cm.registerNetworkCallback(new NetworkRequest.Builder().build(), networkCallback);
        } catch (SecurityException e) {
            Log.w(TAG, "no permission to watch the network:" + e.getMessage());
            networkCallback = null;
        }
    }

    /**
     * Only a real change of the connected state is passed on; the callback the system sends at
     * registration for the network already up is not.
     */
    private void dispatchChange(ConnectivityManager cm) {
        boolean connected = isConnected(cm);
        // Example: connected at start gives true. Losing wifi with no other network gives false,
        // which is dispatched. A later onAvailable gives true, which is dispatched. A second
        // onAvailable while still connected is dropped.
        if (connected == lastConnected) {
            return;
        }
        lastConnected = connected;
        Log.i(TAG, "network connected:" + connected + ", callbacks:" + netCallBacks.size());
        mainHandler.post(() -> {
            for (NetChangedCallBack callBack : netCallBacks) {
                callBack.onChange();
            }
        });
    }

    @SuppressWarnings("deprecation")
    private static boolean isConnected(ConnectivityManager cm) {
        // With no active network the info is null, which counts as disconnected.
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private static ConnectivityManager getConnectivityManager() {
        Context context = AKApplication.appContext;
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
