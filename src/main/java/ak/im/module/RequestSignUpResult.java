/*
 * Annotated fields come from the reply; phone, password and nickname have no annotation and are
 * matched by their own names.
 */
package ak.im.module;

import com.google.gson.annotations.SerializedName;

/**
 * 注册流程中申请短信验证码的回复，以及注册过程中逐步填写的资料
 */
public class RequestSignUpResult {
    @SerializedName("return_code")
    public int returnCode;
    @SerializedName("description")
    public String description;
    @SerializedName("reqid")
    public String reqId;
    @SerializedName("username")
    public String userName;
    public String phone;
    public String password;
    public String nickname;
}
