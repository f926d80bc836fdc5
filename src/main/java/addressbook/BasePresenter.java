/*
 * Turns a login event's result code into one call on the attached login view. When the main screen
 * returns, it raises a login check if the app has logged in before but the account is neither
 * connected nor logging in. Both entry points do nothing once destroy has cleared the view, and
 * handleLoginResult then reports false.
 */
package addressbook;

import android.text.TextUtils;

import ak.application.AKApplication;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;
import ak.smack.AKLoginException;
import events.LoginCheckEvent;
import login.LoginEvent;
import loginview.LoginView;
import presenter.DlpLimitPresenter;

/**
 * Shows login results on a login view, and (for the main screen) checks on return that a logged
 * in account is still connected. The launcher's presenter builds on it.
 */
public class BasePresenter implements DlpLimitPresenter {
    private static final String TAG = "BasePresenter";
    private LoginView view;

    public BasePresenter(LoginView view) {
        this.view = view;
    }

    @Override
    public void destroy() {
        view = null;
    }

    @Override
    public void checkLoginStatusAndHintIfNecessary() {
        // Skipped after destroy, and when the app has never logged in.
        if (view == null || !AKApplication.isAppHadLogin()) {
            return;
        }
        boolean connected = XMPPConnectionManager.Companion.getInstance().isEffective();
        // A login status other than 0 suppresses the check even without a connection.
        boolean connecting = AccountManager.getInstance().getLoginStatus() != 0;
        if (!connected && !connecting) {
            Log.i(TAG, "logged in but not connected, check login");
            EventBusHelper.sendEvent(new LoginCheckEvent("main-screen-resume"));
        }
    }

    @Override
    public boolean handleLoginResult(LoginEvent event) {
        // The view is read once into a local, so every call below uses the same reference even if
        // destroy clears the field meanwhile.
        LoginView v = view;
        if (v == null) {
            return false;
        }
        int code = event.code;
        String desc = event.description;
        Log.i(TAG, "login result " + code + ": " + desc);
        // Codes 0 and 1003 close the result dialog, 12 shows the upgrade hint, 4, 31, 32 and 401
        // show the detailed error dialog, and 18 shows the bind dialog. Codes 19 and 20 show the
        // verify dialog, -1, 911 and 913 show at most a toast, and any other code shows the plain
        // result dialog with its description.
        switch (code) {
            case 0:
            case 1003:
                v.dismissLoginResultDialog();
                break;
            case 12:
                v.showUpgradeHintDialog(desc);
                break;
            case 4:
            case 31:
            case 32:
            case 401:
                v.showLoginResultDialogHasDetailErrorInfo(
                        event.exception != null ? event.exception : new AKLoginException(code, desc), code);
                break;
            case 18:
                v.showBindDialog(desc);
                break;
            case 19:
            case 20:
                // The flag is true only for code 20.
                v.showVerifyDialog(desc, code == 20, AccountManager.getInstance().getBoxMasterName());
                break;
            case -1:
            case 911:
            case 913:
                // A null or empty description shows nothing for these codes.
                if (!TextUtils.isEmpty(desc)) {
                    v.showToast(desc);
                }
                break;
            default:
                v.showLoginResultDialog(desc, code);
                break;
        }
        return true;
    }
}
