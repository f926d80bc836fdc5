package host;

import ak.im.sdk.manager.CallBackManager;

/** A screen that hosts the login flow and follows network changes (registered with CallBackManager). */
public interface BaseActivityHost extends CallBackManager.NetChangedCallBack {
}
