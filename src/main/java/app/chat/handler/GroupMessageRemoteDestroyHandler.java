/*
 * Handles a remote delete of group messages. For each unique id in the JSON array, it first deals
 * with the local file of a file message, then hides the message. After the loop it looks up the
 * group by name and refreshes the group chat when the member is known. It then broadcasts a
 * destroy event carrying the whole id array and re-dispatches the group notification.
 */
package app.chat.handler;

import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.FileDownloadManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.NotifyManager;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.EventBusHelper;

import event.MessageDestroyEvent;
import event.RefreshChatEvent;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Description :群消息删除通知处理
 */
public class GroupMessageRemoteDestroyHandler implements DbTask {

    private final String tag = this.getClass().getName();
    private final JSONArray uniqueIds;
    private final String memberJid;
    private final String groupName;

    public GroupMessageRemoteDestroyHandler(JSONArray uids,String memJid, String gname){
        this.uniqueIds = uids;
        this.groupName = gname;
        this.memberJid = memJid;
    }


    @Override
    public void execute() {
        Log.d(tag, "Handler execute");
        // A null array means nothing is hidden and no events or notification are sent.
        if (uniqueIds == null) {
            Log.d(tag, "mJob is null ,so return");
            return;
        }
        int len = uniqueIds.length();
        for (int i = 0; i < len; i++) {
            // A bad entry only skips that index; the rest of the array is still processed.
            try {
                String uid = uniqueIds.getString(i);
                ChatMessage cm = MessageManager.getInstance().getOneMessageByUniqueId(uid);
                // For a file message, a running download is stopped rather than its file deleted.
                // Otherwise the file at the user file path plus the attachment's filename is
                // removed.
                if (cm != null && "file".equals(cm.getType())) {
                    if (FileDownloadManager.getInstance().isDownloading(uid)) {
                        Log.i(tag, "stopDownloadingFile");
                        FileDownloadManager.getInstance().stopDownloadingFile(uid);
                    } else {
                        Log.i(tag, "deleteFile");
                        FileUtil.deleteFile(FileUtil.getUserFilePath() + cm.getAttachment().getFilename());
                    }
                }
                Log.d(tag, "remote destroy group chat message unique is:" + uid);
                // The message is hidden even when no local copy was found (cm is null), so every
                // parsed id is passed on.
                MessageManager.getInstance().hideMessageByUniqueId(uid);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Group g = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(this.groupName));
        User selfmanager = null;
        Log.d(tag, "g= " + g);
        // selfmanager stays null when the group or the member is unknown. The notification below
        // is still dispatched in that case, possibly with a null group.
        if(g != null && g.getMemberByJID(memberJid) != null) {
            selfmanager = g.getMemberByJID(memberJid).getUser();
            EventBusHelper.sendEvent(new RefreshChatEvent(g.getName(), "group"));
        }
        // Sent with the full array, including entries whose parse failed above.
        EventBusHelper.sendEvent(new MessageDestroyEvent(uniqueIds));
        NotifyManager.getInstance().dispatchIMGroupMessageNotify(g, selfmanager, false, true);
    }
}
