package app.chat.handler;

import java.util.ArrayList;

/** Read receipt for messages of a single (or channel, bot, notice) session. */
public class SingleReadAction extends ReadReceiptAction {
    public SingleReadAction(String sessionId, ArrayList<String> ids) {
        super(sessionId, ids, "single");
    }
}
