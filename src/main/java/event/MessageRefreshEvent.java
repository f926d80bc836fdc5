package event;

import ak.im.module.ChatMessage;

/** Asks the views to show a new or changed message (null = reload the whole chat). The second argument adds a message the view does not have yet (needAdd = canAdd), the third removes it (hidden = isDelete); readers take either name. */
public class MessageRefreshEvent {
    public final ChatMessage message;
    public boolean needAdd;
    public boolean canAdd;
    public boolean hidden;
    public boolean isDelete;

    public MessageRefreshEvent(ChatMessage message, boolean needAdd, boolean hidden) {
        this.message = message;
        this.needAdd = needAdd;
        this.canAdd = needAdd;
        this.hidden = hidden;
        this.isDelete = hidden;
    }
}
