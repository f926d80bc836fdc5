/*
 * Shows the call screen of an unstable-chat session, for both outgoing calls and incoming
 * invitations, driven by the UnStableCallInfo parcelled in each intent under
 * "unstablecallinfo_key". onCreate binds to AKCoreService, and the accept and hang-up buttons call
 * the ICoreService binder stored by the connection callback; until that callback runs, clicks do
 * nothing. handleIntent runs for the first intent and for every onNewIntent. It wakes and unlocks
 * the device, pins the screen to the first chat id and relaunches itself when a different id
 * arrives, then lays out the screen according to the state string. On every path it releases the
 * wake lock before returning. Terminal states close the screen after one second, and an incoming
 * invite arms a 30-second check that hangs up a call still unanswered.
 */
package ak.im.ui.activity;

import aidl.ICoreService;

import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.ImageLoader;
import ak.im.sdk.manager.NotifyManager;
import ak.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.utils.Log;
import ak.im.utils.ScreenLockHelper;
import ak.view.CircleImageView;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;


import observer.SimpleObserver;

import java.util.concurrent.TimeUnit;
import ak.im.R;

public class UnStableInCallScreen extends OldActivity {
    private TextView callerName,calleeName;
    private static final String TAG = "UnStableInCallScreen";
    private Button cancelButton = null;
    private LinearLayout calledLayout = null;
    private Button rejectButton = null;
    private Button acceptButton = null;
    private TextView callStatusText;
    private CircleImageView callerAvatar = null;
    private CircleImageView calleeAvatar = null;
    private User peerUser = null;
    /**
     * Last state string handled; handleIntent overwrites it on every intent with valid call info.
     */
    private String callState = null;
    /**
     * Set only by the first intent with valid call info; later intents are compared against it to
     * decide whether to relaunch.
     */
    private String unstableChatId = null;
    private int retryCount = 0;
    private PowerManager.WakeLock wakeLock;
    private ScreenLockHelper screenLockHelper;
    /**
     * Filled in by serviceConnection once binding completes, and cleared again on disconnect.
     */
    protected ICoreService coreService = null;
    /**
     * Set true on connect but left true on disconnect, so callers check coreService for null as
     * well.
     */
    protected boolean serviceBound = false;
    /**
     * Pending 30-second unanswered-invite check; it is disposed when a new invite re-arms it and
     * in onDestroy.
     */
    private SimpleObserver<Long> timeoutObserver;
    /**
     * Set when a different chat id forces a relaunch, so that onDestroy leaves the ring to the new
     * screen.
     */
    private boolean relaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the call screen appear over the lock screen and switch the display on when a call
        // arrives.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.unstablechat_call);
        initView();
        // Runs before the service is bound, so taps arriving before onServiceConnected are ignored
        // by acceptCall and hangUp.
        handleIntent(getIntent());
        Intent coreService = new Intent();
        coreService.setClass(appContext, AKCoreService.class);
        coreService.setPackage(getPackageName());
        // BIND_AUTO_CREATE starts the service if it is not running; the matching unbind is in
        // onDestroy.
        bindService(coreService, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Posts finish through the decor view's handler, so the final status text stays visible for
     * the delay; terminal states use 1000 ms.
     */
    private void finishLater(long timeMS){
        getWindow().getDecorView().postDelayed(this::finish,timeMS);
    }
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "connect asimcoreservice  OK");
            coreService = ICoreService.Stub.asInterface(service);
            serviceBound = true;
        }

        public void onServiceDisconnected(ComponentName className) {
            coreService = null;
        }
    };
    /**
     * Maps a state string to localized status text, prefixing the peer's name for states reported
     * by the peer. Names longer than 8 characters are cut, so "Christopher" becomes "Christop...".
     * The caller must have set peerUser first.
     */
    private final String getStateText(String state, Context context){
        String peerDisplayName = peerUser.getDisplayName();
        if (peerDisplayName.length() > 8){
            peerDisplayName = peerDisplayName.substring(0, 8) + "...";
        }
        if ("callstate_calling".equals(state)) {
            return context.getString(R.string.waiting_for_accept);
        } else if ("callstate_sendinvite_ok".equals(state)) {
            return context.getString(R.string.unstablechatcall_state_connecting);
        } else if ("callstate_canncle".equals(state)) {
            return context.getString(R.string.unstablechatcall_state_disconnected);
        } else if ("callstate_recvring".equals(state)) {
            return context.getString(R.string.waiting_for_accept);
        } else if ("callstate_recvinvite".equals(state)) {
            return  context.getString(R.string.request_a_security_session);
        } else if ("callstate_recvcancle".equals(state)) {
            return  peerDisplayName + context.getString(R.string.unstablechatcall_state_disconnected);
        } else if ("callstate_recvrefuse".equals(state)) {
            return  peerDisplayName + context.getString(R.string.unstablechatcall_state_refuse);
        } else if ("callstate_recvbusy".equals(state)) {
            return  peerDisplayName + context.getString(R.string.unstablechatcall_state_incall);
        } else if("callstate_recvring_outtime".equals(state)) {
            return   peerDisplayName + context.getString(R.string.no_response);
        }
        // States without text, such as "callstate_sendcancle_ok", leave the status line empty.
        return "";
    }

    private void initView() {
        callerName = findViewById(R.id.tv_caller);
        calleeName = findViewById(R.id.tv_callee);
        cancelButton = findViewById(R.id.calling_cancel_btn);
        calledLayout = findViewById(R.id.called_layout);
        rejectButton = findViewById(R.id.reject_btn);
        acceptButton = findViewById(R.id.accept_btn);
        callStatusText = findViewById(R.id.call_status_txt);
        calleeAvatar = findViewById(R.id.iv_callee_avatar);
        callerAvatar = findViewById(R.id.iv_caller_avatar);

        // Reject and cancel both send the same hang-up for the active chat.
        rejectButton.setOnClickListener(v -> hangUp());
        cancelButton.setOnClickListener(v -> hangUp());
        acceptButton.setOnClickListener(v -> acceptCall());
    }

    /**
     * Sends accept and then a heartbeat for the manager's active chat id, which can differ from
     * this screen's unstableChatId. Only when both calls succeed does it record the time and set
     * the accepted flag, which makes the pending timeout check skip its hang-up. A RemoteException
     * stops these steps and is only printed.
     */
    private void acceptCall() {
        if (!serviceBound || coreService == null){
            return;
        }
        try {
            coreService.unstablechat_accept(UserManager.getInstance().getUserMe().getJID(), peerUser.getJID(), UnstableChatManager.getIntance().getmActiveUnstableChatID());
            coreService.unstablechat_heart(UserManager.getInstance().getUserMe().getJID(), peerUser.getJID(), UnstableChatManager.getIntance().getmActiveUnstableChatID());
            UnstableChatManager.getIntance().setmLastActiveMsgTime(System.currentTimeMillis());
            UnstableChatManager.getIntance().setAccepted(true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when the service is not bound yet, so an early tap is lost.
     */
    private void hangUp() {
        if (serviceBound && coreService != null) {
            try {
                coreService.unstablechat_hangup(UserManager.getInstance().getUserMe().getJID(), peerUser.getJID(), UnstableChatManager.getIntance().getmActiveUnstableChatID());
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }


    private void handleIntent(Intent intent) {
        if (intent == null) {
            Log.i(TAG, "intent is null");
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
            getIBaseActivity().showToast(getResources().getString(R.string.unstablechatcall_state_null));
            finish();
        } else {
            // The lock is not reference-counted, so repeated acquires across onNewIntent calls are
            // undone by a single release.
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "UnStableInCallScreen:lockTag");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            } else {
                wakeLock.acquire();
            }

            // Unlocks the keyguard for each intent; onStop locks it again.
            if (screenLockHelper == null) {
                screenLockHelper = ScreenLockHelper.getKeyguardManager(this);
                screenLockHelper.unlock();
            } else {
                screenLockHelper.unlock();
            }
            UnStableCallInfo mUnStableCallInfo = intent.getParcelableExtra("unstablecallinfo_key");
            if (mUnStableCallInfo != null && mUnStableCallInfo.getJID() != null && mUnStableCallInfo.getState() != null) {
                // The first valid intent fixes the chat id; later intents with the same id, such
                // as state updates for the same call, fall through.
                if(unstableChatId == null){
                    unstableChatId = mUnStableCallInfo.getUnStableChatID();
                    Log.d(TAG,"when oncreate ,this code will be executed");
                }else if(unstableChatId.equals(mUnStableCallInfo.getUnStableChatID())){
                    Log.d(TAG,"when activity is exist,onNewIntent will be executed,unstableChatID is the same,this code will executed");
                }else{
                    Log.d(TAG,"when activity is exist,onNewIntent will be executed,unstableChatID is not the same,this code will executed to make sure that the activity view is now unstableChatID's view");

                    // A different chat id closes this instance and opens a fresh screen with the
                    // new info, so the display never mixes two chats.
                    finish();
                    Intent intent1 = new Intent();
                    intent1.setClass(appContext, UnStableInCallScreen.class);
                    intent1.putExtra("unstablecallinfo_key", mUnStableCallInfo);
                    intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent1);//when activity is exist,this code to make sure that the activity view is now unstableChatID's view
                    relaunched = true;
                    if (wakeLock != null && wakeLock.isHeld())
                        wakeLock.release();
                    return;
                }
                callState = mUnStableCallInfo.getState();
                peerUser = UserManager.getInstance().getUserIncontacters(mUnStableCallInfo.getJID());
                // peerUser is null when the JID is not among the contacts; the screen then closes
                // without showing anything.
                if (callState == null || peerUser==null) {
                    if (wakeLock != null && wakeLock.isHeld())
                        wakeLock.release();
                    NotifyManager.getInstance().clearUnstableAndUCallMessageNotify();
                    cancelButton.setVisibility(View.VISIBLE);
                    calledLayout.setVisibility(View.GONE);
                    finish();
                    return;
                }

                callStatusText.setText(getStateText(callState,this));
                if ("callstate_recvinvite".equals(callState)) {
                    // An invite is dropped unless its id matches, ignoring case, the chat the
                    // manager currently tracks as active; a stale invite just closes the screen.
                    if (UnstableChatManager.getIntance().getmActiveUnstableChatID() == null || !unstableChatId.equalsIgnoreCase(UnstableChatManager.getIntance().getmActiveUnstableChatID())) {
                        Log.i(TAG, "intent call id " + unstableChatId + ", managed active call id " + UnstableChatManager.getIntance().getmActiveUnstableChatID() + ", finish");
                        finish();
                        if (wakeLock != null && wakeLock.isHeld())
                            wakeLock.release();
                        return;
                    }
                    NotifyManager.getInstance().dispatchUnStableInCallNotify(mUnStableCallInfo);
                    // Cancels an earlier check, so at most one unanswered-invite timer is pending
                    // per screen.
                    if (timeoutObserver != null) {
                        timeoutObserver.dispose();
                    }
                    // Captures the chat id and both JIDs when the timer is armed, so the check
                    // targets this invite even if later intents change the fields.
                    timeoutObserver = new SimpleObserver<Long>() {
                        String jid,peerJid;
                        String chatId;
                        {
                            chatId = mUnStableCallInfo.getUnStableChatID();
                            jid = UserManager.getInstance().getUserMe().getJID();
                            peerJid = mUnStableCallInfo.getJID();
                        }
                        @Override
                        public void onNext(Long aLong) {
                            // Hangs up only if this chat is still the active one, is still active
                            // between these two users, and has not been accepted.
                            if (chatId.equalsIgnoreCase(UnstableChatManager.getIntance().getmActiveUnstableChatID()) && UnstableChatManager.getIntance().hasActiveUnstableChat(jid,peerJid) && !UnstableChatManager.getIntance().isAccepted()) {
                                Log.i(TAG, "CheckAcceptOutTime huangUp ");
                                hangUp();
                            }else {
                                Log.i(TAG,"do not need check CheckAcceptOutTime or is not AcceptOutTime");
                            }
                        }
                    };
                    // Fires once, 30 seconds later, on an io thread; hangUp then makes the binder
                    // call from that thread.
                    Observable.timer(30L,TimeUnit.SECONDS, Schedulers.io()).subscribe(timeoutObserver);
                }

                // Outgoing side: the user appears as caller and the peer as callee, with only the
                // cancel button; only "callstate_calling" posts the notification.
                if("callstate_calling".equals(callState) || "callstate_sendinvite_ok".equals(callState) || "callstate_recvring".equals(callState)) {
                    if ("callstate_calling".equals(callState)) {
                        NotifyManager.getInstance().dispatchUnStableInCallNotify(mUnStableCallInfo);
                    }
                    ImageLoader.getInstance().displayUserAvatar(peerUser, calleeAvatar);
                    ImageLoader.getInstance().displayUserAvatar(UserManager.getInstance().getUserMe(), callerAvatar);
                    callerName.setText(UserManager.getInstance().getUserMe().getNickName());
                    calleeName.setText(peerUser.getNickName());
                    cancelButton.setVisibility(View.VISIBLE);
                    calledLayout.setVisibility(View.GONE);
                } else if ("callstate_recvbusy".equals(callState) || "callstate_recvrefuse".equals(callState) || "callstate_recvcancle".equals(callState) || "callstate_canncle".equals(callState)
                        || "callstate_recvring_outtime".equals(callState) || "callstate_sendcancle_ok".equals(callState) || "callstate_sendcancle_err".equals(callState) || "callstate_recvaccept".equals(callState)
                        || "callstate_sendaccept_ok".equals(callState) || "callstate_sendaccept_err".equals(callState)) {
                    // Ending states, including accepted ones, clear call notifications and close
                    // the screen one second later, showing the status text meanwhile.
                    NotifyManager.getInstance().clearUnstableAndUCallMessageNotify();
                    finishLater(1000L);
                    if (wakeLock != null && wakeLock.isHeld())
                        wakeLock.release();
                    return;
                } else if ("callstate_recvinvite".equals(callState)) {
                    cancelButton.setVisibility(View.GONE);
                    calledLayout.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayUserAvatar(peerUser, callerAvatar);
                    ImageLoader.getInstance().displayUserAvatar(UserManager.getInstance().getUserMe(), calleeAvatar);
                    callerName.setText(peerUser.getNickName());
                    calleeName.setText(UserManager.getInstance().getUserMe().getNickName());

                }

                // With ON_AFTER_RELEASE the screen stays lit for a short time after this release.
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } else {
                Log.i(TAG, "mUnStableCallInfo is null");
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the bindService in onCreate.
        unbindService(serviceConnection);
        // The ring stops when the call screen goes away, unless it handed over to a relaunched screen.
        if (!relaunched) {
            UnstableChatManager.getIntance().stopRing();
        }
        if (timeoutObserver != null) {
            // Stops a pending unanswered-invite check so it cannot hang up after the screen is
            // gone.
            timeoutObserver.dispose();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "Key down : " + keyCode);
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // Back sends the task to the background instead of finishing, so the call screen and
            // its timer survive.
            moveTaskToBack(true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            Log.i(TAG,"onNewIntent");
            // Replaces the stored intent so that later getIntent calls see the newest call info.
            setIntent(intent);
            handleIntent(intent);
            super.onNewIntent(intent);
        } else {
            Log.i(TAG, "intent is null");
            if (wakeLock != null && wakeLock.isHeld())
                wakeLock.release();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (screenLockHelper != null) {
            // Locks the keyguard again that handleIntent unlocked.
            screenLockHelper.lock();
        }
    }
}
