package ak.im.sdk.manager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;

import ak.im.utils.Log;
import iq.ManagerIQ;

/**
 * 群签到管理: daily sign-in ("check-in") of group members.
 */
public class MucSignInManager {
    private static final String TAG = "MucSignInManager";
    /** Return code of a sign-in when the user has already signed in to the group today. */
    public static final int ALREADY_SIGNED_CODE = 20001;

    private static final class Holder {
        private static final MucSignInManager INSTANCE = new MucSignInManager();
    }

    public static MucSignInManager getInstance() {
        return Holder.INSTANCE;
    }

    private MucSignInManager() {
    }

    /**
     * Blocking sign-in of the current user to a group.
     *
     * @param groupSimpleName the group's simple name
     * @param autoSign        true when the app signs in by itself on opening the group
     * @return the server's answer, or null when it could not be reached
     */
    public Akeychat.MucSignInResponse signIn(String groupSimpleName, boolean autoSign) {
        Akeychat.MucSignInRequest request = Akeychat.MucSignInRequest.newBuilder()
                .setMucRoomName(groupSimpleName)
                .setAutoSign(autoSign)
                .build();
        try {
            return Akeychat.MucSignInResponse.parseFrom(ManagerIQ.query("mucsignin.signin", IQ.Type.set, request));
        } catch (Exception e) {
            Log.w(TAG, "sign in to " + groupSimpleName + " failed:" + e.getMessage());
            return null;
        }
    }

    /**
     * Blocking query of one member's sign-in records in a group; null when the server could not be
     * reached.
     */
    public Akeychat.MucSignInRecordResponse getSingleSignDataFromServer(String groupSimpleName, String userName) {
        Akeychat.MucSignInRecordRequest request = Akeychat.MucSignInRecordRequest.newBuilder()
                .setMucRoomName(groupSimpleName)
                .setUsername(userName)
                .build();
        try {
            return Akeychat.MucSignInRecordResponse.parseFrom(ManagerIQ.query("mucsignin.records", IQ.Type.get, request));
        } catch (Exception e) {
            Log.w(TAG, "sign-in records of " + userName + " failed:" + e.getMessage());
            return null;
        }
    }
}
