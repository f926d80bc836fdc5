/*
 * Receives Xiaomi push callbacks. Command results update cached registration, alias, topic and
 * time-window fields, and a successful registration is reported to the push manager when Xiaomi is
 * the selected push type. Arriving notifications are parsed from their extras, then either launch
 * the app, post a login check when the core service is up, or start the service for VoIP and pass
 * the body to the VoIP manager; VoIP invites and audio calls are then logged to a check point.
 * Clicks open the launcher activity, and pass-through messages without a topic are routed through
 * IntentManager.
 */
package ak.im.receiver;

import ak.application.AKApplication;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.IntentManager;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;
import ak.push.AKPushManager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import events.LoginCheckEvent;

import app.AppContextProvider;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.pjsip.pjsua2.app.VoIpManager;

/**
 * The fields are per-instance values written by the callbacks; regId is passed to the push
 * manager, and the others are only assigned or logged.
 */
@Deprecated
public class XMMessageReceiver extends PushMessageReceiver {
	private String alias;
	private String topic;
	private String content;
	private String regId;
	private  String startTime;
	private String endTime;
	private static String TAG="XMMessageReceiver";
	@Override
	public void onCommandResult(Context context, MiPushCommandMessage miPushCommandMessage) {
		String command = miPushCommandMessage.getCommand();
		List<String> arguments = miPushCommandMessage.getCommandArguments();
		// Missing or short argument lists give null rather than throwing; for example, a
		// one-element list gives cmdArg1 as that element and cmdArg2 as null.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
		if ("register".equals(command)) {
			// A result code of 0 means success; on failure the code and reason are stored as the
			// push error, again only when Xiaomi is the active push type.
			if ( miPushCommandMessage.getResultCode() == 0) {
				regId=cmdArg1;
				if ("xiaomi".equals(AKApplication.getPushType())) {
					AccountManager.getInstance().setSuccessForPush(true);
					AKPushManager.Companion.getInstance().registerSuccess(regId);
				}
				Log.d(TAG,"mRegId="+regId);
			}else {
				if ("xiaomi".equals(AKApplication.getPushType())){
					AKPushManager.Companion.getInstance().setErrorMsg("xiaomi-code:"+ miPushCommandMessage.getResultCode()+",reason:"+miPushCommandMessage.getReason());
				}
			}
		} else if ("set-alias".equals(command)) {
			if (miPushCommandMessage.getResultCode() == 0) {
				alias=cmdArg1;
				Log.d(TAG,"mAlias="+alias);
			}
		} else if ("unset-alias".equals(command)) {
			if (miPushCommandMessage.getResultCode() == 0) {
				alias=cmdArg1;
				Log.d(TAG,"mAlias="+alias);
			}
		} else if ("subscribe-topic".equals(command)) {
			if (miPushCommandMessage.getResultCode() == 0) {
				topic=cmdArg1;
				Log.d(TAG,"mTopic="+topic);
			}
		} else if ("unsubscibe-topic".equals(command)) {
			if (miPushCommandMessage.getResultCode() == 0) {
				topic=cmdArg1;
				Log.d(TAG,"mTopic="+topic);
			}
		} else if ("accept-time".equals(command)) {
			if (miPushCommandMessage.getResultCode() == 0) {
				// accept-time carries two arguments, the start and end of the window, so both
				// cmdArg1 and cmdArg2 are kept.
				startTime=cmdArg1;
				endTime=cmdArg2;
				Log.d(TAG,"mStartTime="+startTime+" ,mEndTime="+endTime);
			}
		}
	}

	@Override
	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
		super.onNotificationMessageArrived(context, message);
		String msg = message.toString();
		Log.i(TAG,"on recv one msg:"+msg);

		// The defaults let a missing or unparsable body fall through to the checks below instead
		// of ending the method.
		String messageType="";
		JSONObject object=null;
		try {
			Map<String,String> pushbodys=message.getExtra();
			messageType = pushbodys.get("asim_message_type");
			String dstring = pushbodys.get("asim_message_body");
			String uid=pushbodys.get("asim_message_id");
			for (Map.Entry<String,String> entry:pushbodys.entrySet()){
				Log.i(TAG,"check some:"+entry.getKey()+":"+entry.getValue());
			}
			Log.i(TAG,"onReceiveMessage Alias="+alias+",uid:"+uid);
			// A failure here, such as no extras or bad JSON, is only logged; object stays null, so
			// the VoIP hand-off and the check-point logging are both skipped.
			object = JSON.parseObject(dstring);
		} catch (Exception e) {
			Log.e(TAG,"parse json failed,"+e.getMessage());
			e.printStackTrace();
		}
		// Without an app context, only the launcher activity is started; the VoIP hand-off is
		// skipped, but execution still reaches the check-point logging below.
		if (AppContextProvider.get() == null){
			Log.debug(TAG,"startApp");
			Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (i == null)  {
				Log.w(TAG,"i is null so return");
				return;
			}
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// NEW_TASK is needed because a receiver context is not an activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setAction(Intent.ACTION_MAIN);
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			context.startActivity(i);

		}else{
			if (AKApplication.isCoreServiceRunning()){
				//如果服务是启动的则直接发送重新检查登陆的消息
				EventBusHelper.sendEvent(new LoginCheckEvent("onNotificationMessageArrived"));
				// Returning here skips the check-point logging, so only pushes that arrive before
				// the app context exists or while the service is down are logged.
				return;
			}else{
				Log.i(TAG,"startAKCoreServiceForVoip");
				AKApplication.startedForVoip=true;
				AKApplication.startedFromPush=true;
				AkeyChatUtils.startAKCoreServiceForVoip(AppContextProvider.get());
				//开始来电
				if(object != null) {
					VoIpManager.getInstance().handleVoIPPushMessage(object);
				}
			}
		}
		try {

			//判断是否俩个都为空
			if(object != null && !TextUtils.isEmpty(messageType)) {
				//判断是不是voip_invite
				boolean isInvite = "voip_invite".equals(messageType);

				// Example: messageType "voip_invite" gives t = "0" with the id from voipSessionId;
				// any other type whose body type is "Audio" gives t = "1" with the id from callId.
				final String t = isInvite ? "0" : "1";
				final String id;
				if (isInvite) {
					id = (String) object.get("voipSessionId");
				} else {
					//非邀请时只记录音频通话
					if (!"Audio".equals((String) object.get("type"))) {
						return;
					}
					id = (String) object.get("callId");
				}
				// A field holding a non-string JSON value makes the cast throw; the catch below
				// turns that into a log line.
				final String username = (String) object.get("caller");
				final String timestamp = (String) object.get("timestamp");
				// The anonymous HashMap subclass fills the four entries in its initializer, and
				// they are sent under the VOIP_PUSH topic.
				AKCCheckPoint.aliyunLog(new HashMap<String,String>(){{
					put("t",t);
					put("id",id);
					put("username",username);
					put("timestamp",timestamp);
				}}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_VOIP_PUSH.getValue());
			}
		}catch(Exception e){
			e.printStackTrace();
			Log.e(TAG,"aliyun failed ,reason is "+e.getMessage());
		}

	}

	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
		// Opens the launcher activity the same way as the cold-start path above and ignores the
		// payload; if the package has no launch intent, nothing happens.
		super.onNotificationMessageClicked(context, message);
		Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (i == null)  {
			Log.w(TAG,"i is null so return");
			return;
		}
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.setAction(Intent.ACTION_MAIN);
		i.addCategory(Intent.CATEGORY_LAUNCHER);
		context.startActivity(i);
	}

	@Override
	public void onReceiveMessage(Context context, MiPushMessage message) {
		super.onReceiveMessage(context, message);
		//此处为收到透传报文
		content=message.getContent();
		// Messages with a topic are only recorded; the extras are decoded and routed only when the
		// topic is null or empty.
		if (!TextUtils.isEmpty(message.getTopic())) {
			topic=message.getTopic();
		} else {
			try {
				alias=message.getAlias();
				Map<String,String> pushbodys=message.getExtra();
				String messageType = pushbodys.get("asim_message_type");
				String dstring = pushbodys.get("asim_message_body");
				String uid=pushbodys.get("asim_message_id");
				for (Map.Entry<String,String> entry:pushbodys.entrySet()){
					Log.i(TAG,"check some:"+entry.getKey()+":"+entry.getValue());
				}
				Log.i(TAG,"onReceiveMessage Alias="+alias+",uid:"+uid);
				JSONObject object = JSON.parseObject(dstring);
				// Any exception from reading the extras, parsing the body or handling it is logged
				// and dropped.
				IntentManager.getSingleton().handleIntent(context, messageType, object);
			} catch (Exception e) {
				Log.e(TAG,"onReceiveMessage failed,e is "+e.getMessage());
			}

		}
	}
}
