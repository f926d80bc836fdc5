package ak.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * SeaweedFS 上传凭证：分配的文件 id、存储服务器地址和授权 token
 */
public class SeaweedToken {
    @SerializedName("fid")
    private String fid;
    @SerializedName("url")
    private String url;
    @SerializedName("auth")
    private String auth;

    public String getFid() {
        return fid;
    }

    public String getUrl() {
        return url;
    }

    public String getAuth() {
        return auth;
    }
}
