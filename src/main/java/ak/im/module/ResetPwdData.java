/*
 * Gson target for the reset-password reply; each annotation maps one snake_case key to its
 * camelCase field.
 */
package ak.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * 找回密码流程中服务器的回复：请求id、手机号、结果码和描述
 */
public class ResetPwdData {
    @SerializedName("return_code")
    public int returnCode;
    @SerializedName("description")
    public String description;
    @SerializedName("reqid")
    public String reqId;
    @SerializedName("phone")
    public String phone;
}
