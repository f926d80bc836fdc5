/*
 * Writes the switch to the local store before pushing it to the server on an io thread. The reply
 * is handled on the main thread: anything but the exact string "success" restores the opposite
 * value locally and on the attached switch. It then shows the server's description, or the raw
 * reply, as a toast.
 */
package ak.im.task;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import ak.im.sdk.manager.PrivateInfoManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.view.AKSwitchBtn;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Whether others may find me by my AKey id or by my phone number: stored locally, then sent to
 * the server; when the server refuses, the local value and the switch go back.
 */
public class PrivacySwitchTask {
    private final String jid;
    private final boolean open;
    private final String key;
    private final Context context;
    /**
     * Optional and set after construction; without it only the stored value is rolled back.
     */
    private AKSwitchBtn currBtn;

    public PrivacySwitchTask(String jid, String state, boolean isPhoneSearch, Context context) {
        this.jid = jid;
        // Any state other than "on", including null, counts as turning the switch off.
        this.open = "on".equals(state);
        this.key = isPhoneSearch ? "phonesearch" : "akeyidsearch";
        this.context = context;
    }

    public void setCurrBtn(AKSwitchBtn button) {
        this.currBtn = button;
    }

    public void execute() {
        Observable.fromCallable(() -> {
                    PrivateInfoManager.Companion.getInstance().setPrivacySwitch(open, key);
                    String result = UserManager.getInstance().setMyPropertiesToServer(key);
                    // A null reply becomes an empty string, so it counts as a failure and shows no
                    // toast.
                    return result == null ? "" : result;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onResult, e -> {
                    AkeyChatUtils.logException(e);
                    // An exception is handled like an empty reply: the rollback runs but no toast
                    // is shown.
                    onResult("");
                });
    }

    private void onResult(String result) {
        if ("success".equals(result)) {
            Log.i("PrivacySwitchTask", key + " of " + jid + " is now " + open);
            return;
        }
        PrivateInfoManager.Companion.getInstance().setPrivacySwitch(!open, key);
        if (currBtn != null) {
            currBtn.setCheckedImmediatelyNoEvent(!open);
        }
        String text = result;
        try {
            // For a JSON object reply with a non-empty "description", that description is shown. A
            // reply that does not parse throws, and the raw text is shown instead.
            JSONObject json = JSON.parseObject(result);
            if (json != null && !TextUtils.isEmpty(json.getString("description"))) {
                text = json.getString("description");
            }
        } catch (RuntimeException ignored) {
            // plain text answer
        }
        if (!TextUtils.isEmpty(text)) {
            android.widget.Toast.makeText(context, text, android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
