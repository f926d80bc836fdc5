/*
 * Lists what the login presenter calls on the login screen. It reads the entered country code,
 * login key and password, switches or locks the form, and reports errors, network failures and
 * update prompts. Because it extends NetChangedCallBack, an implementation also gets network
 * change calls.
 */
package callback;

import ak.im.modules.launch.LaunchModeEnum;
import ak.im.sdk.manager.CallBackManager;
import loginview.LoginView;

/** The login screen as the login presenter drives it; it also hears of network changes. */
public interface ActivityCallback extends LoginView, CallBackManager.NetChangedCallBack {
    void clearPwd();

    void dealGetCodeForLogin(int errorId, String message);

    void displayLoginView();

    void enableLoginView();

    void disableLoginView();

    String getCountryCode();

    void setCountryCode(String countryCode);

    String getCountryName();

    String getLoginKey();

    String getPassword();

    void gotoSignWithPhone(String phone);

    void hideLoginAnimation();

    boolean isCodeLoginType();

    void quiteFeedbackRestart();

    void refreshViewWhenNetError();

    void refreshViewWhenStartLogin(boolean isAutoLogin);

    void selectLoginCategory(int category);

    void setCurrentAkey(String akey);

    void setCurrentMode(LaunchModeEnum mode);

    void showUpdateDialog(boolean isAfterLoginError, boolean isLimitedFromServer);
}
