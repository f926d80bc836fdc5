/*
 * Turns each incoming stanza into app work. processStanza sends presences to handlePresence and
 * messages to handleMessage. handleMessage routes a message by its sender and properties to
 * receipt handling, unstable-call control, or the single-chat receive path. Receipt and chat work
 * is queued through MessageManager handlers, and replies go out through handlers added to its
 * sender. The call controls share one piece of state, the active call id held by
 * UnstableChatManager, which decides whether an invite rings or is refused as busy and whether any
 * later control counts.
 */
package ak.im.listener;

import android.content.Intent;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.NotFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONArray;

import java.util.ArrayList;

import ak.application.AKApplication;
import ak.im.module.ChatMessage;
import ak.im.module.ReceiveReceiptMessage;
import ak.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NotifyManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;
import app.AppContextProvider;
import app.chat.handler.GroupMessageRemoteDestroyHandler;
import app.chat.handler.GroupSessionDestroyHandler;
import app.chat.handler.SendRecvReceiptHandler;
import app.chat.handler.SendUnstableChatCtrlHandler;
import constant.ActionConstants;
import event.BroadcastIntentEvent;
import event.MessageRefreshEvent;
import presence.AttentionPresence;
import xmpp.TopMessageConfirmPresence;

/**
 * What the server sends on the connection, handed to the app (registered once per connection by
 * XMPPConnectionManager.login): single-style chat messages (types chat, normal and headline; group
 * chat messages have their own listener), server receipts and the peers' read and burn receipts
 * and the group members' remote destroys (from serverreceipts.&lt;domain&gt;), unstable-chat call controls,
 * and the server's presences.
 */
public class ChatPacketListener implements StanzaListener {
    private static final String TAG = "ChatPacketListener";
    private static final String NS_RECEIPT = "akeychat:receipt";

    /**
     * Accepts every presence, and any message whose type is neither groupchat nor error, so group
     * chat and error messages never reach processStanza.
     */
    public static final StanzaFilter FILTER = new OrFilter(
            new AndFilter(StanzaTypeFilter.MESSAGE, new NotFilter(MessageTypeFilter.GROUPCHAT),
                    new NotFilter(MessageTypeFilter.ERROR)),
            StanzaTypeFilter.PRESENCE);

    @Override
    public void processStanza(Stanza packet) {
        // The filter lets only messages and presences through, so the cast below holds. Any
        // exception from a handler is caught and logged with the stanza id instead of leaving
        // processStanza.
        try {
            if (packet instanceof Presence) {
                handlePresence((Presence) packet);
            } else {
                handleMessage((Message) packet);
            }
        } catch (Exception e) {
            Log.w(TAG, "packet not handled: " + packet.getStanzaId() + "," + e);
        }
    }

    private void handlePresence(Presence presence) {
        // A presence is tried first as an attention change and then as a top-message confirmation.
        // The return makes the two exclusive, and a presence that is neither is dropped.
        AttentionPresence attention = AttentionPresence.from(presence);
        if (attention != null) {
            MessageManager.getInstance().handleAttentionModifyPresence(attention);
            return;
        }
        TopMessageConfirmPresence confirm = TopMessageConfirmPresence.from(presence);
        if (confirm != null) {
            MessageManager.getInstance().handleTopMsgConfirmPresence(confirm);
        }
    }

    private void handleMessage(Message message) {
        // A missing sender becomes an empty string, so the prefix test below cannot throw.
        String from = message.getFrom() == null ? "" : message.getFrom().toString();
        // Receipts are tested for first, so a message from a serverreceipts. sender never reaches
        // the chat receive path.
        if (from.startsWith("serverreceipts.")) {
            handleReceipts(message);
            return;
        }
        // A message whose type property has the system value is a call control; the peer is taken
        // from the sender through getStrJid.
        if ("message.prop.type.sys".equals(MessageManager.getStringProperty(message, "message.prop.type"))) {
            handleUnstableControl(message, UserManager.getStrJid(message.getFrom()));
            return;
        }
        // When the sender is this account, the conversation is filed under the recipient;
        // otherwise it is filed under the sender.
        String with = UserManager.getStrJid(UserManager.getInstance().isUserMebyJID(from) ? message.getTo() : message.getFrom());
        MessageManager.getInstance().executeHandler(MessageManager.getInstance().doRecvSingleTxtOrCardMsg(message, with));
        String id = MessageManager.getStringProperty(message, "message.prop.id");
        // The receipt for the message is queued with the message's id property when present, and
        // with the stanza id when it is not.
        MessageManager.addHandlerIntoSender(new SendRecvReceiptHandler(id != null ? id : message.getStanzaId()));
    }

    /**
     * The server's receipt of a sent message, the peer's read (peer_read) and burn (peer_destroyed)
     * receipts, or the peer's remote destroy of its messages (hidden here).
     */
    private void handleReceipts(Message message) {
        // One message may carry several receipts, each handled in turn; only standard elements in
        // the akeychat:receipt namespace are read.
        for (ExtensionElement e : message.getExtensions()) {
            if (!(e instanceof StandardExtensionElement) || !NS_RECEIPT.equals(e.getNamespace())) continue;
            StandardExtensionElement receipt = (StandardExtensionElement) e;
            if ("received".equals(receipt.getElementName())) {
                // Missing or non-numeric seqno and timestamp become 0 through toLong.
                MessageManager.addMessageReliability(new ReceiveReceiptMessage(receipt.getAttributeValue("id"),
                        toLong(receipt.getAttributeValue("seqno")), toLong(receipt.getAttributeValue("timestamp")),
                        receipt.getAttributeValue("session"), receipt.getAttributeValue("with")));
                continue;
            }
            String kind = receipt.getElementName();
            // Any receipt with a group attribute goes to groupNotice whatever its name, so group
            // receipts never reach the single-chat read and burn handling.
            if (receipt.getAttributeValue("group") != null) {
                groupNotice(kind, receipt, receipt.getAttributeValue("group"));
                continue;
            }
            // read gives peer_read and destroyed gives peer_destroyed. remotedestroy leaves
            // readStatus null, which below means hide, and every other name is skipped.
            String readStatus = "read".equals(kind) ? "peer_read" : "destroyed".equals(kind) ? "peer_destroyed" : null;
            if (readStatus == null && !"remotedestroy".equals(kind)) continue;
            // The ids are copied out of the child elements now, so the handler run later works on
            // a plain list.
            ArrayList<String> ids = new ArrayList<>();
            for (StandardExtensionElement item : receipt.getElements()) ids.add(item.getAttributeValue("id"));
            MessageManager.getInstance().executeHandler(() -> {
                for (String id : ids) {
                    ChatMessage changed = MessageManager.getInstance().getOneMessageByUniqueId(id);
                    // An id with no stored message is skipped and sends no refresh event.
                    if (changed == null) continue;
                    if (readStatus == null) {
                        // the peer destroyed its message for everyone (withdrawn or cleared)
                        MessageManager.getInstance().hideBurMessageById(changed);
                        // The in-memory copy is also marked hide, so the refresh event carries the
                        // new status.
                        changed.setStatus("hide");
                    } else {
                        MessageManager.getInstance().updateReadStatusByUniqueId(id, readStatus);
                        // After the status is written, the message is fetched again so that the
                        // event carries the updated copy.
                        changed = MessageManager.getInstance().getOneMessageByUniqueId(id);
                    }
                    // The last argument is true only for a remote destroy.
                    EventBusHelper.sendEvent(new MessageRefreshEvent(changed, false, readStatus == null));
                }
            });
        }
    }

    /** A member's remote destroy of its group messages, or of its group session (its messages until then). */
    private void groupNotice(String kind, StandardExtensionElement notice, String group) {
        String member = notice.getAttributeValue("from");
        // Other element names that carry a group attribute fall through both branches and are
        // ignored.
        if ("sessiondestroy".equals(kind)) {
            MessageManager.getInstance().executeHandler(new GroupSessionDestroyHandler(member, group,
                    notice.getAttributeValue("timestamp"), notice.getAttributeValue("session")));
        } else if ("remotedestroy".equals(kind)) {
            JSONArray ids = new JSONArray();
            for (StandardExtensionElement item : notice.getElements()) ids.put(item.getAttributeValue("id"));
            MessageManager.getInstance().executeHandler(new GroupMessageRemoteDestroyHandler(ids, member, group));
        }
    }

    /**
     * An unstable-chat (secure call) control from the peer: the call state it means is broadcast to
     * UnStableChatStatusReceiver; an invite is answered with a ring, or busy while another call is on.
     */
    private void handleUnstableControl(Message message, String peer) {
        // The control type is a property and the call id is the body. For any type other than an
        // invite, a missing body makes the equals check throw, and processStanza logs it.
        String type = MessageManager.getStringProperty(message, "message.prop.sys.msgtype");
        String chatId = message.getBody();
        UnstableChatManager manager = UnstableChatManager.getIntance();
        String state = null;
        if ("launch_unstablechat_in".equals(type)) {
            String active = manager.getmActiveUnstableChatID();
            // An invite for a different call while one is active is answered busy and not
            // recorded. An invite that repeats the active id is handled as new and rings again.
            if (active != null && !active.equals(chatId)) {
                sendControl(peer, chatId, "launch_unstablechat_busy");
                return;
            }
            // The invite becomes the active call, its activity time is reset to 0, and a ring
            // control goes back to the peer.
            manager.setmActiveUnstableChatID(chatId);
            manager.setmLastActiveMsgTime(0L);
            sendControl(peer, chatId, "launch_unstablechat_ring");
            state = "callstate_recvinvite";
        } else if (!chatId.equals(manager.getmActiveUnstableChatID())) {
            Log.w(TAG, "control " + type + " of a call that is not on: " + chatId);
            return;
        } else if ("launch_unstablechat_ring".equals(type)) {
            state = "callstate_recvring";
        } else if ("launch_unstablechat_accept".equals(type)) {
            manager.setAccepted(true);
            // Acceptance starts the call's activity clock at the current time.
            manager.setmLastActiveMsgTime(System.currentTimeMillis());
            state = "callstate_recvaccept";
        } else if ("launch_unstablechat_busy".equals(type) || "launch_unstablechat_cancle".equals(type)
                || "launch_unstablechat_refuse".equals(type)) {
            // busy, cancle and refuse all end the call by clearing the active id and stopping the
            // ring. The state follows the type's suffix, so launch_unstablechat_refuse gives
            // callstate_recvrefuse.
            manager.setmActiveUnstableChatID(null);
            manager.stopRing();
            state = type.endsWith("busy") ? "callstate_recvbusy" : type.endsWith("cancle") ? "callstate_recvcancle" : "callstate_recvrefuse";
        } else if ("destroy_unstatblechat_in".equals(type)) {
            // Removes all unstable messages and their notification, clears the call, and reports
            // it as a cancel.
            manager.deleteAllUnstableMessage();
            NotifyManager.getInstance().clearUnstableMessageNotify();
            manager.setmLastActiveMsgTime(0L);
            manager.setmActiveUnstableChatID(null);
            state = "callstate_recvcancle";
        } else if ("unstablechat_heart".equals(type)) {
            // A heartbeat only records its arrival and resets the count to 0; it broadcasts
            // nothing.
            manager.setRecvHeart(true);
            manager.setRecvHeartCount(0);
            return;
        }
        // A type matching no branch leaves state null, so nothing is broadcast.
        if (state == null) return;
        Intent intent = new Intent(ActionConstants.ACTION_UNSTABLE_CALL_STATE);
        intent.putExtra(UnStableChatStatusReceiver.callStateKey, new UnStableCallInfo(peer, state, chatId));
        // When judgeCalculator is true, the intent is wrapped in BroadcastIntentEvent and posted
        // on the event bus instead of being sent as a system broadcast.
        if (AKApplication.judgeCalculator()) {
            EventBusHelper.sendEvent(new BroadcastIntentEvent(intent));
        } else {
            AppContextProvider.get().sendBroadcast(intent);
        }
    }

    /**
     * Builds a control with the call id as its body and the same two properties that mark incoming
     * controls, then queues it for sending through a handler.
     */
    private static void sendControl(String peer, String chatId, String type) {
        Message msg = new Message(UserManager.getJid(peer));
        msg.setBody(chatId);
        MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.sys");
        MessageManager.addProperty(msg, "message.prop.sys.msgtype", type);
        MessageManager.addHandlerIntoSender(new SendUnstableChatCtrlHandler(msg));
    }

    /**
     * A null or unparseable value gives 0, so "12a" gives 0 and one bad attribute does not throw
     * out of the whole message.
     */
    private static long toLong(String s) {
        try {
            return s == null ? 0L : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
