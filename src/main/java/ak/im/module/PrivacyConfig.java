package ak.im.module;

/**
 * 本地保存的隐私设置（表 my_private_info 的内容）
 */
public class PrivacyConfig {
    // receipts are on until the user turns them off (as PrivateInfoManager.getPrivacySwitch answers)
    private boolean destroyReceipts = true;
    private boolean recvAndReadReceipts = true;
    private boolean showReceipts = true;
    private boolean messageNoticeVoice;
    private boolean searchAsimIds;
    private boolean searchPhoneNums;
    private boolean publicSwitch;
    private boolean touchId;
    private long noShotCount;
    private long remoteDestroyCount;
    private long unstableCount;
    private long sipCount;
    private String idNO;
    private String userDLPLevel;

    public boolean isDestroyReceipts() {
        return destroyReceipts;
    }

    public void setDestroyReceipts(boolean destroyReceipts) {
        this.destroyReceipts = destroyReceipts;
    }

    public boolean isRecvAndReadReceipts() {
        return recvAndReadReceipts;
    }

    public void setRecvAndReadReceipts(boolean recvAndReadReceipts) {
        this.recvAndReadReceipts = recvAndReadReceipts;
    }

    public boolean isShowReceipts() {
        return showReceipts;
    }

    public void setShowReceipts(boolean showReceipts) {
        this.showReceipts = showReceipts;
    }

    public boolean isMessageNoticeVoice() {
        return messageNoticeVoice;
    }

    public void setMessageNoticeVoice(boolean messageNoticeVoice) {
        this.messageNoticeVoice = messageNoticeVoice;
    }

    public boolean isSearchAsimIds() {
        return searchAsimIds;
    }

    public void setSearchAsimIds(boolean searchAsimIds) {
        this.searchAsimIds = searchAsimIds;
    }

    public boolean isSearchPhoneNums() {
        return searchPhoneNums;
    }

    public void setSearchPhoneNums(boolean searchPhoneNums) {
        this.searchPhoneNums = searchPhoneNums;
    }

    public boolean getPublicSwitch() {
        return publicSwitch;
    }

    public void setPublicSwitch(boolean publicSwitch) {
        this.publicSwitch = publicSwitch;
    }

    public boolean getTouchId() {
        return touchId;
    }

    public void setTouchId(boolean touchId) {
        this.touchId = touchId;
    }

    public long getNoShotCount() {
        return noShotCount;
    }

    public void setNoShotCount(long noShotCount) {
        this.noShotCount = noShotCount;
    }

    public long getRemoteDestroyCount() {
        return remoteDestroyCount;
    }

    public void setRemoteDestroyCount(long remoteDestroyCount) {
        this.remoteDestroyCount = remoteDestroyCount;
    }

    public long getUnstableCount() {
        return unstableCount;
    }

    public void setUnstableCount(long unstableCount) {
        this.unstableCount = unstableCount;
    }

    public long getSipCount() {
        return sipCount;
    }

    public void setSipCount(long sipCount) {
        this.sipCount = sipCount;
    }

    public String getIdNO() {
        return idNO;
    }

    public void setIdNO(String idNO) {
        this.idNO = idNO;
    }

    public String getUserDLPLevel() {
        return userDLPLevel;
    }

    public void setUserDLPLevel(String userDLPLevel) {
        this.userDLPLevel = userDLPLevel;
    }
}
