/*
 * Mutable set of sign-up fields with no logic; any field left unset stays null.
 */
package ak.im.module;

/**
 * 注册新用户时提交的资料
 */
public class SignUpBuilder {
    public String reqId;
    public String password;
    public String userName;
    public String nickname;
    public String keydata;
    public String sn;
    public String emailAddress;
    public String weChatNickName;
    public String bdsId;
    public String thurayaId;
    public String whatsAppId;
}
