/*
 * Takes launches from outside normal navigation and forwards them to the right screen. onCreate
 * first looks for a nested intent in an extra; if it targets one of this app's activities, it is
 * launched directly when logged in, otherwise handed to MainActivity. All other intents are
 * handled as shares: text or stream-less intents go straight to openMainActivity. A content URI is
 * first turned into a file path on an IO thread behind a progress dialog, then openMainActivity
 * rewrites EXTRA_STREAM with that path.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.sdk.manager.AccountManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;


import java.lang.ref.WeakReference;
import java.util.Iterator;

import io.reactivex.disposables.Disposable;

import io.reactivex.schedulers.Schedulers;

import io.reactivex.android.schedulers.AndroidSchedulers;

import observer.BaseObserver;
import ak.im.R;

public class JumpActivity extends OldActivity {
    /**
     * The intent being forwarded; onCreate may replace it with the nested intent before
     * openMainActivity reads it.
     */
    Intent intent;

    private void openMainActivity(String path) {
        Intent mainActivityIntent = new Intent(this, MainActivity.class);
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!TextUtils.isEmpty(path)) {
            // The resolved path replaces the original EXTRA_STREAM on the forwarded intent, so the
            // receiver sees a parsed path URI instead of the content URI.
            this.intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(path));
            Log.i("JumpActivity", "check got path-final:" + path);
        }
        Log.i("JumpActivity", "action is " + this.intent.getAction());
        // When already logged in through the feedback login, the intent is handled in place and
        // the method returns without starting MainActivity or finishing this activity.
        if (AKApplication.isAppHadLogin() && AccountManager.getInstance().isLoginByFeedBack()) {
            AkeyChatUtils.handleOutsideIntent(this.intent, this);
            return;
        }
        // The whole incoming intent is carried as an extra of the MainActivity intent; the
        // transition animation is turned off after finish so the hop through this screen is not
        // seen.
        mainActivityIntent.putExtra("enter_main_activity_purpose_key", this.intent);
        startActivity(mainActivityIntent);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("JumpActivity", "onCreate");
        requestWindowFeature(1);
        super.onCreate(savedInstanceState);
        this.intent = getIntent();
        Intent internalIntent = (Intent) this.intent.getParcelableExtra("anVtcF9pbnRlbnQ=");
        // Only a nested intent for one of this app's own screens is sent on, with no URI grant.
        ComponentName target = internalIntent == null ? null : internalIntent.resolveActivity(getPackageManager());
        if (target == null || !getPackageName().equals(target.getPackageName())) {
            internalIntent = null;
        } else {
            internalIntent.removeFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        if (internalIntent != null) {
            try {
                if (AKApplication.isAppHadLogin()) {
                    // Finished at once; the rest of this branch only closes a matching chat and
                    // sends the nested intent.
                    finish();
                    String aimWith = "";
                    try {
                        String chatType = internalIntent.getStringExtra("message.prop.chattype");
                        // The chat target comes from "aim_group" for group chats and from
                        // "aim_user" for feedback or single chats; any other type leaves it empty,
                        // so no open chat is closed.
                        if ("group".equals(chatType)) {
                            aimWith = internalIntent.getStringExtra("aim_group");
                        } else if ("feedback".equals(chatType) || "single".equals(chatType)) {
                            aimWith = internalIntent.getStringExtra("aim_user");
                        }
                        if (!TextUtils.isEmpty(aimWith)) {
                            Iterator<WeakReference<Activity>> it = AKApplication.getActivityList().iterator();
                            while (true) {
                                if (!it.hasNext()) {
                                    break;
                                }
                                Object obj = it.next().get();
                                if (obj instanceof BaseChatActivity) {
                                    BaseChatActivity baseChatAty = (BaseChatActivity) obj;
                                    Log.debug("JumpActivity", "jdoe with is " + aimWith + ",activity with " + baseChatAty.getWith());
                                    // Only the first open BaseChatActivity with the same target is
                                    // finished, so the nested intent opens a new chat screen
                                    // rather than sitting over a stale one; entries whose activity
                                    // is gone give null and are skipped.
                                    if (aimWith.equals(baseChatAty.getWith())) {
                                        baseChatAty.finish();
                                        break;
                                    }
                                }
                            }
                        }
                        // Sending through a PendingIntent starts the nested intent under this
                        // app's identity; FLAG_IMMUTABLE is added only from API 23, the first
                        // level that defines it.
                        PendingIntent.getActivity(this, 0, internalIntent, Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT).send();
                    } catch (PendingIntent.CanceledException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Without a login the nested intent replaces the incoming one and goes to
                    // MainActivity as its purpose extra.
                    this.intent = internalIntent;
                    openMainActivity(null);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Log.w("JumpActivity", "handle internal intent");
            // Returns so that a nested intent is never also handled as a share.
            return;
        }
        String type = this.intent.getType();
        Uri contentUri = (Uri) this.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // A text MIME type with no stream, or an empty one, is a plain text share and needs no
        // file lookup.
        if (type != null && type.contains("text") && (contentUri == null || TextUtils.isEmpty(contentUri.toString()))) {
            openMainActivity(null);
            Log.w("JumpActivity", "we think it is txt share action");
        } else if (contentUri == null) {
            Log.w("JumpActivity", "is other intent");
            openMainActivity(null);
        } else {
            Log.i("JumpActivity", "check got path-before:" + contentUri.getPath());
            // The URI-to-path lookup runs on the IO scheduler and its result comes back on the
            // main thread, where dialogs and startActivity can be used.
            AkeyChatUtils.getFilePathByUri(this, contentUri).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<String>() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    super.onSubscribe(disposable);
                    JumpActivity.this.getIBaseActivity().showPGDialog(null, JumpActivity.this.getString(R.string.please_wait));
                }

                @Override
                public void onNext(String path) {
                    // Each emitted path starts MainActivity; the progress dialog is only dismissed
                    // in onComplete or onError.
                    JumpActivity.this.openMainActivity(path);
                }

                @Override
                public void onError(Throwable e) {
                    JumpActivity.this.getIBaseActivity().dismissPGDialog();
                    // A failed lookup still forwards the intent, keeping its original
                    // EXTRA_STREAM.
                    JumpActivity.this.openMainActivity(null);
                }

                @Override
                public void onComplete() {
                    JumpActivity.this.getIBaseActivity().dismissPGDialog();
                }
            });
        }
    }
}
