package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;

import ak.im.R;
import ak.im.module.ResetPwdData;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base of the sign-up / password-reset input steps (SMS code, password). The step's purpose comes
 * in the intent extra "purpose"; each step shows its errors through {@link #hintError(String)}.
 */
public abstract class BaseInputActivity extends SwipeBackActivity {
    public static final String PURPOSE_SIGN_UP = "for_sign_up";
    public static final String PURPOSE_RESET_PWD = "for_reset_pwd";

    protected String mPurpose;
    private final CompositeDisposable disposables = new CompositeDisposable();

    public abstract void hintError(String error);

    public void hintErrorById(int resId) {
        hintError(getString(resId));
    }

    public void hintErrorRes(int resId) {
        hintError(getString(resId));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPurpose = getIntent().getStringExtra("purpose");
        if (mPurpose == null) mPurpose = "";
    }

    public String getMPurpose() {
        return mPurpose;
    }

    public boolean isSignUpPurpose() {
        return PURPOSE_SIGN_UP.equals(mPurpose);
    }

    public boolean isResetPwdPurpose() {
        return PURPOSE_RESET_PWD.equals(mPurpose);
    }

    public boolean isSignUpMode() {
        return isSignUpPurpose();
    }

    public boolean isResetPwdMode() {
        return isResetPwdPurpose();
    }

    protected void visible(View view) {
        if (view != null) view.setVisibility(View.VISIBLE);
    }

    /** Disposed when the screen is destroyed. */
    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * Shows the server's answer to a reset-password request: its description (or the network
     * error text) when it failed, a cleared hint when it worked; {@code finishOnSuccess} then
     * closes this step.
     */
    protected void updateResetPwdUi(ResetPwdData data, boolean finishOnSuccess) {
        if (data.returnCode != 0) {
            hintError(data.description != null ? data.description : getString(R.string.net_err_op_failed));
            return;
        }
        hintError("");
        if (finishOnSuccess) finish();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }
}
