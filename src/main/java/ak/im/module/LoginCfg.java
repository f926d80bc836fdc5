/*
 * Holds the chosen server and a per-install id; the id is settled once in the constructor and has
 * no setter.
 */
package ak.im.module;

import java.util.UUID;

/**
 * 登录配置：当前选用的企业服务器，以及本机安装的唯一标识（上报统计时作为 serial_number）
 */
public class LoginCfg {
    private Server server;
    private String uuid;

    public LoginCfg(String uuid) {
        // A null or empty id is replaced by a fresh random UUID, so getUuid never returns null or
        // empty.
        this.uuid = uuid == null || uuid.isEmpty() ? UUID.randomUUID().toString() : uuid;
    }

    public Server getServer() {
        return server;
    }

    public void setServer(Server server) {
        this.server = server;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public String toString() {
        return "LoginCfg{uuid='" + uuid + "', server=" + (server == null ? null : server.getEnterpriseId()) + '}';
    }
}
