/*
 * Unchecked exception; des repeats the message so callers can read it as a field.
 */
package ak.im.module;

/**
 * 携带一段描述文字的非受检异常，des 保存构造时传入的文字
 */
public class AKStrException extends RuntimeException {
    public String des;

    public AKStrException(String des) {
        super(des);
        this.des = des;
    }
}
