/*
 * Runs the phone-based password reset in two steps. Tapping the code link checks the number and
 * starts SmsCodeRequestTask, which makes sure a server is known, fetches a request id and asks the
 * server to text a code to the phone. On success a 60-second countdown locks the link. Tapping
 * submit checks the number, the code state and the two passwords, then PasswordResetTask posts the
 * request id, code and encoded password. The fields requestId and returnCode are written by the
 * SMS task's worker thread and read by the submit checks, and both tasks share one dialog that
 * swaps between a progress view and a message view.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.Server;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.ui.view.ClearEditText;
import ak.im.ui.view.CountryRelativeLayout;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.view.AKeyDialog;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;

import event.ToastEventFactory;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.disposables.Disposable;


import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import l.DlpSendView;
import l.DlpLimitView;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import observer.BaseObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import ak.im.R;

/**
 * Extends SwipeBackActivity; getIBaseActivity and the unqualified context used below are not
 * declared here, so they come from that superclass.
 */
public class ResetPasswordActivity extends SwipeBackActivity {

    /**
     * Kept so the worker thread of SmsCodeRequestTask can build a Toast through runOnUiThread.
     */
    private Context activityContext;
    private ClearEditText phoneInput;
    private TextView sendCodeText;
    private Button submitButton = null;

    private ClearEditText codeInput;
    private ClearEditText passwordInput;
    private ClearEditText confirmPasswordInput;
    /**
     * Whitespace-free copy of the phone field. Each checkPhoneNumber call refreshes it, and
     * requestSmsCode uses it to build the number sent to the server.
     */
    private String phoneNumber;
    /**
     * Request id from the last reqid reply that parsed; null until then. checkSmsCodeInput refuses
     * submission while it is empty, and it is written on the task's worker thread.
     */
    private String requestId = null;
    private CountryRelativeLayout countrySelector;
    private AKeyDialog alertDialog;
    private View progressView;
    private View clearCacheView;
    private ImageView clearCacheImage;
    private TextView clearCacheTotal;
    private TextView progressTitle;
    /**
     * Start value of the countdown in seconds. runCountdown emits from this down to 0, which is 61
     * values one second apart.
     */
    private int countdownSeconds = 60;
    /**
     * Return code parsed from the last SMS request's final reply. It is -1 before any request or
     * when parsing fails, and checkSmsCodeInput reads it.
     */
    private int returnCode = -1;
    private String      tag =   ResetPasswordActivity.class.getSimpleName();
    /**
     * Handle of the running countdown. It is captured at subscribe time so onDestroy can stop the
     * worker loop.
     */
    private Disposable countdownDisposable;

    /**
     * Strips all whitespace into phoneNumber as a side effect, but the validators read the field
     * widget itself. Country code 86 uses the domestic mobile check; every other code uses the
     * international one.
     */
    private boolean checkPhoneNumber(){
        phoneNumber = phoneInput.getText().toString().replaceAll("\\s*", "");
        String countryCode = countrySelector.getCountryCode();
        if ("86".equals(countryCode)){
            return AkeyChatUtils.isMobileNumber(phoneInput);
        }else {
            return AkeyChatUtils.isCountryMobileNumber(phoneInput);
        }
    }

    /**
     * A mismatch puts the error on the confirm field and stops there, so only matching passwords
     * reach the strength rule in checkAKPwd.
     */
    private boolean checkPasswordMatch(){
        String password = passwordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();
        if(!password.equals(confirmPassword)){
            confirmPasswordInput.setFocusable(true);
            confirmPasswordInput.requestFocus();
            confirmPasswordInput.setError(getResources().getString(R.string.twice_password_is_different));
            return false;
        }
        return AkeyChatUtils.checkAKPwd(password);

    }

    /**
     * Checks run in order, and the first failure sets its error and returns false: no request id
     * yet, last SMS reply code 65544 (error shown on the phone field), empty code, code shorter
     * than 4 characters. When the SMS service is not supported the method returns false, so submit
     * does nothing.
     */
    private boolean checkSmsCodeInput() {
        if (AccountManager.isSupportSmsService()) {
            if(TextUtils.isEmpty(requestId)){
                showCodeError(StringUtils.getStrByResId(R.string.pls_get_sms_ver_code));
                return false;
            }
            if (returnCode == 65544) {
                phoneInput.setFocusable(true);
                phoneInput.requestFocus();
                phoneInput.setError(StringUtils.getStrByResId(R.string.pls_check_your_username));
                return false;
            }
            if (TextUtils.isEmpty(codeInput.getText().toString())) {
                showCodeError(StringUtils.getStrByResId(R.string.sms_ver_code_not_null));
                return false;
            }
            if (codeInput.getText().toString().length() < 4) {
                showCodeError(StringUtils.getStrByResId(R.string.sms_ver_code_is_illegal));
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Requests an SMS code for the number in params[0]. It returns 0 on success, 2 when the post
     * reports conn_excp, 3 when the post returns nothing, -1 when the server cannot be reached, or
     * otherwise the return_code of the last parsed reply.
     */
    private class SmsCodeRequestTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Message from the last parsed reply, or a local error string; onPostExecute picks its
         * toast from it.
         */
        String description = null;

        @Override
        protected Integer doInBackground(String... params) {
            String result = null;
            Integer resutlInt = -1;
            // A missing or non-effective server starts discovery against the current enterprise's
            // discovery address before any URL is built. PasswordResetTask marks the server
            // non-effective after a reset, so the next request rediscovers.
            Server server = AccountManager.getInstance().getServer();
            if(server!=null&&server.isEffective()){
                //do nothing
            }else{
                Observable<Server> retObservable = AccountManager.getInstance().startDiscover(EnterpriseManager.getInstance().getCurrentEnterpriseInfo().discoverServerIP,true,true);
                // A null observable ends the task with -1 and the unreachable-server message.
                // Otherwise the observable is subscribed on this worker thread before the URL is
                // built.
                if(retObservable == null){
                    description = context.getString(R.string.server_cant_access);
                    return resutlInt;
                }else{
                    retObservable.subscribe();
                }
            }

            String url = getReqIdUrl();
            Log.i(tag,"send http resqust socket:"+url+",params[0]:"+params[0]);
            // get request id
            if (url.startsWith("https")) {
                byte[] resultByte = HttpURLTools.getBytesFromHttpsUrl(url, 5000, AccountManager.getInstance().getAccessToken(), null);
                if (resultByte == null) {
                    description = context.getString(R.string.server_cant_access);
                    return resutlInt;
                } else {
                    result = new String(resultByte);
                }
            }

            Log.i(tag,"get request id result:" + result);

            int resultCode = -1;
            try {
                // The first reply carries return_code, reqid and description. A parse failure
                // leaves resultCode at -1, so no code is requested.
                JSONObject jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                resultCode = jsonObject.getInt("return_code");
                requestId = jsonObject.getString("reqid");
                description = jsonObject.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Only code 0 leads to the second call. For any other code, result still holds the
            // first reply, so the parse below reads that same reply and its code and description
            // become the task's result.
            if (resultCode == 0) {
                String dataToServer;
                // Form body reqid=<id>&phonenumber=<number>; the number goes in exactly as
                // requestSmsCode built it, without URL encoding.
                dataToServer = "reqid" + "=" + requestId + "&" + "phonenumber" + "=" + params[0];
                String host = AccountManager.getInstance().getServer().getAppSrvHost();
                int port = AccountManager.getInstance().getServer().getAppSrvPort();
                // Same path as the reqid URL, but the scheme prefix comes from the server's URL
                // type and the call is a POST.
                url = AccountManager.getInstance().getServer().getSvrUrltype() + host + ":" + port + "/app/reset_pwd_req";
                try {
                    Log.i(tag,"send request id and user name:" + dataToServer+" url :"+url);
                    result = HttpURLTools.sendHttpsPost(url, dataToServer);
                    // Empty and conn_excp replies return at once with the codes onPostExecute maps
                    // to its own messages. An exception stores the text exception instead, which
                    // does not yield a JSON object, so returnCode stays -1.
                    if(TextUtils.isEmpty(result)){
                        return 3;
                    } else if(result.equals("conn_excp")){
                        return 2;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    result = "exception";
                }
                Log.i(tag,"send request id and user name, result:" + result);
            } else if (resultCode == 1) {
                // toasts must be shown from the main thread
                runOnUiThread(() -> Toast.makeText(activityContext, getString(R.string.server_error_try_later), Toast.LENGTH_SHORT).show());
            }
            JSONObject jsonObject = null;
            // Reset before parsing so a failed parse cannot leave the previous request's code for
            // checkSmsCodeInput to see.
            returnCode = -1;
            try {
                jsonObject = (JSONObject) new JSONTokener(result).nextValue();
                returnCode = jsonObject.getInt("return_code");
                description = jsonObject.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return returnCode;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            // Success swaps the shared dialog to the message view and starts the countdown, whose
            // observer dismisses the dialog about a second later.
            if (resultCode == 0) {

                clearCacheTotal.setText(getString(R.string.sms_verification_code_send_success));
                getAlertDialog().setView(clearCacheView);
                startCountdown();
            } else {
                getAlertDialog().dismiss();
                // Code 1 shows the localized unregistered-user text when the description mentions
                // it, otherwise the raw description, or the generic error when there is none.
                if(resultCode == 1){
                    if (description == null) {
                        Log.i(tag,"send fail,description is null");
                        getIBaseActivity().showToast(getString(R.string.server_error_try_later));
                    } else {
                        Log.i(tag,"send fail,description is:" + description);
                        if (description.contains("user is not registered")) {
                            getIBaseActivity().showToast(getString(R.string.user_do_not_register));
                        } else {
                            getIBaseActivity().showToast(description);
                        }
                    }
                } else if(resultCode == 2){
                    getIBaseActivity().showToast(getString(R.string.check_connection));

                } else if(resultCode == 3){
                    getIBaseActivity().showToast(getString(R.string.varified_verf_code_fail));
                } else{
                    // Any other code, -1 included: an empty description gives the generic error,
                    // an unregistered-user description gives the localized text, and any other
                    // non-empty one is shown as is; a null description shows no toast. For
                    // example, an unreachable server returns -1 with the unreachable message,
                    // which is shown unchanged.
                    if(description!=null&&description.equals("")) {
                        getIBaseActivity().showToast(getString(R.string.server_error_try_later));
                    }
                    else if (description != null && description.contains("user is not registered")) {
                        getIBaseActivity().showToast(getString(R.string.user_do_not_register));
                    }
                    else if(!TextUtils.isEmpty(description))
                        getIBaseActivity().showToast(description);
                }
            }
            Log.i(tag,"send request id result:" + resultCode);
            // Runs for every outcome, undoing the lock that requestSmsCode put on the submit
            // button and the phone field.
            submitButton.setBackgroundResource(R.drawable.btn_positive_unpress);
            submitButton.setClickable(true);
            phoneInput.setEnabled(true);
            super.onPostExecute(resultCode);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getAlertDialog().show();
        }

        /**
         * Prepares the shared dialog with the progress view and title before onPreExecute shows
         * it; it runs on the thread that creates the task, here the UI thread.
         */
        private SmsCodeRequestTask() {
            progressTitle.setText(getString(R.string.load_group_ing));
            getAlertDialog().setView(progressView);
        }
    }

    /**
     * Posts the reset form and yields ok on return_code 0 and the check-connection text on
     * conn_excp. Otherwise it yields the server's description, which is empty when nothing could
     * be parsed.
     */
    private class PasswordResetTask extends AsyncTask<String, String, String> {

        PasswordResetTask() {
            getAlertDialog().setView(progressView);
        }

        @Override
        protected String doInBackground(String... params) {
            String description = "";
            int resultCode = -1;
            try {
                Log.i(tag, "before send modify step 3");
                String result = HttpURLTools.sendHttpsPost(params[0],params[1]);
                Log.i(tag,"after send modify step 3,result:"+result);

                if (result != null && result.equals("conn_excp"))
                    return getString(R.string.check_connection);

                JSONTokener jsonParser = new JSONTokener(result);
                JSONObject areaObj =   (JSONObject)jsonParser.nextValue();
                resultCode     =    areaObj.getInt("return_code");
                description = areaObj.getString("description");
            } catch (JSONException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
            if (resultCode == 0) {
                return "ok";
            }
            return description;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // A null or empty result becomes the generic error, so the equals check below never
            // sees null.
            if (result == null || result.equals("")) {
                result = getString(R.string.server_error_try_later);
            }
            Log.i(tag, "reset password result:");
            if(result.equals("ok")){
                getAlertDialog().setView(clearCacheView);
                getIBaseActivity().showToast(getString(R.string.password_reset_success));
                // Marking the server non-effective makes the next SmsCodeRequestTask run discovery
                // again.
                AccountManager.getInstance().getServer().setEffective(false);
                finish();
            } else{
                getAlertDialog().dismiss();
                getIBaseActivity().showToast(result);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getAlertDialog().show();
        }
    }

    /**
     * Builds the single dialog and both views it switches between: the horizontal progress bar
     * with its title, and the message view whose text reports that the code was sent.
     */
    private void initDialogs(){
        alertDialog = new AKeyDialog(this);
        alertDialog.setCanceledOnTouchOutside(true);
        progressView = LayoutInflater.from(this).inflate(
                R.layout.dialog_progressbar_hor, null);
        progressTitle = progressView.findViewById(R.id.progressbar_title);
        clearCacheView = LayoutInflater.from(context).inflate(
                R.layout.dialog_clearcache, null);
        clearCacheImage = (ImageView) clearCacheView.findViewById(R.id.dialog_img);
        clearCacheTotal = (TextView) clearCacheView.findViewById(R.id.dialog_total);
    }

    private void onSelectCountry(View view){
        AkeyChatUtils.startSelectCountry(this);
    }

    private void onBackClick(View view){
        finish();
    }

    /**
     * Runs on an io thread and emits countdownSeconds down to 0 with a one-second sleep after each
     * value. It stops early once the subscription is disposed; an interrupted sleep only shortens
     * that wait.
     */
    private void runCountdown(ObservableEmitter<Integer> integerObservableEmitter) throws Exception {
        int i=countdownSeconds;
        while (i>=0 && !integerObservableEmitter.isDisposed()){
            integerObservableEmitter.onNext(i--);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        // 发布一个complete事件
        integerObservableEmitter.onComplete();
    }

    /**
     * Stops on an invalid number or when no enterprise is chosen. For codes other than 86 the
     * number is sent as 00, then the country code, then the local number, so 44 and 123456 give
     * 0044123456. The submit button and phone field stay locked until onPostExecute unlocks them.
     */
    private void requestSmsCode() {
        if (!checkPhoneNumber())
            return;
        if(AccountManager.getInstance().getmEnterpriseCfg().getCurrentEnterpriseInfo() == null){
            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(getString(R.string.pls_choose_a_server)));
            return;
        }
        String countryCode = countrySelector.getCountryCode();
        String number = phoneNumber;
        if(!"86".equals(countryCode)){
            number = "00"+countryCode+phoneNumber;
        }
        new SmsCodeRequestTask().execute(new String[]{number});
        submitButton.setBackgroundResource(R.drawable.btn_positive_pressed);
        submitButton.setClickable(false);
        phoneInput.setEnabled(false);
        phoneInput.setClearDrawableVisible(false);
    }

    private void showCodeError(String info) {
        codeInput.setFocusable(true);
        codeInput.requestFocus();
        codeInput.setError(info);
    }

    /**
     * The countdown loop runs on an io thread and its values arrive on the main thread. The
     * observer closes the dialog on the second value, countdownSeconds-1, and refreshes the link
     * text on each value.
     */
    private void startCountdown() {
        BaseObserver<Integer> observer =  new BaseObserver<Integer>() {

            @Override
            public void onNext(Integer aLong) {
                if (aLong == (countdownSeconds-1))
                    getAlertDialog().dismiss();
                updateGetSmsCodeText(aLong);
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        };
        Observable.<Integer>create(integerObservableEmitter -> runCountdown(integerObservableEmitter)).observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io()).doOnSubscribe(d -> countdownDisposable = d).subscribe(observer);
    }

    /**
     * Creates the dialog and its views on first use, so callers such as onDestroy work even if
     * init has not run.
     */
    private AKeyDialog getAlertDialog() {
        if (alertDialog == null)
            initDialogs();
        return alertDialog;
    }

    /**
     * Positive seconds show the resend text with the count, disabled and dimmed to 0.6 alpha. Zero
     * restores the original text, enables the link and sets full opacity.
     */
    private void updateGetSmsCodeText(int cd) {
        if (cd > 0) {
            sendCodeText.setText(String.format(getString(R.string.x_s_resend), cd));
            sendCodeText.setEnabled(false);
            sendCodeText.setAlpha(0.6f);
        } else {
            sendCodeText.setText((getString(R.string.get_verify_code)));
            sendCodeText.setEnabled(true);
            sendCodeText.setAlpha(1f);
        }

    }

    /**
     * Always https, whatever URL type the server reports, unlike the other two URLs built in this
     * class.
     */
    public String getReqIdUrl() {
        String host = AccountManager.getInstance().getServer().getAppSrvHost();
        int port = AccountManager.getInstance().getServer().getAppSrvPort();
        return "https://" + host + ":" + port + "/app/reset_pwd_req";
    }


    /**
     * Wires views and handlers. The phone field is prefilled only when a logged-in user's stored
     * country code is 86, while the country label is set as name(+code) for any stored code.
     */
    protected void init() {
        initDialogs();
        phoneInput = (ClearEditText) findViewById(R.id.reset_user_name);
        codeInput = (ClearEditText) findViewById(R.id.verify_code_edit_text);
        passwordInput = (ClearEditText) findViewById(R.id.pwd_txt);
        confirmPasswordInput = (ClearEditText) findViewById(R.id.pwd_txt_again);
        submitButton = (Button) findViewById(R.id.ensure_reset_psd_btn);
        sendCodeText = (TextView) findViewById(R.id.get_sms_code_txt);
        countrySelector = (CountryRelativeLayout) findViewById(R.id.country_relative_layout);
        phoneInput.addTextChangedListener(new DlpLimitView(phoneInput));
        String userName = AccountManager.getInstance().getUsername();
        String userPhone =null;
        if(userName!=null && AccountManager.getInstance().getCountryCode() != null) {
            if("86".equals(AccountManager.getInstance().getCountryCode()))
                userPhone = AccountManager.getInstance().getPhone();

            String countryCode = AccountManager.getInstance().getCountryCode();
            if(countryCode != null) {
                String countryName = AKApplication.getCountryName(countryCode);
                countrySelector.setmCountryCurrentText(countryName+"(+"+countryCode+")");
            }
        }
        phoneInput.setText(userPhone);

        sendCodeText.setOnClickListener(new DlpSendView() {
            @Override
            public void onNoDoubleClick(View v) {
                codeInput.requestFocus();
                requestSmsCode();
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks short-circuit, so only the first failing one runs and flags its
                // field; checkPhoneNumber also refreshes phoneNumber.
                if (checkPhoneNumber() && checkSmsCodeInput() && checkPasswordMatch()) {
                    StringBuilder resetForm = new StringBuilder();
                    // Builds reqid=<id>&smscode=<trimmed code>&password=<UTF-8 URL-encoded
                    // password>; only the password is encoded.
                    resetForm.append("reqid" + "=" + requestId + "&");
                    resetForm.append("smscode=" + codeInput.getText().toString().trim() + "&");
                    try {
                        resetForm.append("password=" + URLEncoder.encode(passwordInput.getText().toString(), "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Log.i(tag, "modify password data");
                    String host = AccountManager.getInstance().getServer().getAppSrvHost();
                    int port = AccountManager.getInstance().getServer().getAppSrvPort();
                    // Posts to reset_pwd_submit using the server's URL type prefix.
                    String url =  AccountManager.getInstance().getServer().getSvrUrltype() + host + ":" + port + "/app/reset_pwd_submit";
                    new PasswordResetTask().execute(new String[]{url, resetForm.toString()});
                }
            }
        });
        countrySelector.setOnClickListener(v -> onSelectCountry(v));
        findViewById(R.id.tv_title_back).setOnClickListener(v -> onBackClick(v));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == RESULT_OK){
            // Only the country picker's result is handled. Its label is built as
            // name(number) with no "+" added here.
            if(requestCode == AkeyChatUtils.REQUEST_SELECT_COUNTRY){
                if(data != null){
                    String countryName = data.getStringExtra("countryName");
                    String countryNum = data.getStringExtra("countryNumber");

                    countrySelector.setmCountryCurrentText(countryName+"("+countryNum+")");
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        activityContext = this;
        setContentView(R.layout.reset_password_layout);
        // Replaces the simple class name with the full class name for log tags.
        tag = this.getClass().getName();
        init();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the shared dialog and disposes the countdown so its worker loop stops emitting
        // into a destroyed screen.
        getAlertDialog().dismiss();
        if (countdownDisposable != null) {
            countdownDisposable.dispose();
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
