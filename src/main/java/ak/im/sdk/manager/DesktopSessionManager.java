/*
 * Asks the server, through a blocking query, to drop one session from the user's desktop client
 * list, and reports the outcome as a string.
 */
package ak.im.sdk.manager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;

import ak.im.utils.Log;
import iq.ManagerIQ;

/**
 * 桌面端会话管理: the sessions listed on the user's desktop (PC) client.
 */
public class DesktopSessionManager {
    private static final String TAG = "DesktopSessionManager";

    private static final class Holder {
        private static final DesktopSessionManager INSTANCE = new DesktopSessionManager();
    }

    public static DesktopSessionManager getInstance() {
        return Holder.INSTANCE;
    }

    private DesktopSessionManager() {
    }

    /**
     * Blocking removal of one session from the desktop client's list.
     *
     * @return "success", or the reason it failed
     */
    public String deleteDesktopSessions(String sessionId) {
        // A null id is sent as the empty string, since protobuf setters reject null.
        Akeychat.DesktopSessionDeleteRequest request = Akeychat.DesktopSessionDeleteRequest.newBuilder()
                .setSessionId(sessionId == null ? "" : sessionId)
                .build();
        try {
            Akeychat.OpBaseResult result = Akeychat.OpBaseResult.parseFrom(
                    ManagerIQ.query("desktop.session.delete", IQ.Type.set, request));
            // Return code 0 gives "success". Any other code returns the server's description, and
            // any thrown error gives "failed".
            if (result.getReturnCode() == 0) {
                return "success";
            }
            Log.w(TAG, "delete desktop session refused:" + result.getDescription());
            return result.getDescription();
        } catch (Exception e) {
            Log.w(TAG, "delete desktop session failed:" + e.getMessage());
            return "failed";
        }
    }
}
