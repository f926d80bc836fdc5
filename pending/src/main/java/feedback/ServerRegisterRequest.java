package feedback;

import ak.im.sdk.manager.AccountManager;

import java.util.List;

import s6.c_2;

/**
 * Request body. productType, deviceSystem, ver and serialNumber are filled at construction.
 * serverId, url and nodeData stay null until their setters are called.
 */
public class ServerRegisterRequest {
    @c_2("productType")
    private String productType;
    @c_2("deviceSystem")
    private String deviceSystem;
    @c_2("ver")
    private String ver;
    @c_2("serverId")
    private String serverId;
    @c_2("url")
    private String url;
    @c_2("nodeData")
    private List<NodeDetectScore> nodeData;
    @c_2("serialNumber")
    private String serialNumber;

    /**
     * Reads AccountManager during construction, so the login configuration must already exist when
     * this object is created.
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
