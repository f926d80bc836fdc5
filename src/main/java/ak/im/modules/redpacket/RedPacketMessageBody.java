package ak.im.modules.redpacket;

/**
 * 红包消息体: the JSON content of a red packet chat message (read and written with Gson).
 */
public class RedPacketMessageBody {
    private String creater;
    private String reciver;
    private String walletid;
    /** "ave" for an equal split, anything else for a random split. */
    private String groupRedpocketType;
    /** "group_redpocket" or "single_redpocket". */
    private String mRedPacketSessionType;
    private String themeid;
    private String title;
    /** "canopen" until the packet has been opened. */
    private String status;
    private int number;

    public String getCreater() {
        return creater;
    }

    public void setCreater(String creater) {
        this.creater = creater;
    }

    public String getReciver() {
        return reciver;
    }

    public void setReciver(String reciver) {
        this.reciver = reciver;
    }

    public String getWalletid() {
        return walletid;
    }

    public void setWalletid(String walletid) {
        this.walletid = walletid;
    }

    public String getGroupRedpocketType() {
        return groupRedpocketType;
    }

    public void setGroupRedpocketType(String groupRedpocketType) {
        this.groupRedpocketType = groupRedpocketType;
    }

    public void setMRedPacketSessionType(String mRedPacketSessionType) {
        this.mRedPacketSessionType = mRedPacketSessionType;
    }

    public String getThemeid() {
        return themeid;
    }

    public void setThemeid(String themeid) {
        this.themeid = themeid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
