/*
 * Uses the same store-then-push flow for the push sound switch. The local value is set before the
 * server call on an io thread. On the main thread, any reply other than "success" rolls the stored
 * value and the button back to the opposite state.
 */
package ak.im.task;

import android.text.TextUtils;
import android.widget.Toast;

import ak.im.sdk.manager.PrivateInfoManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.view.AKSwitchBtn;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The notification sound switch ("open"/"close"): stored locally, then sent to the server (which
 * sets the sound of pushes); when the server refuses, the local value and the switch go back.
 */
public class VoiceNoticeTask {
    private static final String KEY = "pushsoundswitch";
    private final String jid;
    private final boolean open;
    private final AKSwitchBtn button;

    public VoiceNoticeTask(String jid, String state, AKSwitchBtn button) {
        this.jid = jid;
        // Any state other than "open", including null, means the sound is off.
        this.open = "open".equals(state);
        this.button = button;
    }

    public void execute() {
        Observable.fromCallable(() -> {
                    PrivateInfoManager.Companion.getInstance().setPrivacySwitch(open, KEY);
                    String result = UserManager.getInstance().setMyPropertiesToServer(KEY);
                    // A null reply and an exception both end up as an empty string: the rollback
                    // still runs, but no toast is shown.
                    return result == null ? "" : result;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onResult, e -> {
                    AkeyChatUtils.logException(e);
                    onResult("");
                });
    }

    private void onResult(String result) {
        if ("success".equals(result)) {
            Log.i("VoiceNoticeTask", "sound of " + jid + " is now " + (open ? "on" : "off"));
            return;
        }
        PrivateInfoManager.Companion.getInstance().setPrivacySwitch(!open, KEY);
        if (button != null) {
            button.setCheckedImmediatelyNoEvent(!open);
            // The raw reply is shown as is, with no JSON description extracted. Without a button,
            // the stored value is still rolled back, but no switch is reset and no toast is shown.
            if (!TextUtils.isEmpty(result)) {
                Toast.makeText(button.getContext(), result, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
