/*
 * Wraps one local file path; the field is public and mutable.
 */
package ak.im.module;

/**
 * 投票/评审消息附带的一个本地文件
 */
public class TransmissionBean {
    public String localPath;

    public TransmissionBean(String localPath) {
        this.localPath = localPath;
    }
}
