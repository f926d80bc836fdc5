// Stands in for libzt's ZeroTierEventListener (ZeroTier libzt Java binding, native, not served):
// receives the events of the ZeroTier node.
package com.zerotier.libzt;

public interface ZeroTierEventListener {
    void onZeroTierEvent(long id, int eventCode);
}
