package app.chat.handler;

import java.util.ArrayList;

/** Read receipt for messages of a feedback (customer service) session. */
public class DlpSendView extends ReadReceiptAction {
    public DlpSendView(ArrayList<String> ids, String sessionId) {
        super(sessionId, ids, "feedback");
    }
}
