/*
 * One access address for an enterprise server, plus this device's probe record for it. The
 * descriptive fields come from discovery JSON under their snake_case keys. accessSucceeded,
 * accessFailed and reSet update the probe pair: accessCost is -1 whenever the last probe failed or
 * no probe has run since a reset. accessFailedCount counts consecutive failures since the last
 * success or reset.
 */
package ak.im.module;

/**
 * 企业服务器的一个接入地址（发现实例的 server_net_info 的一项）；字段名与发现服务回复的键相同。
 * accessCost/accessFailedCount 是本机探测的结果
 */
public class ServerNetInfo {
    private String node_id;
    private String node_type;       // main / backup
    private String public_ip;
    private String discovery_port;
    private String net_type;        // normal / ...
    private String server_id;
    private long accessCost = -1;   // 最近一次连接耗时(ms)，-1 为未探测或失败
    private int accessFailedCount;

    public String getNode_id() {
        return node_id;
    }

    public void setNode_id(String node_id) {
        this.node_id = node_id;
    }

    public String getNode_type() {
        return node_type;
    }

    public void setNode_type(String node_type) {
        this.node_type = node_type;
    }

    public String getPublic_ip() {
        return public_ip;
    }

    public void setPublic_ip(String public_ip) {
        this.public_ip = public_ip;
    }

    public String getDiscovery_port() {
        return discovery_port;
    }

    public void setDiscovery_port(String discovery_port) {
        this.discovery_port = discovery_port;
    }

    public String getNet_type() {
        return net_type;
    }

    public void setNet_type(String net_type) {
        this.net_type = net_type;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    /**
     * 发现实例中标识这个地址的键：public_ip:discovery_port
     */
    public String accessKey() {
        return public_ip + ":" + discovery_port;
    }

    public long getAccessCost() {
        return accessCost;
    }

    public int getAccessFailedCount() {
        return accessFailedCount;
    }

    public void accessSucceeded(long cost) {
        // A success resets the failure streak, so one good probe clears earlier failures.
        accessCost = cost;
        accessFailedCount = 0;
    }

    public void accessFailed() {
        // A failure sets the cost back to the -1 sentinel, so an old success time is not reused.
        accessCost = -1;
        accessFailedCount++;
    }

    /**
     * 用户重新查询企业号时清掉以前的探测结果，下次选择接入地址时重新探测；没有 server_id 时记下查询的企业号
     */
    public void reSet(String searchKey) {
        accessCost = -1;
        accessFailedCount = 0;
        // An existing server_id is kept; only a null or empty one takes searchKey, e.g. an empty
        // id becomes 12345 for searchKey 12345.
        if (server_id == null || server_id.isEmpty()) {
            server_id = searchKey;
        }
    }

    @Override
    public String toString() {
        return "ServerNetInfo{node_id='" + node_id + "', node_type='" + node_type + "', address=" + accessKey()
                + ", net_type='" + net_type + "', accessCost=" + accessCost + '}';
    }
}
