package event;

import ak.im.module.ChatMessage;
import ak.im.module.Group;
import android.content.Context;

/** Asks for a message to be reported (group null for a single chat). */
public class ReportMessageEvent {
    public final Context context;
    public final ChatMessage message;
    public final Group group;

    public ReportMessageEvent(Context context, ChatMessage message, Group group) {
        this.context = context;
        this.message = message;
        this.group = group;
    }
}
