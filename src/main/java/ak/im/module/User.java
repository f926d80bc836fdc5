/*
 * Mutable profile record for any user, with helpers for name fallback, version checks and label
 * parsing on top of plain fields. getDisplayName and getDisplayNickName pick the first non-empty
 * value of remark, nickname, akeyId and name. isSupportNewUnStableChat compares appVer part by
 * part with a fixed minimum, and getLabelArray parses the label text on each call. clone gives a
 * field-by-field copy, which is independent because every field is a String or a primitive.
 */
package ak.im.module;

import ak.im.utils.Log;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

/**
 * 用户（好友、陌生人或当前登录用户）的资料
 */
public class User implements Cloneable {
    private String name;            // 用户名，即 JID 的 local 部分
    private String JID;
    private String akeyId;
    private String nickName;
    private String remarkName;      // 给好友设置的备注
    private String phone;
    private String securityPhone;
    private String gender;          // Akeychat.Sex 的名字
    private String user_role_id;
    private boolean passcodeSwitch;
    private String bindingID;
    private long versionCode;
    private String headImg;
    private String headImgThumb;
    private String headImgOrignal;
    private long stick;             // 会话置顶时间，0 为不置顶
    private long mDepartment;
    private String appVer;
    private boolean feedBackMaster;
    private String label;           // 标签，JSON 数组文本
    private boolean screenShotPunish;
    private boolean showPhoneNumber;

    /**
     * 支持新版密聊协议的最低客户端版本
     */
    private static final String NEW_UNSTABLE_CHAT_MIN_VER = "5.0.0";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getJID() {
        return JID;
    }

    public void setJID(String JID) {
        this.JID = JID;
    }

    public String getAkeyId() {
        return akeyId;
    }

    public void setAkeyId(String akeyId) {
        this.akeyId = akeyId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getRemarkName() {
        return remarkName;
    }

    public void setRemarkName(String remarkName) {
        this.remarkName = remarkName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSecurityPhone() {
        return securityPhone;
    }

    public void setSecurityPhone(String securityPhone) {
        this.securityPhone = securityPhone;
    }

    /**
     * 显示名：备注优先，其次昵称，最后用户名
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(remarkName)) {
            return remarkName;
        }
        // Falls through when the remark is null or empty, so an empty remark never hides the
        // nickname.
        return getDisplayNickName();
    }

    /**
     * 不考虑备注的显示名：昵称，没有昵称时用 akeyId，再没有用用户名
     */
    public String getDisplayNickName() {
        if (!TextUtils.isEmpty(nickName)) {
            return nickName;
        }
        if (!TextUtils.isEmpty(akeyId)) {
            return akeyId;
        }
        // May return null when name is also unset; nothing here substitutes a placeholder.
        return name;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getUser_role_id() {
        return user_role_id;
    }

    public void setUser_role_id(String user_role_id) {
        this.user_role_id = user_role_id;
    }

    public boolean getPasscodeSwitch() {
        return passcodeSwitch;
    }

    public void setPasscodeSwitch(boolean passcodeSwitch) {
        this.passcodeSwitch = passcodeSwitch;
    }

    public String getBindingID() {
        return bindingID;
    }

    public void setBindingID(String bindingID) {
        this.bindingID = bindingID;
    }

    public long getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(long versionCode) {
        this.versionCode = versionCode;
    }

    public String getHeadImg() {
        return headImg;
    }

    public void setHeadImg(String headImg) {
        this.headImg = headImg;
    }

    public String getHeadImgThumb() {
        return headImgThumb;
    }

    public void setHeadImgThumb(String headImgThumb) {
        this.headImgThumb = headImgThumb;
    }

    public String getHeadImgOrignal() {
        return headImgOrignal;
    }

    public void setHeadImgOrignal(String headImgOrignal) {
        this.headImgOrignal = headImgOrignal;
    }

    public long getStick() {
        return stick;
    }

    public void setStick(long stick) {
        this.stick = stick;
    }

    public long getmDepartment() {
        return mDepartment;
    }

    public void setmDepartment(long mDepartment) {
        this.mDepartment = mDepartment;
    }

    public String getAppVer() {
        return appVer;
    }

    public void setAppVer(String appVer) {
        this.appVer = appVer;
    }

    /**
     * 对方客户端版本不低于 NEW_UNSTABLE_CHAT_MIN_VER 时支持新版密聊；版本未知时按不支持处理
     */
    public boolean isSupportNewUnStableChat() {
        if (TextUtils.isEmpty(appVer)) {
            return false;
        }
        // Splits on literal dots; the escape is needed because split takes a regex, and a bare dot
        // would match every character.
        String[] mine = appVer.split("\\.");
        String[] min = NEW_UNSTABLE_CHAT_MIN_VER.split("\\.");
        for (int i = 0; i < min.length; i++) {
            int a = i < mine.length ? parseVersionPart(mine[i]) : 0;
            int b = Integer.parseInt(min[i]);
            if (a != b) {
                // The first differing part decides; 5.1.0 returns true at the second part because
                // 1 > 0.
                return a > b;
            }
        }
        // All compared parts equal means the version is exactly the minimum, which counts as
        // supported.
        return true;
    }

    private static int parseVersionPart(String part) {
        // Takes only the leading digit run, so 0-beta reads as 0 and a part starting with a
        // letter, as in v5, also reads as 0. A digit run too long for an int makes parseInt throw
        // NumberFormatException.
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    public boolean isFeedBackMaster() {
        return feedBackMaster;
    }

    public void setFeedBackMaster(boolean feedBackMaster) {
        this.feedBackMaster = feedBackMaster;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * 标签列表；没有标签或内容不是 JSON 数组时为空数组
     */
    public JSONArray getLabelArray() {
        // Each call parses afresh and returns a new array, so changing the result does not change
        // label.
        if (TextUtils.isEmpty(label)) {
            return new JSONArray();
        }
        try {
            // Malformed text throws and is handled below; a null result from the parser also
            // becomes an empty array.
            JSONArray array = JSON.parseArray(label);
            return array == null ? new JSONArray() : array;
        } catch (Exception e) {
            Log.w("User", "bad label of " + name + ": " + label);
            return new JSONArray();
        }
    }

    public boolean isScreenShotPunish() {
        return screenShotPunish;
    }

    public void setScreenShotPunish(boolean screenShotPunish) {
        this.screenShotPunish = screenShotPunish;
    }

    public boolean isShowPhoneNumber() {
        return showPhoneNumber;
    }

    /**
     * 服务器以文本 "true"/"false" 传这个开关
     */
    public void setShowPhoneNumber(String showPhoneNumber) {
        // Only the exact lowercase text true turns the switch on; null, TRUE or 1 all give false.
        this.showPhoneNumber = "true".equals(showPhoneNumber);
    }

    @Override
    public User clone() {
        // Cannot fail because the class implements Cloneable, so the checked exception is turned
        // into an AssertionError.
        try {
            return (User) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String toString() {
        // Leaves phone numbers, avatars and the other profile fields out of logs.
        return "User{name='" + name + "', JID='" + JID + "', akeyId='" + akeyId + "', nickName='" + nickName
                + "', user_role_id='" + user_role_id + "', versionCode=" + versionCode + ", appVer='" + appVer + "'}";
    }
}
