/*
 * Read-only tip record; multiply time by 1000 before comparing it with millisecond clocks.
 */
package ak.im.module;

/**
 * 系统防诈骗提示：time 为秒
 */
public class SystemFraudTipData {
    private long time;
    private String url;
    private String title;

    public long getTime() {
        return time;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
