package org.pjsip.pjsua2.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.Log;
import app.AppContextProvider;
import io.reactivex.Observable;

/**
 * The app's side of voice and video calls. The SIP/MCU media engine (pjsip) is not part of this
 * build: the manager opens the call screen for outgoing calls and for call pushes, never has a
 * connected call, and reports that conferences (MCU) are not available.
 */
public class VoIpManager {
    private static final String TAG = "VoIpManager";
    private static final VoIpManager INSTANCE = new VoIpManager();
    private Context context;

    public static VoIpManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        Log.i(TAG, "voip ready (no media engine in this build)");
    }

    /** The floating window of a call in progress; calls here have none. */
    public View getmFloatLayout() {
        return null;
    }

    /** The call in progress: without a media engine no call ever gets connected, so none. */
    public SipCall getmCurrentCall() {
        return null;
    }

    /** The third-generation video conference call in progress; there is no MCU here. */
    public SipCall getCurrentThreeTeeCall() {
        return null;
    }

    public boolean isSupportVideoMcu() {
        return false;
    }

    public boolean isThreeTeeVideoServer() {
        return false;
    }

    /** The members of a conference call; fails, since no MCU is reachable from this build. */
    public Observable<ArrayList<String>> queryMCUMember(String callStr) {
        return Observable.error(new UnsupportedOperationException("no conference server for " + callStr));
    }

    /** Opens the call screen for a call with username (type 4 = conference). */
    public void startCallActivity(String username, String callId, String action, int type) {
        Context ctx = context != null ? context : AppContextProvider.get();
        Intent intent = new Intent(ctx, CallActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("aim_user", username);
        intent.putExtra("callId", callId);
        intent.putExtra("action", action);
        intent.putExtra("type", type);
        ctx.startActivity(intent);
    }

    /** A call push (from the push services or a notification): an invite opens the call screen. */
    public void handleVoIPPushMessage(JSONObject push) {
        String type = push.getString("asim_message_type");
        // a push service's receiver hands over the body alone: an invite is told by its session id
        boolean invite = "voip_invite".equals(type) || (type == null && push.containsKey("voipSessionId"));
        String callId = invite ? push.getString("voipSessionId") : push.getString("callId");
        String caller = push.getString("caller");
        HashMap<String, String> log = new HashMap<>();
        log.put("t", invite ? "0" : "1");
        log.put("id", String.valueOf(callId));
        log.put("username", String.valueOf(caller));
        log.put("timestamp", String.valueOf(push.getString("timestamp")));
        AKCCheckPoint.aliyunLog(log, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_VOIP_PUSH.getValue());
        if (invite && caller != null) {
            startCallActivity(caller, callId, "voip_incoming", 1);
        } else {
            Log.i(TAG, "call push " + type + " from " + caller);
        }
    }
}
