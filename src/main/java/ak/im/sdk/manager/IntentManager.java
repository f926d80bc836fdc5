package ak.im.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.pjsip.pjsua2.app.VoIpManager;

import ak.application.AKApplication;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;

/**
 * 推送意图管理: turns push payloads into actions. Audio/video call pushes go to the VoIP engine
 * (held until the app has logged in); chat pushes become the chat to open once the main screen
 * or the feedback login is ready.
 */
public class IntentManager {
    private static final String TAG = "IntentManager";
    public static final String KEY_CHAT_TYPE = "message.prop.chattype";
    public static final String KEY_AIM_USER = "aim_user";

    /**
     * A chat waiting to be opened; extras hold "aim_user" (the peer JID) and
     * "message.prop.chattype".
     */
    public static class ChatIntent {
        public final Bundle extras;

        public ChatIntent(Bundle extras) {
            this.extras = extras;
        }
    }

    private static final class Holder {
        private static final IntentManager INSTANCE = new IntentManager();
    }

    public static IntentManager getSingleton() {
        return Holder.INSTANCE;
    }

    private volatile ChatIntent currentChatIntent;
    private volatile JSONObject pendingAVPush;

    private IntentManager() {
    }

    public ChatIntent getCurrentChatIntent() {
        return currentChatIntent;
    }

    public void setCurrentChatIntent(ChatIntent intent) {
        currentChatIntent = intent;
    }

    /**
     * Handles one pass-through push. Call pushes ({@code voip*} types, or bodies with
     * "voipSessionId"/"callId") get "asim_message_type" added and go to the VoIP engine; chat pushes
     * carry "with" and "chatType" and become the current chat intent.
     */
    public void handleIntent(Context context, String asimMessageType, JSONObject body) {
        if (TextUtils.isEmpty(asimMessageType) || body == null) {
            Log.w(TAG, "empty push, type:" + asimMessageType);
            return;
        }
        Log.i(TAG, "handle push:" + asimMessageType);
        if (isAVPush(asimMessageType, body)) {
            JSONObject push = new JSONObject(body);
            push.put("asim_message_type", asimMessageType);
            if (AKApplication.isAppHadLogin()) {
                VoIpManager.getInstance().handleVoIPPushMessage(push);
            } else {
                pendingAVPush = push;
            }
            return;
        }
        String with = body.getString("with");
        if (TextUtils.isEmpty(with)) {
            Log.w(TAG, "push without target:" + body);
            return;
        }
        String chatType = body.getString("chatType");
        Bundle extras = new Bundle();
        extras.putString(KEY_AIM_USER, with);
        extras.putString(KEY_CHAT_TYPE, TextUtils.isEmpty(chatType) ? "single" : chatType);
        currentChatIntent = new ChatIntent(extras);
    }

    /**
     * Huawei hands the push as one JSON text with "asim_message_type" and "asim_message_body"
     * (a JSON object or its text).
     */
    public void handleHuaWeiPushEvent(Context context, String pushData) {
        if (TextUtils.isEmpty(pushData)) {
            return;
        }
        try {
            JSONObject data = JSON.parseObject(pushData);
            Object body = data.get("asim_message_body");
            JSONObject bodyObject = body instanceof JSONObject ? (JSONObject) body
                    : body == null ? null : JSON.parseObject(body.toString());
            handleIntent(context, data.getString("asim_message_type"), bodyObject);
        } catch (Exception e) {
            Log.e(TAG, "bad huawei push data:" + e.getMessage());
        }
    }

    /**
     * Passes a call push that came before login to the VoIP engine.
     */
    public void checkAVPushIntent() {
        JSONObject push = pendingAVPush;
        if (push == null) {
            return;
        }
        if (!AKApplication.isAppHadLogin()) {
            Log.i(TAG, "not logged in yet, keep the call push");
            return;
        }
        pendingAVPush = null;
        VoIpManager.getInstance().handleVoIPPushMessage(push);
    }

    /**
     * Opens the chat a push asked for, once logged in.
     */
    public void handleChatIntent() {
        ChatIntent intent = currentChatIntent;
        if (intent == null || !AKApplication.isAppHadLogin()) {
            return;
        }
        Activity top = AKApplication.getTopActivity();
        if (top == null) {
            Log.w(TAG, "no activity to open chat from");
            return;
        }
        currentChatIntent = null;
        AkeyChatUtils.startChatActivity(top, intent.extras.getString(KEY_AIM_USER), null,
                intent.extras.getString(KEY_CHAT_TYPE), null);
    }

    private static boolean isAVPush(String type, JSONObject body) {
        return type.startsWith("voip") || body.containsKey("voipSessionId") || body.containsKey("callId");
    }
}
