/*
 * Unchecked exception for a failed IQ request that carries a numeric code. The message names
 * offline and timeout, and falls back to the raw number for any other code: 5 gives "iq failed:
 * 5".
 */
package ak.im.module;

/**
 * IQ 请求失败：未连接(OFFLINE)或等待回复超时(TIMEOUT)
 */
public class IQException extends RuntimeException {
    public static final int OFFLINE = 1;
    public static final int TIMEOUT = 2;

    private final int code;

    public IQException(int code) {
        super(code == OFFLINE ? "iq failed: offline" : code == TIMEOUT ? "iq failed: timeout" : "iq failed: " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
