/*
 * Base for the per-type broadcast classes. The constructor parses the attach and targets JSON text
 * once into fastjson containers and keeps them, with the scalar values, as final state. Empty or
 * bad input never fails construction; it yields an empty object or array instead. Only id can
 * change, through setId, and it is 0 until then.
 */
package ak.im.module;

import ak.im.utils.Log;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 群发消息（表 broadcast_msg 的一行）：内容类型、时间、阅后即焚、内容 JSON（broadcast_attach）、接收者 JSON 数组（targets）
 */
public abstract class BroadcastBaseMessage {
    private long id;
    private final String contentType;
    private final long timestamp;
    private final String destroy;
    private final JSONObject attach;
    private final JSONArray targets;

    protected BroadcastBaseMessage(String contentType, long timestamp, String destroy, String attachJson, String targetsJson) {
        this.contentType = contentType;
        this.timestamp = timestamp;
        this.destroy = destroy;
        this.attach = parseObject(attachJson);
        this.targets = parseArray(targetsJson);
    }

    /**
     * Null, empty or unparsable text and a null parse result all fall back to a new empty
     * JSONObject, so attachToJson never returns null.
     */
    private static JSONObject parseObject(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject o = JSON.parseObject(json);
                if (o != null) {
                    return o;
                }
            } catch (Exception e) {
                Log.w("BroadcastBaseMessage", "bad broadcast attach: " + e.getMessage());
            }
        }
        return new JSONObject();
    }

    /**
     * Same fallback for targets: any failure or null result gives an empty JSONArray.
     */
    private static JSONArray parseArray(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray a = JSON.parseArray(json);
                if (a != null) {
                    return a;
                }
            } catch (Exception e) {
                Log.w("BroadcastBaseMessage", "bad broadcast targets: " + e.getMessage());
            }
        }
        return new JSONArray();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getContentType() {
        return contentType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getDestroy() {
        return destroy;
    }

    /**
     * Returns the held object itself, so any change the caller makes alters this message's
     * content.
     */
    public JSONObject attachToJson() {
        return attach;
    }

    public JSONArray targetsToJsonArray() {
        return targets;
    }

    /**
     * 标识这条群发的签名：内容类型和创建时间
     */
    public String getSign() {
        // Example: contentType "image" with timestamp 1234 gives "image_1234". Two broadcasts of
        // one type created in the same millisecond share a sign.
        return contentType + "_" + timestamp;
    }
}
