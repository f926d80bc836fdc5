/*
 * Turns call-state broadcasts into screens: it reads a parcelled call info from the intent, opens
 * the in-call screen for any of fourteen listed states, and for the two accepted states also opens
 * the chat activity for the peer. Both activities get NEW_TASK because a receiver context is not
 * an activity, and SINGLE_TOP so a repeated state update can reach an instance already on top.
 */
package ak.im.receiver;

import ak.im.module.UnStableCallInfo;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.UnStableInCallScreen;
import ak.im.utils.Log;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import constant.ActionConstants;

public class UnStableChatStatusReceiver extends BroadcastReceiver {
	/**
	 * Any broadcaster must use this exact key, suffix included, or getParcelableExtra returns null
	 * and the broadcast is ignored.
	 */
	public static final String callStateKey = "callstateinfo_key_"+ActionConstants.KEY_SUFFIX;
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent == null){
			return;
		}
		UnStableCallInfo callInfo = intent.getParcelableExtra(callStateKey);
		if(callInfo != null){
			Log.i("UnStableChatStatusReceiver","state :"+callInfo.getState()+" jid:"+callInfo.getJID()+" id:"+callInfo.getUnStableChatID());
			// Comparing from the literal side means a null state matches nothing instead of
			// throwing; states outside this list start no screen.
			if("callstate_calling".equals(callInfo.getState())||
					"callstate_sendinvite_ok".equals(callInfo.getState()) ||
					"callstate_recvring".equals(callInfo.getState()) || "callstate_recvbusy".equals(callInfo.getState()) ||
				"callstate_recvrefuse".equals(callInfo.getState()) || "callstate_recvinvite".equals(callInfo.getState()) ||
					"callstate_recvaccept".equals(callInfo.getState()) || "callstate_recvcancle".equals(callInfo.getState()) ||
					"callstate_canncle".equals(callInfo.getState()) ||
				"callstate_recvring_outtime".equals(callInfo.getState()) || "callstate_sendcancle_ok".equals(callInfo.getState()) ||
					"callstate_sendcancle_err".equals(callInfo.getState()) || "callstate_sendaccept_ok".equals(callInfo.getState()) ||
				"callstate_sendaccept_err".equals(callInfo.getState())) {

				Intent intentCall = new Intent();
				intentCall.setClass(context, UnStableInCallScreen.class);
				intentCall.putExtra("unstablecallinfo_key", callInfo);
				intentCall.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentCall);
			}
			// An accepted call matches both checks, so the in-call screen is started first and the
			// chat activity right after it.
			if("callstate_sendaccept_ok".equals(callInfo.getState()) || "callstate_recvaccept".equals(callInfo.getState())){
				//接受到电话接通消息则直接启动聊天
				Intent intentChat=new Intent();
				intentChat.setClass(context, NewUnStableChatActivity.class);
				intentChat.putExtra("message.prop.chattype", "unstable");
				// The chat key is looked up from the current user's JID and the peer's JID, not
				// taken from callInfo.getUnStableChatID().
				String unStableChatID = UnstableChatManager.getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), callInfo.getJID());
				intentChat.putExtra("unstable.key", unStableChatID);
				intentChat.putExtra("aim_user",callInfo.getJID());
				intentChat.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intentChat);
			}
		}
	}

}
