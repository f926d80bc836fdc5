/*
 * Records one request for a complaint-revocation code. The time and the key are fixed at
 * construction, while the server's reqid can be replaced later through setReq.
 */
package ak.im.module;

/**
 * 撤销投诉验证码的请求记录：请求时间(ms)、服务器返回的reqid、请求对应的key
 */
public class ComplaintCodeTime {
    private final long time;
    private String req;
    private final String iq;

    public ComplaintCodeTime(long time, String req, String iq) {
        this.time = time;
        this.req = req;
        this.iq = iq;
    }

    public long getTime() {
        return time;
    }

    public String getReq() {
        return req;
    }

    public void setReq(String req) {
        this.req = req;
    }

    public String getIq() {
        return iq;
    }
}
