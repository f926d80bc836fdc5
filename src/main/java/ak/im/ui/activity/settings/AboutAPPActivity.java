/*
 * Reads the installed version name from the package manager and shows it after the app name in the
 * body. If the package info is not found, the failure is logged and only the name is shown. A null
 * version name is treated the same way.
 */
package ak.im.ui.activity.settings;

import ak.im.R;
import ak.im.ui.activity.TitledScreenActivity;
import ak.im.utils.Log;
import android.content.pm.PackageManager;
import android.os.Bundle;

/** The app's name and version. */
public class AboutAPPActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_about;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("AboutAPPActivity", "no package info:" + e.getMessage());
        }
        setBody(getString(R.string.app_name) + " " + (version == null ? "" : version));
    }
}
