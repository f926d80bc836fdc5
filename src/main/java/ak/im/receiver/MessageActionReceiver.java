/*
 * Dispatches on the intent action to one of four branches, each reading its data from a fixed
 * extra key and doing nothing when that extra is missing. Receipts to the other side are queued
 * through MessageManager.addHandlerIntoSender. Database work runs inside addDBHandler tasks, so in
 * the contact branch the ids are collected and the messages deleted in one task, in that order.
 */
package ak.im.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;

import ak.im.module.ChatMessage;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;
import app.chat.handler.DestroyReceiptAction;
import app.chat.handler.SessionDestroyReceiptAction;
import constant.ActionConstants;
import event.MessageRefreshEvent;

/**
 * The app's message actions, registered by AKCoreService while it runs: a burn-after-read message
 * burnt (its burn receipt to the sender), a message withdrawn or destroyed for everyone (an unsent
 * one is not sent any more), a single chat cleared for both sides, and a session's messages deleted (a
 * group's for its members too).
 */
public class MessageActionReceiver extends BroadcastReceiver {
    private static final String TAG = "MessageActionReceiver";

    /**
     * The receiver must be registered with these four actions; an action handled in onReceive but
     * left out here is never delivered.
     */
    public static IntentFilter filter() {
        IntentFilter filter = new IntentFilter(ActionConstants.MESSAGE_RECEIPTS_ACTION);
        filter.addAction(ActionConstants.ACTION_REMOTE_DESTROY_MESSAGE);
        filter.addAction(ActionConstants.ACTION_DELETE_CONTACT_MESSAGES);
        filter.addAction(ActionConstants.ACTION_DELETE_SESSION);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ActionConstants.MESSAGE_RECEIPTS_ACTION.equals(action)) {
            ChatMessage message = (ChatMessage) intent.getSerializableExtra("immessage.receipts.key.message");
            // The burn receipt goes out only while the account's privacy destroy switch is on;
            // with it off this broadcast changes nothing.
            if (message != null && AccountManager.getInstance().getPrivacyDestroySwitch()) {
                MessageManager.addHandlerIntoSender(new DestroyReceiptAction(false, message.getWith(),
                        Collections.singletonList(message.getUniqueId()), message.getChatType()));
            }
        } else if (ActionConstants.ACTION_REMOTE_DESTROY_MESSAGE.equals(action)) {
            ChatMessage message = (ChatMessage) intent.getSerializableExtra("immessage.remotedestroy.key.message");
            if (message == null) return;
            // The message is recorded as being destroyed right away, before the database task that
            // hides it is queued, so the mark is in place while the hide is still pending.
            MessageManager.addInDestroy(message.getUniqueId());
            MessageManager.getInstance().addDBHandler(() -> {
                MessageManager.getInstance().hideBurMessageById(message);
                message.setStatus("hide");
                EventBusHelper.sendEvent(new MessageRefreshEvent(message, false, true));
            });
            // A destroy receipt is sent only for a message with a valid sequence number; a message
            // without one is only hidden here.
            if (message.isSeqNOValid()) {
                ArrayList<String> ids = new ArrayList<>();
                ids.add(message.getUniqueId());
                MessageManager.addHandlerIntoSender(new DestroyReceiptAction(true, message.getWith(), ids, message.getChatType()));
            }
        } else if (ActionConstants.ACTION_DELETE_CONTACT_MESSAGES.equals(action)) {
            String with = intent.getStringExtra("delete_contact_msg_key");
            if (with == null) return;
            // cleared for both: the peer's copies of the user's messages go too
            MessageManager.getInstance().addDBHandler(() -> {
                // The ids are read before delete(with) in the same task. Only messages the user
                // sent that have a valid sequence number are listed, and an empty list sends no
                // receipt.
                ArrayList<String> ids = new ArrayList<>();
                for (ChatMessage m : MessageManager.getInstance().getSessionMessages(with)) {
                    if ("send_message".equals(m.getDir()) && m.isSeqNOValid()) ids.add(m.getUniqueId());
                }
                if (!ids.isEmpty()) {
                    MessageManager.addHandlerIntoSender(new DestroyReceiptAction(true, with, ids, "single"));
                }
                delete(with);
            });
        } else if (ActionConstants.ACTION_DELETE_SESSION.equals(action)) {
            String with = intent.getStringExtra("delete_session_key");
            // a group session is destroyed for the members too: they hide the user's messages
            if (with != null && GroupManager.getInstance().isGroupExist(with)) {
                MessageManager.addHandlerIntoSender(new SessionDestroyReceiptAction(with));
            }
            // The local deletion happens for any session, group or not; a null key is skipped
            // inside delete.
            delete(with);
        }
    }

    /**
     * Shared by the last two branches, it runs on the caller's thread: onReceive's thread for a
     * session, and the database task's thread for a contact.
     */
    private static void delete(String with) {
        if (with == null) return;
        Log.i(TAG, "delete the messages of " + with);
        MessageManager.getInstance().deleteSessionMessage(with);
    }
}
