package presenter;

import login.LoginEvent;

/** The main screen's login-status presenter. */
public interface DlpLimitPresenter {
    void destroy();

    /** On return to the screen: a lost connection after login leads to a login check. */
    void checkLoginStatusAndHintIfNecessary();

    /** Shows a login result; true when it was handled. */
    boolean handleLoginResult(LoginEvent event);
}
