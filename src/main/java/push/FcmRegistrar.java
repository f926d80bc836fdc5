package push;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import ak.im.utils.Log;
import app.AppContextProvider;
import fcm.FcmRegisterCallback;

/**
 * Registers for Google push. This build carries no Firebase Messaging client, so a registration
 * never yields a token: with Google Play services present the callback is told that the messaging
 * client is missing, without them that the services are unavailable.
 */
public final class FcmRegistrar {
    private static final String TAG = "FcmRegistrar";
    private static final FcmRegistrar INSTANCE = new FcmRegistrar();

    private FcmRegistrar() {
    }

    public static FcmRegistrar getInstance() {
        return INSTANCE;
    }

    public void registerFcm(FcmRegisterCallback callback) {
        Context context = AppContextProvider.get();
        if (context == null) {
            callback.onFailed();
            return;
        }
        int status = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
        String reason = status == ConnectionResult.SUCCESS
                ? "firebase messaging client not included in this build"
                : "google play services unavailable: " + status;
        Log.i(TAG, "fcm registration: " + reason);
        callback.onComplete(false, reason);
    }
}
