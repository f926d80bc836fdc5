/*
 * Serializable record of one authorized device, with all fields public and mutable and all of them
 * set together by the constructor.
 */
package ak.im.module;

import java.io.Serializable;

/**
 * 已授权登录的一台设备；time 为最近一次登录时间
 */
public class DeviceBean implements Serializable {
    public String devicename;
    public long time;
    public String ip;
    public boolean isMaster;
    public String appversion;
    public boolean isOnline;
    public String deviceid;

    public DeviceBean(String devicename, long currentlogintime, String ip, boolean isMaster, String appversion, boolean isOnline, String deviceid) {
        this.devicename = devicename;
        // The constructor parameter currentlogintime lands in time with no unit conversion, so
        // time keeps whatever unit the caller passes.
        this.time = currentlogintime;
        this.ip = ip;
        this.isMaster = isMaster;
        this.appversion = appversion;
        this.isOnline = isOnline;
        this.deviceid = deviceid;
    }
}
