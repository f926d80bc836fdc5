/*
 * Public mutable fields describing the selected enterprise. toString prints all four fields,
 * including the discovery server address.
 */
package ak.im.module;

/**
 * 当前选择的企业（服务器）信息
 */
public class EnterpriseInfo {
    public String enterpriseID;
    public String enterpriseName;
    public String enterpriseLogoUrl;
    public String discoverServerIP;

    @Override
    public String toString() {
        return "EnterpriseInfo{enterpriseID='" + enterpriseID + "', enterpriseName='" + enterpriseName
                + "', enterpriseLogoUrl='" + enterpriseLogoUrl + "', discoverServerIP='" + discoverServerIP + "'}";
    }
}
