package presenter;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ak.im.sdk.manager.AccountManager;
import ak.im.ui.activity.AKeyLauncherActivity;
import crypto.Md5Util;
import login.LoginEvent;

/** Logging in from the launcher. */
public interface LoginPresenter {
    void startLogin(String loginType);

    void startLogin(String loginType, int manualLoginType);

    void startLogin(String loginType, int manualLoginType, boolean isFeedBack);

    void selectLoginCategory(int category);

    void onlySetLoginCategory(int category);

    int getLoginCategory();

    String getLoginType();

    String getLoginKey();

    boolean handleLoginResult(LoginEvent event);

    void destroy();

    /**
     * Asks for a login code for phone (a code login with send_code: "send", or "reset" when the
     * code goes to the same number again); sendType "1" is by SMS. The button counts down a minute
     * meanwhile, and the hint is cleared.
     */
    default void getVerifyCode(AKeyLauncherActivity activity, TextView button, boolean sameNumber, String phone,
                               String countryCode, String sendType, TextView hint) {
        AccountManager manager = AccountManager.getInstance();
        manager.setLoginKey(phone);
        manager.setCountryCode(countryCode);
        manager.setGetLoginCodeTimes(sameNumber ? 2 : 1);
        ak.im.utils.Log.i("LoginPresenter", "login code by " + ("1".equals(sendType) ? "sms" : sendType));
        if (hint != null) {
            hint.setText("");
        }
        selectLoginCategory(3);
        startLogin("manual_login", 0, false);
        if (button != null) {
            CharSequence label = button.getText();
            button.setEnabled(false);
            Handler handler = new Handler(Looper.getMainLooper());
            for (int left = 60; left >= 0; left--) {
                final int seconds = left;
                handler.postDelayed(() -> {
                    if (seconds == 0) {
                        button.setText(label);
                        button.setEnabled(true);
                    } else {
                        button.setText(seconds + "s");
                    }
                }, (60 - left) * 1000L);
            }
        }
    }

    /** Logs in with phone and the SMS code received (feedback verification). */
    default void doOneKeyLogin(AKeyLauncherActivity activity, String phone, String countryCode, String code) {
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
            activity.showToast(activity.getString(ak.im.R.string.account_empty));
            return;
        }
        AccountManager manager = AccountManager.getInstance();
        manager.setLoginKey(phone);
        manager.setCountryCode(countryCode);
        manager.setLoginCode(Md5Util.MD5Encode(code));
        manager.setGetLoginCodeTimes(-1);
        selectLoginCategory(3);
        startLogin("manual_login", 0, true);
    }

    /** Switches the launcher to the password form (phone or id, as before). */
    default Fragment getPasswordFragment() {
        return LoginFormFragment.newInstance(getLoginCategory() == 3 ? 1 : 2);
    }

    /** Switches the launcher to the SMS-code form. */
    default Fragment getCodeLoginFragment() {
        return LoginFormFragment.newInstance(getLoginCategory() == 2 ? 4 : 3);
    }
}
