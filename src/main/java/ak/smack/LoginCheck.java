package ak.smack;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

import ak.im.utils.Log;

/**
 * The integrity label sent with the login response (asim-response): a CRC-32 over the response,
 * the package name and the app's signing certificates, so the server can see which build
 * answered.
 */
public class LoginCheck {
    public static int getCheckLabel_(Context context, String response) {
        CRC32 crc = new CRC32();
        crc.update((response == null ? "" : response).getBytes(StandardCharsets.UTF_8));
        if (context != null) {
            crc.update(context.getPackageName().getBytes(StandardCharsets.UTF_8));
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                        PackageManager.GET_SIGNATURES);
                if (info.signatures != null) {
                    for (Signature signature : info.signatures) {
                        crc.update(signature.toByteArray());
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.w("LoginCheck", "no package info: " + e.getMessage());
            }
        }
        return (int) crc.getValue();
    }
}
