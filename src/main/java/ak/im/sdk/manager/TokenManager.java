package ak.im.sdk.manager;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.packet.IQ;

import ak.im.module.Server;
import ak.im.utils.Log;
import iq.ManagerIQ;

/**
 * 上传凭证管理: asks the server for permission to upload a file to its file store.
 */
public class TokenManager {
    private static final String TAG = "TokenManager";

    /**
     * Where a seaweedfs upload goes: the upload URL, the file id (the file's download key) and the
     * token sent with the upload.
     */
    public static class SeaweedToken {
        private final String uploadUrl;
        private final String fid;
        private final String token;

        public SeaweedToken(String uploadUrl, String fid, String token) {
            this.uploadUrl = uploadUrl;
            this.fid = fid;
            this.token = token;
        }

        public String getUploadUrl() {
            return uploadUrl;
        }

        public String getFid() {
            return fid;
        }

        public String getToken() {
            return token;
        }
    }

    private static final class Holder {
        private static final TokenManager INSTANCE = new TokenManager();
    }

    public static TokenManager getSingleton() {
        return Holder.INSTANCE;
    }

    private TokenManager() {
    }

    /**
     * Blocking; null when the server refused or could not be reached.
     */
    public SeaweedToken getSeaweedUploadTokenFromServer(String userName, long total, Akeychat.ChatType chatType, int attType) {
        Akeychat.UploadTokenResponse response = requestToken(userName, chatType, total, attType, "seaweedfs");
        return response == null ? null : new SeaweedToken(response.getUploadUrl(), response.getFid(), response.getToken());
    }

    /**
     * Blocking; the token for the server's file store, or null when refused or unreachable. All
     * arguments may be empty (name null, chatType null, total 0, attType -1) for a plain upload.
     */
    public String getUploadToken(String name, Akeychat.ChatType chatType, long total, int attType) {
        Server server = AccountManager.getInstance().getServer();
        Akeychat.UploadTokenResponse response = requestToken(name, chatType, total, attType,
                server == null ? "" : server.getCloudFS());
        return response == null ? null : response.getToken();
    }

    private static Akeychat.UploadTokenResponse requestToken(String name, Akeychat.ChatType chatType, long total,
                                                             int attType, String cloudFs) {
        Akeychat.UploadTokenRequest.Builder request = Akeychat.UploadTokenRequest.newBuilder()
                .setName(name == null ? "" : name)
                .setTotal(total)
                .setAttType(attType)
                .setCloudFs(cloudFs == null ? "" : cloudFs);
        if (chatType != null) {
            request.setChatType(chatType);
        }
        try {
            Akeychat.UploadTokenResponse response = Akeychat.UploadTokenResponse.parseFrom(
                    ManagerIQ.query("upload.token", IQ.Type.get, request.build()));
            if (response.getResult().getReturnCode() != 0) {
                Log.w(TAG, "upload token refused:" + response.getResult().getDescription());
                return null;
            }
            return response;
        } catch (Exception e) {
            Log.w(TAG, "upload token failed:" + e.getMessage());
            return null;
        }
    }
}
