/*
 * Plain bean with a getter and setter for each field of one stored login account, including its
 * enterprise server, kept both as serverId and as the full Server in ent.
 */
package ak.im.module;

/**
 * 本机保存过的一个登录账号（账号列表、恢复账号用）
 */
public class AccountInfo {
    /**
     * Either a phone number or an account id, as userPhone tells.
     */
    private String phone;
    private String countryCode;
    private boolean userPhone;      // phone 是手机号(true)还是账号id(false)
    private boolean token;          // pwd 中保存的是登录token而不是密码md5
    /**
     * Holds a login token or a password digest, depending on token; check isToken before using it.
     */
    private String pwd;
    private int savePwdTag;         // 密码保存有效期（天），0 表示不保存
    private long savePwdData;       // 保存密码的时间(ms)
    private String uName;
    private String unitId;
    private String akey;
    private String serverId;
    /**
     * The full server record kept alongside serverId; nothing in this class keeps the two
     * consistent.
     */
    private Server ent;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public boolean isUserPhone() {
        return userPhone;
    }

    public void setUserPhone(boolean userPhone) {
        this.userPhone = userPhone;
    }

    public boolean isToken() {
        return token;
    }

    public void setToken(boolean token) {
        this.token = token;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public int getSavePwdTag() {
        return savePwdTag;
    }

    public void setSavePwdTag(int savePwdTag) {
        this.savePwdTag = savePwdTag;
    }

    /**
     * Read together with savePwdTag, which is in days; e.g. a tag of 7 days spans 604,800,000 ms
     * past savePwdData.
     */
    public long getSavePwdData() {
        return savePwdData;
    }

    public void setSavePwdData(long savePwdData) {
        this.savePwdData = savePwdData;
    }

    public String getUName() {
        return uName;
    }

    public void setUName(String uName) {
        this.uName = uName;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }

    public String getAkey() {
        return akey;
    }

    public void setAkey(String akey) {
        this.akey = akey;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public Server getEnt() {
        return ent;
    }

    public void setEnt(Server ent) {
        this.ent = ent;
    }
}
