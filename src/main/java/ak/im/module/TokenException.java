/*
 * Checked exception signalling that an upload token could not be obtained.
 */
package ak.im.module;

/**
 * 获取上传token失败
 */
public class TokenException extends Exception {
    public TokenException(String message) {
        super(message);
    }
}
