package zt;

import com.zerotier.libzt.ZeroTier;
import com.zerotier.libzt.ZeroTierEventListener;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ak.im.utils.Log;

/** Follows the ZeroTier events and remembers which networks have an address (are ready). */
public class ZtListener implements ZeroTierEventListener {
    private static final String TAG = "ZtListener";

    private final Set<Long> readyNetworks = ConcurrentHashMap.newKeySet();

    /** The network joined last (set by the caller after the join). */
    public long currentNetworkId;

    @Override
    public void onZeroTierEvent(long id, int eventCode) {
        Log.i(TAG, "zt event " + eventCode + " for " + Long.toHexString(id));
        if (eventCode == ZeroTier.EVENT_NETWORK_READY_IP4 || eventCode == ZeroTier.EVENT_NETWORK_READY_IP6
                || eventCode == ZeroTier.EVENT_NETWORK_READY_IP4_IP6) {
            readyNetworks.add(id);
        } else if (eventCode == ZeroTier.EVENT_NETWORK_DOWN) {
            readyNetworks.remove(id);
        }
    }

    public boolean isNetworkReady(long networkId) {
        return readyNetworks.contains(networkId);
    }
}
