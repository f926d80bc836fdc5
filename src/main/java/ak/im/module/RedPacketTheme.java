/*
 * Gson target for one red-packet theme; the image addresses sit in the nested Url object.
 */
package ak.im.module;

/**
 * 红包主题（红包主题列表接口 data 中的一项）：id 和不同倍率的图片地址（x1 开红包按钮，x3 背景）
 */
public class RedPacketTheme {
    private long id;
    private Url url;

    public long getId() {
        return id;
    }

    public Url getUrl() {
        return url;
    }

    /**
     * Holds the x1 and x3 image addresses; either is null when the reply omits it.
     */
    public static class Url {
        private String x1;
        private String x3;

        public String getX1() {
            return x1;
        }

        public String getX3() {
            return x3;
        }
    }
}
