/*
 * Handles a remote close of one member's session inside a group room. It hides every message that
 * member sent in the room, subtracts their unread count from the group session, then refreshes the
 * chat and the notification. It finally posts a session destroy event. The constructor splits the
 * user part off the jid and keeps it as src for the message queries. When the jid is the current
 * user's own, execute returns before touching any state.
 */
package app.chat.handler;

import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.NotifyManager;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;

import event.RefreshChatEvent;
import event.SessionDestroyEvent;

import org.greenrobot.eventbus.EventBus;

public class GroupSessionDestroyHandler implements DbTask {
    private final String tag = this.getClass().getName();

    private final String src;
    private final String jid;
    private final String groupName;
    private final String mucRoomId;
    private final String sessionId;

    public GroupSessionDestroyHandler(String jid, String groupName, String mucRoomId, String sessionId) {
        // src is the part before '@', e.g. 'u1@host' gives 'u1'; a jid without '@' gives the whole
        // string.
        src = jid.split("@")[0];
        this.jid = jid;
        this.groupName = groupName;
        this.mucRoomId = mucRoomId;
        this.sessionId = sessionId;
    }

    @Override
    public void execute() {
        if (src == null || groupName == null) {
            Log.d(tag, "src or mucroom is null ,so return");
            return;
        }
        Log.i(tag, "src ：" + src);
        // Closes made by this user are skipped here; the log says receipts are awaited instead.
        boolean fromme = UserManager.getInstance().isUserMebyJID(jid);
        if (fromme) {
            Log.i(tag, "group session destroy from me, waiting for receipts ");
            return;
        }
        Group g = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(groupName));
        // g and the member are dereferenced without checks, so both must be known locally when
        // this runs.
        User whoclose = g.getMemberByJID(jid).getUser();
        // Read before the hide on the next line, so the count covers the messages about to be
        // hidden.
        int sessionUnread = MessageManager.getInstance().getUnreadCountBySrcAndMucRoom(src, groupName, mucRoomId);
        MessageManager.getInstance().hideAllMessageByMucRoom(src, groupName, mucRoomId);
        // The flag passed below is whether the session's last sender contains src as a substring.
        // For example, last sender 'u1@host' with src 'u1' passes true.
        if (SessionManager.getInstance().getLastMessage(StringUtils.getGroupNameBySimpleName(groupName)).getFrom().contains(src)) {
            SessionManager.getInstance().updateSessionUnreadCountReduce(StringUtils.getGroupNameBySimpleName(groupName), sessionUnread, true);
        } else {
            SessionManager.getInstance().updateSessionUnreadCountReduce(StringUtils.getGroupNameBySimpleName(groupName), sessionUnread, false);
        }
        EventBus.getDefault().post(new RefreshChatEvent(g.getName(), "group"));
        NotifyManager.getInstance().dispatchIMGroupMessageNotify(g, whoclose, false, true);
        Log.i(tag, "session remote destroy,g:" + groupName + ",src:" + src);
        // The event carries the group name and a jid rebuilt from src.
        SessionDestroyEvent sessionDestroyEvent = new SessionDestroyEvent(groupName, StringUtils.getJidByName(src));
        EventBus.getDefault().post(sessionDestroyEvent);
    }
}
