/*
 * Abstract base for key devices; each subclass does the real work, while this class holds only
 * type, status and serial number.
 */
package ak.im.module;

/**
 * 一个加密钥匙（AKey）。type 为 "akey.sw"（软件）、"akey.tf"（TF卡）、"akey.bt"（蓝牙），
 * status 为 "attached"（可用）或 "detached"；name 是钥匙的序列号
 */
public abstract class AKey {
    /**
     * Protected so that subclasses set type and status directly; there are no setters here.
     */
    protected String type;
    protected String status;
    private String serialNumber;

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    /**
     * The name shown for a key is its serial number; there is no separate name field.
     */
    public String getName() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public abstract byte[] generateIdKey(String type);

    public abstract boolean storeIdKey(String type, byte[] key);

    /**
     * type：0 绑定，1 激活，2 修改密码，3 解绑，4 检查是否匹配，5 强制设置新密码
     */
    public abstract boolean binding(int type, String identify, String password, String newAuthPass);

    public abstract byte[] messageEncrypt(byte[] in);

    public abstract byte[] messageDecrypt(byte[] in);

    public abstract boolean fileDecrypt(String encrFileName, String tgtFileName);

    public abstract boolean fileEncrypt(String srcFileName, String tgtFileName);

    public abstract byte[] getDeviceSN();

    public abstract boolean setId(byte[] data);

    public abstract boolean startCommand();

    public abstract boolean stopCommand();

    public abstract boolean setPublicKey(byte[] key);

    public abstract boolean setPrivateKey(byte[] key);

    public abstract byte[] challenge(byte[] challengeMessage);

    public abstract int getDataMtuSize();

    public abstract int getDataBlkSize();
}
