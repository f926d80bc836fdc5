package app.chat.handler;

import java.util.List;

/**
 * Tells the server that burn-after-read messages were burnt ("destroyed": their senders see them
 * so), or that the user's own messages are destroyed for the peer too ("remotedestroy").
 */
public class DestroyReceiptAction extends ReadReceiptAction {
    public DestroyReceiptAction(boolean remote, String sessionId, List<String> ids, String chatType) {
        super(remote ? "remotedestroy" : "destroyed", sessionId, ids, chatType);
    }
}
