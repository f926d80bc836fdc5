// Stands in for libzt's ZeroTier (ZeroTier libzt Java binding; a native virtual-network engine that
// cannot run here). The node "starts" and tells its listener so, but no ZeroTier network can be
// reached from this host: every join is answered with EVENT_NETWORK_NOT_FOUND, never a ready event.
package com.zerotier.libzt;

import android.util.Log;

public class ZeroTier {
    public static final int EVENT_NODE_ONLINE = 201;
    public static final int EVENT_NODE_OFFLINE = 202;
    public static final int EVENT_NETWORK_NOT_FOUND = 210;
    public static final int EVENT_NETWORK_READY_IP4 = 215;
    public static final int EVENT_NETWORK_READY_IP6 = 216;
    public static final int EVENT_NETWORK_READY_IP4_IP6 = 217;
    public static final int EVENT_NETWORK_DOWN = 218;

    private static final String TAG = "ZeroTier";
    private static ZeroTierEventListener listener;
    private static String path;
    private static int port;

    public static synchronized void start(String configPath, ZeroTierEventListener eventListener, int servicePort) {
        path = configPath;
        listener = eventListener;
        port = servicePort;
        Log.i(TAG, "node started at " + configPath + ", port " + servicePort + " (no ZeroTier network reachable here)");
        listener.onZeroTierEvent(0L, EVENT_NODE_ONLINE);
    }

    public static synchronized void join(long networkId) {
        if (listener == null) {
            Log.w(TAG, "join " + Long.toHexString(networkId) + " before start");
            return;
        }
        listener.onZeroTierEvent(networkId, EVENT_NETWORK_NOT_FOUND);
    }

    public static synchronized void restart() {
        if (listener == null) {
            Log.w(TAG, "restart before start");
            return;
        }
        listener.onZeroTierEvent(0L, EVENT_NODE_OFFLINE);
        start(path, listener, port);
    }

    public static void enable_log(int level) {
        Log.i(TAG, "log level " + level);
    }
}
