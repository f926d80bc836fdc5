/*
 * Handles the end of a user session. In onResume it reads "reason", "description", "remark" and
 * "need_restart" from the intent, clears the saved password, and either shows a dialog whose
 * confirm button starts an ExitThread or starts one directly. ExitThread unregisters push, adjusts
 * the stored account according to its exit code, and runs the application's exit preparation. It
 * then waits up to five seconds for the other activities to close before asking for services to
 * stop. onPause finishes the activity, and onDestroy kills the process itself unless the core
 * service is running.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AccountInfo;
import ak.im.sdk.manager.AccountManager;
import ak.im.utils.Log;
import ak.push.AKPushManager;
import ak.view.AKeyDialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.asim.protobuf.Akeychat.SessionEndReason;

import app.AppContextProvider;
import ak.im.R;

public class UserConflictActivity extends ActivitySupport {

    /**
     * Also acts as a guard: once a dialog exists, later onResume calls return early.
     */
    private AKeyDialog dialog;
    private String description = null;
    /**
     * Built in the generic branch of onResume, then started either directly or by the dialog's
     * confirm button.
     */
    private ExitThread exitThread;
    private boolean needRestart = false;

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0,0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.Transparent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("UserConflictActivity", "conflictActivity ondestroy");
        if(dialog != null){
            dialog.dismiss();
            dialog = null;
        }
        // When the core service runs, the process is left for it to end; otherwise the activity
        // kills its own process.
        if(AKApplication.isCoreServiceRunning()){
            Log.i("UserConflictActivity","core service is running, it will be responsible for process killing");
        }else{
            Log.i("UserConflictActivity","i'll kill my self:" + android.os.Process.myPid());
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the foreground finishes the activity, which can end the process through
        // onDestroy.
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        description = intent.getStringExtra("description");
        // description is read before this guard, so it is refreshed on every resume.
        if (this.dialog != null) return;
        // Runs once per dialog-less resume, whatever the reason.
        AccountManager.getInstance().clearPwdInSharedPref();
        String exitReason = intent.getStringExtra("reason");
        needRestart = intent.getBooleanExtra("need_restart",false);
        // For cancellation reasons a remark switches to a title-plus-message layout; confirming
        // exits with code 3 and a restart.
        if (SessionEndReason.APPCANCEL.name().equals(exitReason) || SessionEndReason.OSSCANCEL.name().equals(exitReason)) {
            dialog = new AKeyDialog(this);
            if (!TextUtils.isEmpty(intent.getStringExtra("remark"))) {
                dialog.setTitle(intent.getStringExtra("description"));
                dialog.setMessage(getString(R.string.cancel_commit_reason) + ": " + intent.getStringExtra("remark"));
            } else {
                dialog.setTip(intent.getStringExtra("description"));
            }
            dialog.setPositiveButton(getString(R.string.know), this::exitAppOnConfirm);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }else if(SessionEndReason.MANYWRONGPASSWORD.name().equals(exitReason)){//密码多次错误时弹出对话框
            // For repeated wrong passwords, confirming exits with code 18 and the intent's restart
            // flag.
            dialog = new AKeyDialog(this);
            dialog.setTitle(AKApplication.getAppName());
            dialog.setMessage(description);
            dialog.setPositiveButton(getString(R.string.know), this::restartAppOnConfirm);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }else {
            // Example: reason KICK with a description first gets type 1, then type 4, so
            // ExitThread gets code 19; no known reason and no description gives type 2 and code
            // 16.
            int exitType = 1;
            if((SessionEndReason.MAINDEVICECANCEL.name().equals(exitReason) || SessionEndReason.TRUSTDEVICECANCEL.name().equals(exitReason) || SessionEndReason.OSSDELETEMAINDEVICE.name().equals(exitReason) || SessionEndReason.OSSDELETETRUSTDEVICE.name().equals(exitReason))){
                exitType = 3;//subtype 3
            }else{
                if(!TextUtils.isEmpty(description) && description.length() > 0) {
                    exitType = 1;//subtype 1
                }else{
                    exitType = 2;//subtype2
                }
                if((SessionEndReason.KICK.name().equals(exitReason) || SessionEndReason.PASSWORDCHANGE.name().equals(exitReason)) && !TextUtils.isEmpty(description)){
                    exitType = 4;//subtype 4
                }
            }

            //直接退出的不需要重新登陆
            if(SessionEndReason.MAINDEVICEKICK.name().equals(exitReason) || SessionEndReason.BACKGROUNDKICK.name().equals(exitReason) || SessionEndReason.USERDELETE.name().equals(exitReason)){
                // These reasons override any type chosen above.
                exitType = 0;
            }

            // Forces a restart whatever the intent's flag says.
            if(SessionEndReason.LICENSEILLEGAL.name().equals(exitReason)){
                needRestart = true;
            }

            // dialog is still null on this branch, so needShow is false here.
            boolean needShow = dialog != null && dialog.isShowing();
            Log.i("UserConflictActivity","kill reason is "+ exitReason + ",type is " + exitType+"，needShow is "+needShow +", needRestart is "+needRestart);
            exitThread = null;
            switch (exitType) {
                case 0:
                    exitThread = new ExitThread(17, needShow, needRestart);
                    break;
                case 1:
                    exitThread = new ExitThread(3, needShow, needRestart);
                    break;
                case 2:
                    exitThread = new ExitThread(16, needShow, needRestart);
                    break;
                case 3:
                    exitThread = new ExitThread(18, needShow, needRestart);
                    break;
                case 4:
                    exitThread = new ExitThread(19, needShow, needRestart);
                    break;
                default:
                    exitThread = new ExitThread(3, needShow, needRestart);
            }
            // With a description, the exit waits for the user's confirmation; otherwise it starts
            // at once.
            if (!TextUtils.isEmpty(description)) {
                dialog = new AKeyDialog(this);
                dialog.setTitle(AKApplication.getAppName());
                dialog.setMessage(description);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setPositiveButton(getString(R.string.know), this::startPendingExitOnConfirm);
                dialog.show();
            } else {
                exitThread.start();
            }
        }
    }

    private void exitAppOnConfirm(View v) {
        // The thread starts before the dismiss, so exit work runs alongside it.
        new ExitThread(3, true,true).start();
        dialog.dismiss();
    }

    private void restartAppOnConfirm(View v){
        new ExitThread(18, true,needRestart).start();
        dialog.dismiss();
    }

    private void startPendingExitOnConfirm(View v){
        exitThread.start();
        dialog.dismiss();
    }

    /**
     * Runs off the main thread because it sleeps for seconds while waiting for activities to
     * close.
     */
    private class ExitThread extends Thread{
        private boolean needShow;
        private int exitType;

        private boolean needRestart;

        ExitThread(int exitType, boolean needShow,boolean needRestart){
            this.exitType = exitType;
            this.needShow = needShow;
            this.needRestart = needRestart;
        }
        @Override
        public void run() {
            Log.d("UserConflictActivity", "ExitThread " + exitType);
            AKPushManager.Companion.getInstance().unregisterPush();

            AccountManager accM = AccountManager.getInstance();
            // Code 17 resets user info, clears the phone and login key, and deletes the first
            // stored account.
            if(17 == exitType){
                accM.resetUserInfoForExist();
                accM.clearPhoneAndLoginKey();
                if(accM.getAccountInfos().size() > 0)
                    accM.deleteAccount(accM.getAccountInfos().get(0));
            }else if(18 == exitType || 19 == exitType){
                if(accM.getAccountInfos().size() > 0) {
                    AccountInfo accountInfo = accM.getAccountInfos().get(0);
                    accountInfo.setPwd("");
                    accM.addAccount(accountInfo, true);
                }
            }

            // Applied after the account steps. For example, restartAppOnConfirm passes 18 with
            // needShow true: the password is blanked, then 3 is passed on.
            if (needShow) exitType = 3;

            ((AKApplication) getApplication()).doPreparedWorkBeforeExit(exitType,null);
            //check if all activities have been destroyed
            int nSeconds = 0;
            boolean suc = false;
            // Checks up to five times, one second apart; an interrupt ends the wait early.
            while (nSeconds++ < 5) {
                suc = ((AKApplication) getApplication()).isActivitiesDestroyedExceptUserConflictActivity();
                if (suc){
                    break;
                }else{
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.i("UserConflictActivity","waiting ActivitysDestroyed InterruptedException");
                        break;
                    }
                }
            }
            try {
                // Waits one more second whether or not the check succeeded.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (!suc) {
                Log.e("UserConflictActivity", "not all activities destroyed!");
            }else{
                Log.i("UserConflictActivity", "all activities destroyed!");
            }

            // The restart flag chosen above is passed on here; a failed wait is only logged.
            AppContextProvider.sendStopService(false, true, true, false, needRestart);
        }
    }

}
