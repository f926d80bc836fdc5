/*
 * Request body for registering with a server, written by Gson under the keys given in
 * @SerializedName. The constructor fills in the fixed product type and device system, plus the app
 * version and the login config's UUID from AccountManager. serverId, url and nodeData stay null
 * until the caller sets them.
 */
package feedback;

import ak.im.sdk.manager.AccountManager;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class ServerRegisterRequest {
    @SerializedName("productType")
    private String productType;
    @SerializedName("deviceSystem")
    private String deviceSystem;
    @SerializedName("ver")
    private String ver;
    @SerializedName("serverId")
    private String serverId;
    @SerializedName("url")
    private String url;
    @SerializedName("nodeData")
    private List<NodeDetectScore> nodeData;
    @SerializedName("serialNumber")
    private String serialNumber;

    /**
     * Reads AccountManager at construction, so getmLoginCfg() must return a config by then, or
     * this throws a NullPointerException.
     */
    public ServerRegisterRequest() {
        productType = "enterprise";
        deviceSystem = "android";
        ver = AccountManager.getInstance().getVersion();
        serialNumber = AccountManager.getInstance().getmLoginCfg().getUuid();
    }

    public String getDeviceSystem() {
        return deviceSystem;
    }

    public List<NodeDetectScore> getNodeData() {
        return nodeData;
    }

    public String getProductType() {
        return productType;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getServerId() {
        return serverId;
    }

    public String getUrl() {
        return url;
    }

    public String getVer() {
        return ver;
    }

    public void setDeviceSystem(String deviceSystem) {
        this.deviceSystem = deviceSystem;
    }

    public void setNodeData(List<NodeDetectScore> nodeData) {
        this.nodeData = nodeData;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setVer(String ver) {
        this.ver = ver;
    }
}
