/*
 * didSelect builds one message per peer and content item on an io thread and registers each
 * message's uniqueId in pending. Back on the main thread, it hands each message to
 * MessageHelper.dispatchSend and may open the single peer's chat or finish the activity. Senders
 * then report each uniqueId through remindOneMsgFinish. When pending empties, finish reports
 * success unless a peer was unknown or an item produced no message. The listener, tip and failed
 * flag are instance state reset by every didSelect, so one creator serves one forward at a time.
 */
package ak.im.uitls.newtransform;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.MessageHelper;
import event.ToastEventFactory;
import ak.im.utils.EventBusHelper;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import k0.ForwardContent;
import listener.ForwardListener;

/**
 * Forwards the model's contents to the chosen peers: every message is rebuilt for each peer and
 * queued for sending; when the last one has been sent (remindOneMsgFinish) the listener hears of
 * it and the tip is shown.
 */
public class AKCForwardCreator {
    private static final String TAG = "AKCForwardCreator";
    /**
     * Starts as an empty model, so a didSelect without setModel builds no messages and ends at
     * once with failure.
     */
    private AKCForwardModel model = new AKCForwardModel();
    /**
     * Holds uniqueIds that are queued but not yet reported. It is filled on an io thread and
     * drained by remindOneMsgFinish, hence the synchronized set.
     */
    private final Set<String> pending = Collections.synchronizedSet(new HashSet<>());
    private ForwardListener listener;
    private String tip;
    /**
     * Set by build when a peer cannot be resolved or an item yields no message. It turns the final
     * result into false even if every other message is sent.
     */
    private boolean failed;

    public void setModel(AKCForwardModel model) {
        this.model = model;
    }

    public void didSelect(String[] peers, Activity activity, ForwardListener listener, String tip,
                          boolean isActivityFinish, boolean toSessionDetail, String forwardType) {
        this.listener = listener;
        this.tip = tip;
        this.failed = false;
        // The model is captured now, so a setModel after this call does not change what the
        // background build reads.
        final AKCForwardModel forward = model;
        Observable.fromCallable(() -> build(peers, forward))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sent -> {
                    Log.i(TAG, forwardType + ": queued " + sent.size() + " message(s) to " + peers.length + " peer(s)");
                    // With nothing queued, remindOneMsgFinish can never empty pending, so the
                    // forward is ended here as a failure.
                    if (sent.isEmpty()) {
                        finish(false);
                    }
                    for (ChatMessage message : sent) {
                        MessageHelper.dispatchSend(message);
                    }
                    // The chat jump is taken only for exactly one peer. That peer is looked up
                    // again, group first, and its chat opens with the matching chat type.
                    if (toSessionDetail && peers.length == 1 && activity != null) {
                        Object module = module(peers[0]);
                        if (module instanceof Group) {
                            AkeyChatUtils.startChatActivity(activity, ((Group) module).getName(), null, "group", null);
                        } else if (module instanceof User) {
                            AkeyChatUtils.startChatActivity(activity, ((User) module).getJID(), null, "single", null);
                        }
                    }
                    if (isActivityFinish && activity != null) {
                        activity.finish();
                    }
                }, e -> {
                    AkeyChatUtils.logException(e);
                    finish(false);
                });
    }

    /** Called when a message has been sent (or given up); the last one ends the forward. */
    public void remindOneMsgFinish(String uniqueId) {
        // remove returns false for an unknown or already reported id, so duplicate reports do
        // nothing. Only the report that empties pending ends the forward.
        if (uniqueId != null && pending.remove(uniqueId) && pending.isEmpty()) {
            finish(!failed);
        }
    }

    private List<ChatMessage> build(String[] peers, AKCForwardModel forward) {
        List<ChatMessage> out = new ArrayList<>();
        for (String peer : peers) {
            Object module = module(peer);
            if (module == null) {
                Log.w(TAG, "unknown peer " + peer);
                // An unknown peer is skipped with every item for it, and it marks the whole
                // forward as failed.
                failed = true;
                continue;
            }
            for (ForwardContent content : forward.getContents()) {
                ChatMessage message = buildOne(content, module);
                if (message == null) {
                    failed = true;
                } else {
                    // Ids are registered before build returns, and sends start only afterwards on
                    // the main thread. So no send can be reported before its id is in pending.
                    pending.add(message.getUniqueId());
                    out.add(message);
                }
            }
        }
        return out;
    }

    private ChatMessage buildOne(ForwardContent content, Object module) {
        MessageManager manager = MessageManager.getInstance();
        switch (content.getType()) {
            case AKCForwardContentType_Message:
                // A stored chat message is re-addressed to the peer through generalMsgForward.
                return manager.generalMsgForward((ChatMessage) content.getForwardcontent(), module, true, true, null);
            case AKCForwardContentType_ImportFile: {
                // Both file kinds carry an Object[] whose element at index 2 is the Intent holding
                // the data.
                Intent intent = (Intent) ((Object[]) content.getForwardcontent())[2];
                Parcelable imported = intent.getParcelableExtra("a-m-k");
                // An imported file counts only when the "a-m-k" extra is already a ChatMessage.
                // Anything else yields null, which build records as a failure.
                return imported instanceof ChatMessage
                        ? manager.generalMsgForward((ChatMessage) imported, module, true, true, null) : null;
            }
            case AKCForwardContentType_ExportFile: {
                Intent intent = (Intent) ((Object[]) content.getForwardcontent())[2];
                Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (uri == null) {
                    return null;
                }
                boolean group = module instanceof Group;
                // The target is the group's full name or the user's JID. The chat type passed
                // along follows the same choice.
                String with = group ? ((Group) module).getName() : ((User) module).getJID();
                ChatMessage message = manager.generateOneFileMessage(uri, with, group ? "group" : "single",
                        "never_burn", "", null, false, false);
                if (message != null) {
                    // Only this file message is saved here. The other kinds are returned as
                    // generalMsgForward produced them.
                    manager.saveIMMessage(message);
                }
                return message;
            }
            default:
                return null;
        }
    }

    private static Object module(String name) {
        // Group simple names are tried first, so a name that matches both a group and a user
        // resolves to the group.
        Group group = GroupManager.getInstance().getGroupBySimpleName(name);
        if (group != null) {
            return group;
        }
        return UserManager.getInstance().getUserInfoByName(name);
    }

    private void finish(boolean success) {
        // The tip is shown on every ending, whether it succeeded or not.
        if (!TextUtils.isEmpty(tip)) {
            EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(tip));
        }
        if (listener != null) {
            listener.onForwardFinished(success);
        }
    }
}
