package app.chat.handler;

import java.util.ArrayList;

/** Read receipt for messages of an unstable (no-trace) chat. */
public class UnstableReadAction extends ReadReceiptAction {
    public UnstableReadAction(String sessionId, ArrayList<String> ids) {
        super(sessionId, ids, "unstable");
    }
}
