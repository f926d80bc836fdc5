package app.chat.handler;

import java.util.ArrayList;

/** Read receipt for group messages (note the argument order: ids first). */
public class GroupReadAction extends ReadReceiptAction {
    public GroupReadAction(ArrayList<String> ids, String sessionId) {
        super(sessionId, ids, "group");
    }
}
