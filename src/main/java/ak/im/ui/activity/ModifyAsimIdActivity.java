/*
 * Shows the jid from the extra, an ID field, a share checkbox and a save button. Save sends a copy
 * of the own user with the new ID to the server on an IO thread. Only after the server accepts it
 * does the copy replace the stored user, and a refresh event is sent before the result goes back.
 */
package ak.im.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import ak.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusHelper;
import events.RefreshMineEvent;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * Setting the ID of the user in extra "user_jid" (once: an ID cannot be changed). Answers its
 * caller with "modify_asim_id" (the new ID) and "share_asim_id" (share it now).
 */
public class ModifyAsimIdActivity extends TitledScreenActivity {
    /** user.public.set type of the ID. */
    static final int TYPE_ASIM_ID = 3;

    @Override
    protected int titleRes() {
        return R.string.ui_title_modify_asim_id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String jid = getIntent().getStringExtra("user_jid");
        // A missing jid leaves the body empty.
        setBody(jid == null ? "" : jid);
        EditText input = new EditText(this);
        input.setHint(R.string.asimid);
        CheckBox share = new CheckBox(this);
        share.setText(R.string.ui_share_id);
        Button save = new Button(this);
        save.setText(R.string.ui_save);
        getContentLayout().addView(input);
        getContentLayout().addView(share);
        getContentLayout().addView(save);
        save.setOnClickListener(v -> {
            String id = input.getText().toString().trim();
            // Input that is empty or only whitespace is ignored without a message.
            if (TextUtils.isEmpty(id)) return;
            // A copy is changed, so the stored user keeps its old ID unless the server accepts the
            // new one.
            User me = UserManager.getInstance().getUserMe().clone();
            me.setAkeyId(id);
            // The update counts as done when updateUserPublicInfo returns non-null.
            Observable.fromCallable(() -> UserManager.getInstance().updateUserPublicInfo(me, TYPE_ASIM_ID, null) != null)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(ok -> {
                        if (!ok) {
                            // On failure the page stays open, so the user can try again.
                            android.widget.Toast.makeText(this, R.string.update_user_me_fail, android.widget.Toast.LENGTH_SHORT).show();
                            return;
                        }
                        UserManager.getInstance().setUserMe(me);
                        // Tells other screens to reload the own user's data.
                        EventBusHelper.sendEvent(new RefreshMineEvent());
                        // The share choice is read when the save succeeds, not when save is
                        // clicked.
                        setResult(RESULT_OK, new Intent().putExtra("modify_asim_id", id).putExtra("share_asim_id", share.isChecked()));
                        finish();
                    }, AkeyChatUtils::logException);
        });
    }
}
