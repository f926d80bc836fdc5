/*
 * Read-only holder of a red packet tip: it has no setters and no constructor arguments, so its
 * four fields are set only by the parser named above, and the getters return them as stored.
 */
package ak.im.modules.redpacket;

/**
 * 红包提示消息（tips_redpocket）的内容：哪个红包（walletid），谁发的（creater），谁领的（reciver），
 * 是否已领完（status "finished"）。由 RedPacketManager.parseTips 解析
 */
public class RedPacketTipsBody {
    private String walletid;
    private String creater;
    private String reciver;
    private String status;

    public String getWalletid() {
        return walletid;
    }

    public String getCreater() {
        return creater;
    }

    public String getReciver() {
        return reciver;
    }

    public String getStatus() {
        return status;
    }
}
