/*
 * Parses a notification body into a JSON object once and stores whether the user should be
 * alerted. The private constructor means every instance comes from the static parse factory. parse
 * returns null for empty text, when parsing yields no object, and after logging a warning for any
 * parse error.
 */
package ak.im.module;

import ak.im.utils.Log;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 好友与群组通知（发送者 notification_friendsandmucrooms）的内容。
 * type 为 message.prop.notification.msgtype；正文 JSON 中的 need_notice_user 决定是否提醒用户
 */
public class NotificationBean implements java.io.Serializable {
    private final String type;
    private final JSONObject content;
    private final boolean needNoticeUser;

    private NotificationBean(String type, JSONObject content) {
        this.type = type;
        this.content = content;
        // getBooleanValue gives false when need_notice_user is missing, so a notification alerts
        // only when its body sets the field to true.
        this.needNoticeUser = content.getBooleanValue("need_notice_user");
    }

    /**
     * 正文不是 JSON 对象时返回 null
     */
    public static NotificationBean parse(String content, String type) {
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        try {
            JSONObject object = JSON.parseObject(content);
            // parseObject can return null instead of throwing, so null is checked before the
            // private constructor reads the object.
            return object == null ? null : new NotificationBean(type, object);
        } catch (Exception e) {
            Log.w("NotificationBean", "bad notification " + type + ": " + e.getMessage());
            return null;
        }
    }

    public String getType() {
        return type;
    }

    public JSONObject getContent() {
        return content;
    }

    public boolean getNeedNoticeUser() {
        return needNoticeUser;
    }
}
