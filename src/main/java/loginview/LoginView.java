package loginview;

import ak.smack.AKLoginException;

/** A screen that shows the results of logging in (the main screen, the launcher). */
public interface LoginView {
    void showLoginResultDialog(String message, int code);

    void showLoginResultDialogHasDetailErrorInfo(AKLoginException exception, int code);

    void showUpgradeHintDialog(String description);

    void showToast(String text);

    boolean isLoginSuccessViewVisible();

    void dismissLoginResultDialog();

    /** Trusted-device verification (target "feedback" marks the feedback flow). */
    void showVerifyDialog(String target, boolean isPhone, String masterName);

    /** The account must be bound to a phone first. */
    void showBindDialog(String tip);
}
