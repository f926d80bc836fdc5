package ak.im.sdk.manager;

import org.pjsip.pjsua2.app.SipCall;
import org.pjsip.pjsua2.app.VoIpManager;

/**
 * 通话管理: tells who is on the line in the current VoIP call.
 */
public class CallManager {

    private static final class Holder {
        private static final CallManager INSTANCE = new CallManager();
    }

    public static CallManager getInstance() {
        return Holder.INSTANCE;
    }

    private CallManager() {
    }

    /**
     * The user name of the peer in the ongoing call, or null when no call is running.
     */
    public String getmCurrentCallUser() {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        return call == null ? null : call.getCallUsername();
    }
}
