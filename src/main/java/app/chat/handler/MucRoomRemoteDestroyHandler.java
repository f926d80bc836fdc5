package app.chat.handler;

import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;

import android.text.TextUtils;

import event.RefreshChatEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Applies the "all_remote_destroyed" read status to the group members' messages before the given time
 * (the owner's clear of the group's messages), then refreshes the session's last message or unread count.
 */
public class MucRoomRemoteDestroyHandler implements DbTask{
    String tag = getClass().getName();
    String mucRoomName;
    String readStatus;
    public MucRoomRemoteDestroyHandler(String mucroom, String readStatus){
        this.mucRoomName = mucroom;
        this.readStatus = readStatus;
    }

    /**
     * A null message and an empty unique id both count as empty.
     */
    private boolean isMessageIdEmpty(ChatMessage message){
        if(message == null){
            return true;
        }else {
            return TextUtils.isEmpty(message.getUniqueId());
        }

    }
    @Override
    public void execute() {
        Log.i(tag,"mucroom:"+mucRoomName);
        Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(mucRoomName));
        String sessionJid = StringUtils.getGroupNameBySimpleName(mucRoomName);
        String userJid = UserManager.getInstance().getUserMe().getJID();
        AKSessionBean session =  SessionManager.getInstance().getAKSession(sessionJid);
        // Every member's messages before then are hidden (the owner cleared them for all), even when no local
        // session exists.
        for (String member : group.getMemberNamesSet()) {
            MessageManager.getInstance().updateReadStatusByUser(group.getName(),StringUtils.getJidByName(member),"all_remote_destroyed",readStatus);
        }
        if(session != null){
            MessageManager.getInstance().updateReadStatusByUser(group.getName(),userJid,"all_remote_destroyed",readStatus);
            ChatMessage message = MessageManager.getMaxmiumSeqVisibleMessage(sessionJid);
            // With no visible message left the preview is cleared; otherwise the unread count is
            // recomputed from the highest-sequence visible message.
            if(isMessageIdEmpty(message)){
                session.setLastMessage("");
            }else{
                SessionManager.getInstance().updateSessionUnreadCountByDefault(message);
            }
        }
        // group is dereferenced without a null check, here and above, so the name must resolve to
        // a known group.
        EventBus.getDefault().post(new RefreshChatEvent(group.getName(),"group"));
    }
}
