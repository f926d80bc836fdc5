/*
 * Answers two questions about connectivity from the system ConnectivityManager, reached through
 * the context that AppContextProvider supplies; with no context, both answers are false.
 * isNetWorkAvailableInPhysical scans every network for one that has internet capability over
 * Wi-Fi, cellular or Ethernet. isNetWorkAvailable checks only the default network, whatever its
 * transport, and logs when it is down.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import ak.im.utils.Log;
import app.AppContextProvider;

/** Whether the device has a network. */
public final class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    private NetworkUtils() {
    }

    /** True when a real link (Wi-Fi, cellular, Ethernet; not only a VPN) is connected. */
    public static boolean isNetWorkAvailableInPhysical() {
        ConnectivityManager cm = manager();
        if (cm == null) {
            return false;
        }
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // The VPN test comes first, so a network that has TRANSPORT_VPN is rejected even if it
            // also names Wi-Fi or cellular.
            if (caps != null && !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) {
                return true;
            }
        }
        return false;
    }

    /** True when the default network is up (any transport). */
    public static boolean isNetWorkAvailable() {
        ConnectivityManager cm = manager();
        if (cm == null) {
            return false;
        }
        Network active = cm.getActiveNetwork();
        // getNetworkCapabilities can return null for a network that has just gone away, so a null
        // here counts as no network.
        NetworkCapabilities caps = active == null ? null : cm.getNetworkCapabilities(active);
        boolean up = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (!up) {
            Log.d(TAG, "no usable network");
        }
        return up;
    }

    private static ConnectivityManager manager() {
        Context context = AppContextProvider.get();
        return context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }
}
