/*
 * Holds a third-party app's id, name and icon, built in two ways. parseData reads text with
 * fastjson and keeps that text, while instances built by Gson leave the transient jsonData null.
 * getJsonData returns the kept text, or regenerates JSON from the three fields when none was kept.
 */
package ak.im.module;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * 第三方应用（网页分享来源）的信息，由接口 ThirdAppInfoApi 返回，原始 JSON 缓存在 simple_data 中
 */
public class ThirdAppInfo {
    /** Null when the server's answer was read by Gson (ThirdAppInfoApi); getJsonData then rebuilds it. */
    private final transient String jsonData;
    @SerializedName("app_id")
    private final String appId;
    @SerializedName("app_name")
    private final String appName;
    @SerializedName("app_icon")
    private final String appIcon;

    private ThirdAppInfo(String jsonData, JSONObject object) {
        this.jsonData = jsonData;
        this.appId = object.getString("app_id");
        this.appName = object.getString("app_name");
        this.appIcon = object.getString("app_icon");
    }

    /**
     * json 不是 JSON 对象时抛出异常
     */
    public static ThirdAppInfo parseData(String json) {
        JSONObject object = JSON.parseObject(json);
        // fastjson returns null for text with nothing to parse; malformed text throws from
        // parseObject itself.
        if (object == null) {
            throw new IllegalArgumentException("empty third app info");
        }
        return new ThirdAppInfo(json, object);
    }

    public String getJsonData() {
        // Rebuilt text holds only app_id, app_name and app_icon, so any other keys in the original
        // reply are lost; jsonData is transient and is never written.
        return jsonData != null ? jsonData : new Gson().toJson(this);
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppIcon() {
        return appIcon;
    }

    @Override
    public String toString() {
        return "ThirdAppInfo{appId='" + appId + "', appName='" + appName + "'}";
    }
}
