package ak.worker;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import ak.im.module.ChatMessage;
import ak.im.module.ReceiveReceiptMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;
import event.MessageRefreshEvent;

/**
 * Makes sent messages reliable: a server receipt marks its message as sent (with the server's
 * sequence number and time), and stanzas that could not be sent are tried again while connected
 * (every 10 s, at most 3 times).
 */
public class MessageReliabilityManager {
    private static final String TAG = "MessageReliability";
    private static final int MAX_TRIES = 3;
    private static final MessageReliabilityManager INSTANCE = new MessageReliabilityManager();

    private final ConcurrentLinkedQueue<Pending> offline = new ConcurrentLinkedQueue<>();
    private ScheduledExecutorService worker;

    private static final class Pending {
        final Message stanza;
        int tries;

        Pending(Message stanza) {
            this.stanza = stanza;
        }
    }

    public static MessageReliabilityManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(String name) {
        if (worker != null) {
            return;
        }
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
        worker.scheduleWithFixedDelay(this::resendOffline, 10, 10, TimeUnit.SECONDS);
    }

    /** A server receipt: the message becomes "success" with the server's seq no and time. */
    public void addMessage(ReceiveReceiptMessage receipt) {
        Runnable apply = () -> {
            ChatMessage message = MessageManager.getInstance().getOneMessageByUniqueId(receipt.getId());
            if (message == null) {
                Log.w(TAG, "receipt for unknown message " + receipt);
                return;
            }
            String timestamp = String.valueOf(receipt.getTimestamp());
            MessageManager.getInstance().updateSendStatusAndTimestamp(message, "success", timestamp, receipt.getSeqNo());
            message.setStatus("success");
            message.setTimestamp(timestamp);
            message.setmSeqNO(receipt.getSeqNo());
            EventBusHelper.sendEvent(new MessageRefreshEvent(message, false, false));
        };
        // on the sender's worker: after the sender has stored its own report of the message
        // ("inprogress"), which a quick receipt would otherwise precede
        MessageManager.addHandlerIntoSender(apply::run);
    }

    /** A stanza that could not be sent now; it is tried again later. */
    public void addOFFLineMessage(Message stanza) {
        if (stanza == null) {
            return;
        }
        offline.add(new Pending(stanza));
        Log.i(TAG, "kept for resend: " + stanza.getStanzaId());
    }

    private void resendOffline() {
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null || !connection.isAuthenticated()) {
            return;
        }
        Iterator<Pending> it = offline.iterator();
        while (it.hasNext()) {
            Pending p = it.next();
            if (MessageManager.isInDestroy(p.stanza.getStanzaId())) {
                it.remove();
                continue;
            }
            try {
                connection.sendStanza(p.stanza);
                it.remove();
                Log.i(TAG, "resent " + p.stanza.getStanzaId());
            } catch (Exception e) {
                if (++p.tries >= MAX_TRIES) {
                    it.remove();
                    Log.w(TAG, "gave up on " + p.stanza.getStanzaId() + ": " + e.getMessage());
                }
            }
        }
    }
}
