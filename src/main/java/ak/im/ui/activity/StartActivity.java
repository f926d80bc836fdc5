package ak.im.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import ak.application.AKApplication;
import ak.im.R;
import ak.im.utils.Log;

/**
 * Privacy consent, shown by the launcher until the user agrees. Agreeing stores
 * "agree_privacy" (file and key of the same name) and restarts the app, whose start-up work runs
 * only after consent; declining closes the page.
 */
public class StartActivity extends TitledScreenActivity {
    private static final String TAG = "StartActivity";

    @Override
    protected int titleRes() {
        return R.string.ui_title_privacy;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBody(getString(R.string.ui_body_privacy, getString(R.string.app_name)));
        Button agree = new Button(this);
        agree.setId(R.id.start_agree_btn);
        agree.setText(R.string.ui_agree);
        agree.setOnClickListener(v -> onAgree());
        Button disagree = new Button(this);
        disagree.setId(R.id.start_disagree_btn);
        disagree.setText(R.string.ui_disagree);
        disagree.setOnClickListener(v -> finish());
        getContentLayout().addView(agree);
        getContentLayout().addView(disagree);
    }

    private void onAgree() {
        getSharedPreferences("agree_privacy", Context.MODE_PRIVATE).edit().putBoolean("agree_privacy", true).commit();
        AKApplication.privacyAgreedState = -1;
        Log.i(TAG, "privacy agreed, restart");
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launch);
        }
        finish();
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
