package events;

/** Asks the login screen to log in; loginType e.g. "manual_login", "normal_auto_login". */
public class LoginRequest {
    public final String loginType;

    public LoginRequest(String loginType) {
        this.loginType = loginType;
    }

    public static boolean isAutoLogin(String loginType) {
        return "normal_auto_login".equals(loginType) || "auto_login_after_sign_up".equals(loginType);
    }
}
