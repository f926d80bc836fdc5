/*
 * Places a one-to-one call. makeCall checks for a missing user, off-server mode and a lost
 * network, in that order, and stops with a log, a dialog or a toast; otherwise it opens the call
 * screen through VoIpManager.
 */
package ak.im.utils;

import ak.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.AccountManager;
import ak.im.ui.activity.ActivityBaseApi;
import network.NetworkUtils;
import org.pjsip.pjsua2.app.VoIpManager;

/** Calls a contact (type 1 voice, 2 video) through the VoIP engine. */
public class CallHelper {
    private final ActivityBaseApi base;
    private final User user;
    private final int type;

    public CallHelper(ActivityBaseApi base, User user, int type) {
        this.base = base;
        this.user = user;
        this.type = type;
    }

    public void makeCall() {
        if (user == null) {
            Log.w("CallHelper", "no user to call");
            return;
        }
        if (AccountManager.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(base.getActivity());
            return;
        }
        if (!NetworkUtils.isNetWorkAvailable()) {
            base.showToast(base.getActivity().getString(R.string.check_connection));
            return;
        }
        // Only type 2 gives video; any other value goes out as audio, and the raw type is passed
        // along unchanged.
        VoIpManager.getInstance().startCallActivity(user.getName(), "", type == 2 ? "video_p2p" : "audio_p2p", type);
    }
}
