package login;

import ak.im.module.DiscoverExtKt;
import ak.smack.AKLoginException;

/** The result of a login: code (0 = success) and description; exception is the login error with its details, when there is one. */
public class LoginEvent {
    public int code;
    public String description;
    public AKLoginException exception;

    public LoginEvent(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /** Codes of the enterprise-id (naming) service: no such enterprise, or the server refused. */
    public static boolean isNamingError(int code) {
        return DiscoverExtKt.ServerInvalid(code) || DiscoverExtKt.ServerErr(code);
    }
}
