// Stands in for the Aliyun number-auth SDK's PhoneNumberAuthHelper (com.mobile.auth.gatewayauth, not
// in any public registry): carrier one-key sign-in, which needs a SIM card and the carrier's gateway.
// Neither exists here, so every check, pre-fetch and token request answers that the environment is
// unavailable (code 600007, no SIM card); it never hands out a token.
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumberAuthHelper {
    private static final String TAG = "PhoneNumberAuthHelper";
    private static final String CODE_NO_SIM = "600007";
    private static PhoneNumberAuthHelper instance;

    private final PnsReporter reporter = new PnsReporter();
    private TokenResultListener listener;
    private String authSDKInfo;

    private PhoneNumberAuthHelper() {
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    public PnsReporter getReporter() {
        return reporter;
    }

    public void setAuthSDKInfo(String info) {
        authSDKInfo = info;
    }

    private String unavailable() {
        String ret;
        try {
            ret = new JSONObject().put("code", CODE_NO_SIM).put("msg", "no SIM card, one-key sign-in unavailable").toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        if (reporter.isLoggerEnable()) {
            Log.i(TAG, "sdk info " + (authSDKInfo == null || authSDKInfo.isEmpty() ? "not set" : "set") + ", " + ret);
        }
        return ret;
    }

    public void checkEnvAvailable(int authType) {
        if (listener != null) {
            listener.onTokenFailed(unavailable());
        }
    }

    public void accelerateLoginPage(int timeout, PreLoginResultListener preLoginListener) {
        preLoginListener.onTokenFailed("", unavailable());
    }

    public void getLoginToken(Context context, int timeout) {
        if (listener != null) {
            listener.onTokenFailed(unavailable());
        }
    }

    public void hideLoginLoading() {
        Log.i(TAG, "no login page loading");
    }

    public void quitLoginPage() {
        Log.i(TAG, "no login page open");
    }
}
