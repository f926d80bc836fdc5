/*
 * Builds the phone step in code: a phone field, a red hint line and a next button under a body
 * text that names the server's enterprise id. A tap strips whitespace from the phone, rejects an
 * empty one, disables the button and runs AccountManager.getRequestIdBeforeSign on the io
 * scheduler. The answer arrives on the main thread in onRequested, or in the error lambda, and
 * both enable the button again. The pending request is kept so onDestroy can dispose of it.
 */
package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ak.im.R;
import ak.im.module.RequestSignUpResult;
import ak.im.module.Server;
import ak.im.sdk.manager.AccountManager;
import ak.im.utils.Log;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The phone step of a sign-up (extra "purpose", the phone of extra "register_phone" filled in):
 * asks the app server for a sign-up request for the phone, which sends its SMS code, then goes on
 * to the code step, or straight to the password step when the server has no SMS service.
 */
public class BoxTalkRegisterActivity extends TitledScreenActivity {
    private static final String TAG = "BoxTalkRegisterActivity";
    private EditText phoneInput;
    private TextView hint;
    private Button next;
    /**
     * The one sign-up request in flight; disposing of it in onDestroy stops its callbacks from
     * reaching views of a destroyed screen.
     */
    private Disposable request;

    @Override
    protected int titleRes() {
        return R.string.ui_title_boxtalk_register;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Server server = AccountManager.getInstance().getServer();
        // With no server known, the enterprise id in the body is filled with an empty string.
        setBody(getString(R.string.ui_body_boxtalk_register, server == null ? "" : server.getEnterpriseId()));
        phoneInput = new EditText(this);
        phoneInput.setId(R.id.accountInput);
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setHint(R.string.code_login_12);
        // A null extra leaves the field empty.
        phoneInput.setText(getIntent().getStringExtra("register_phone"));
        hint = new TextView(this);
        hint.setId(R.id.hintTV);
        hint.setTextColor(getResources().getColor(R.color.error_hint_red));
        next = new Button(this);
        next.setId(R.id.nextStep);
        next.setText(R.string.next_step);
        next.setOnClickListener(v -> requestSignUp());
        getContentLayout().addView(phoneInput);
        getContentLayout().addView(hint);
        getContentLayout().addView(next);
    }

    private void requestSignUp() {
        // Whitespace anywhere in the input is removed, so "123 456" is sent as "123456"; input
        // that is only spaces counts as empty.
        String phone = phoneInput.getText().toString().replaceAll("\\s", "");
        if (TextUtils.isEmpty(phone)) {
            hint.setText(R.string.code_login_12);
            return;
        }
        hint.setText("");
        // Disabling the button stops a second tap from sending a second request, and with it a
        // second SMS, while the first is still pending.
        next.setEnabled(false);
        // The request runs on the io scheduler and is observed on the main thread, because both
        // callbacks change views.
        request = AccountManager.getInstance().getRequestIdBeforeSign(phone, 1)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onRequested, e -> {
                    Log.w(TAG, "sign-up request failed: " + e.getMessage());
                    next.setEnabled(true);
                    hint.setText(R.string.net_err_op_failed);
                });
    }

    /** The request (kept as AccountManager.reqSignUpResult) is what the next steps go on with. */
    private void onRequested(RequestSignUpResult result) {
        // The button is enabled before the return code is checked, so the user can correct the
        // phone and retry after a refusal.
        next.setEnabled(true);
        // A non-zero return code keeps the user on this page and shows the server's description as
        // the hint.
        if (result.returnCode != 0) {
            hint.setText(result.description);
            return;
        }
        Class<?> step = AccountManager.isSupportSmsService() ? InputSMSCodeActivity.class : InputPasswordActivity.class;
        // Only "purpose" is carried over to the next step; the phone itself is not put in the
        // intent.
        startActivity(new Intent(this, step).putExtra("purpose", getIntent().getStringExtra("purpose")));
    }

    @Override
    protected void onDestroy() {
        // Null when no tap has sent a request yet.
        if (request != null) request.dispose();
        super.onDestroy();
    }
}
