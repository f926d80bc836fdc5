/*
 * Describes one session of this account on another device: its resource, device name and login
 * time.
 */
package ak.im.module;

/**
 * 当前账号在其他终端上的一个在线会话
 */
public class OnlineSession {
    public String resource;
    public String deviceName;
    public long loginTime;
}
