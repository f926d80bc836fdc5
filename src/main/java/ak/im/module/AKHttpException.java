/*
 * Checked exception carrying only the message text passed to its constructor.
 */
package ak.im.module;

/**
 * HTTP 请求得到服务器的错误回复时抛出，message 是服务器给出的可显示描述
 */
public class AKHttpException extends Exception {
    public AKHttpException(String message) {
        super(message);
    }
}
