/*
 * Carries one enterprise's server endpoints and feature switches, filled either from discovery
 * JSON or from text saved earlier. loads parses with the shared Gson and returns null for blank
 * text, unparsable text and records without an enterpriseId. dumps writes every instance field
 * back as JSON, so loads(dumps()) restores the local userInput, effective and scan values along
 * with the server data. Only support_feedback and the three local fields have setters; everything
 * else is fixed once parsed.
 */
package ak.im.module;

import ak.im.utils.Log;

import android.text.TextUtils;

import com.google.gson.Gson;

/**
 * 发现服务（/app/get_server_https）返回的企业服务器信息；字段名与回复 JSON 的键相同。
 * userInput、effective、scan 是本地状态，随 dumps() 一起保存
 */
public class Server {
    /**
     * Static, so Gson skips it when serializing; a Gson instance is thread-safe and can be shared
     * across calls.
     */
    private static final Gson GSON = new Gson();

    private String enterpriseId;
    private String enterpriseName;
    private String enterpriseLogo;
    private String xmppIP;
    private int xmppPort;
    private String xmppDomain;
    private String appSrvHost;
    private int appSrvPort;
    private String svrUrltype;          // URL 前缀，如 "https://"
    private String discoverServerIP;    // 发现服务地址 host:port
    private String ossCenterHost;
    private String countServerUrl;
    private String loginPageUrl;
    private String startupPageUrl;
    private boolean autoSwitchUI;
    private String cloudFS;             // seaweedfs | qiniu | aliyun | aws
    private int file_encrypt_ver;
    private boolean support_feedback;
    private boolean supportSmsService;

    private String userInput;           // 用户输入的企业号
    /**
     * Because the class has a no-argument constructor, Gson runs this initializer first, so JSON
     * without an effective key yields true.
     */
    private boolean effective = true;   // false 时需要重新发现
    private boolean scan;               // 通过扫码得到

    /**
     * 解析 dumps() 或发现服务给出的 JSON；不是有效的服务器信息时返回 null
     */
    public static Server loads(String json) {
        // Blank input returns null before Gson runs.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            Server server = GSON.fromJson(json, Server.class);
            // A JSON null literal gives a null server. An object without enterpriseId, such as
            // {"xmppPort": 5222}, is rejected in the same way.
            if (server == null || TextUtils.isEmpty(server.enterpriseId)) {
                Log.w("Server", "no enterprise id in server info");
                return null;
            }
            return server;
        } catch (Exception e) {
            Log.w("Server", "bad server info: " + e.getMessage());
            return null;
        }
    }

    public String dumps() {
        // The output includes userInput, effective and scan, so the saved text is not the same as
        // a discovery reply.
        return GSON.toJson(this);
    }

    public String getEnterpriseId() {
        return enterpriseId;
    }

    public String getEnterpriseName() {
        return enterpriseName;
    }

    public String getEnterpriseLogo() {
        return enterpriseLogo;
    }

    public String getXmppIP() {
        return xmppIP;
    }

    public int getXmppPort() {
        return xmppPort;
    }

    public String getXmppDomain() {
        return xmppDomain;
    }

    public String getAppSrvHost() {
        return appSrvHost;
    }

    public int getAppSrvPort() {
        return appSrvPort;
    }

    public String getSvrUrltype() {
        return TextUtils.isEmpty(svrUrltype) ? "https://" : svrUrltype;
    }

    public String getDiscoverServerIP() {
        return discoverServerIP;
    }

    public String getOssCenterHost() {
        return ossCenterHost;
    }

    public String getCountServerUrl() {
        return countServerUrl;
    }

    public String getLoginPageUrl() {
        return loginPageUrl;
    }

    public String getStartupPageUrl() {
        return startupPageUrl;
    }

    public boolean isAutoSwitchUI() {
        return autoSwitchUI;
    }

    public String getCloudFS() {
        return cloudFS;
    }

    public int getFile_encrypt_ver() {
        return file_encrypt_ver;
    }

    public boolean isSupport_feedback() {
        return support_feedback;
    }

    public void setSupport_feedback(boolean support_feedback) {
        this.support_feedback = support_feedback;
    }

    public boolean isSupportSmsService() {
        return supportSmsService;
    }

    public String getUserInput() {
        return userInput;
    }

    public void setUserInput(String userInput) {
        this.userInput = userInput;
    }

    public boolean isEffective() {
        return effective;
    }

    public void setEffective(boolean effective) {
        this.effective = effective;
    }

    public boolean isScan() {
        return scan;
    }

    public void setScan(boolean scan) {
        this.scan = scan;
    }

    @Override
    public String toString() {
        // Logs only the endpoints and cloudFS; names, URLs and local flags are omitted.
        return "Server{enterpriseId='" + enterpriseId + "', xmpp=" + xmppIP + ":" + xmppPort + "@" + xmppDomain
                + ", app=" + appSrvHost + ":" + appSrvPort + ", cloudFS=" + cloudFS + '}';
    }
}
