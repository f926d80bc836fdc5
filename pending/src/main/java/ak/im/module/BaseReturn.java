package ak.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * 统计服务器的回复：returnCode 与 HTTP 状态码同义（200 成功，5xx 服务器错误）
 */
public class BaseReturn {
    @SerializedName("return_code")
    private int returnCode;
    @SerializedName("description")
    private String description;

    public int getReturnCode() {
        return returnCode;
    }

    public String getDescription() {
        return description;
    }
}
