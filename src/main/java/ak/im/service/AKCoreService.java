/*
 * An Android service whose lifetime frames the app's background messaging. onCreate starts the
 * message worker, subscribes to the event bus, and registers the network callback and the
 * message-action receiver; onDestroy undoes each registration. A sticky "start_online" command
 * sends an available presence on the authenticated XMPP connection, a login check asks for a
 * reconnect, and toast events are shown on the main thread. Each binder method turns a
 * call-control request into a system message queued on the message sender.
 */
package ak.im.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;

import aidl.ICoreService;
import ak.im.sdk.manager.CallBackManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.receiver.MessageActionReceiver;
import ak.im.sdk.manager.UnstableChatManager;
import androidx.core.content.ContextCompat;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;
import app.chat.handler.SendUnstableChatCtrlHandler;
import event.NetChangeEvent;
import event.ServiceCommandEvent;
import event.ToastEventFactory;
import events.LoginCheckEvent;
import util.ToastUtil;

/**
 * The long-running core of the app: keeps the message workers up, puts the account online when
 * asked (ServiceCommandEvent "start_online") and sends the unstable-chat call controls for the
 * call screen (bound through ICoreService). While it runs it takes the app's message actions
 * (MessageActionReceiver), tells the app of network changes
 * (NetChangeEvent "cmr-action", and "start-on-line" once online) and answers login checks
 * (LoginCheckEvent) by signing in again when a logged-in connection is gone, and shows the app's
 * toasts (ToastEventFactory).
 */
public class AKCoreService extends Service {
    private static final String TAG = "AKCoreService";
    /**
     * isRunning is set first in onCreate and isInitialized last, so isInitialized true means every
     * registration in onCreate has been made; onDestroy sets both back to false.
     */
    public static volatile boolean isInitialized;
    public static volatile boolean isRunning;

    /**
     * Held in a field so the same instance can be unregistered in onDestroy; each network change
     * is reposted as a "cmr-action" NetChangeEvent.
     */
    private final CallBackManager.NetChangedCallBack netWatcher =
            () -> EventBusHelper.sendEvent(NetChangeEvent.getInstance("cmr-action"));
    private final MessageActionReceiver messageActions = new MessageActionReceiver();

    /**
     * Each method only queues a message through sendCallControl and returns; none waits for the
     * message to be sent.
     */
    private final ICoreService.Stub binder = new ICoreService.Stub() {
        @Override
        public void unstablechat_accept(String myJid, String peerJid, String chatId) {
            sendCallControl(myJid, peerJid, chatId, "launch_unstablechat_accept");
        }

        @Override
        public void unstablechat_heart(String myJid, String peerJid, String chatId) {
            sendCallControl(myJid, peerJid, chatId, "unstablechat_heart");
        }

        @Override
        public void unstablechat_hangup(String myJid, String peerJid, String chatId) {
            // before the accept either side cancels: the call ends on callstate_sendcancle_ok
            sendCallControl(myJid, peerJid, chatId, UnstableChatManager.getIntance().isAccepted()
                    ? "destroy_unstatblechat_in" : "launch_unstablechat_cancle");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;
        MessageManager.initWorker();
        EventBusHelper.register(this);
        CallBackManager.getInstance().registerNetChangedCallBack(netWatcher);
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; ContextCompat applies the
        // flag across API levels.
        ContextCompat.registerReceiver(this, messageActions, MessageActionReceiver.filter(), ContextCompat.RECEIVER_NOT_EXPORTED);
        isInitialized = true;
        Log.i(TAG, "core service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "start, purpose " + (intent == null ? null : intent.getStringExtra("purpose")));
        // START_STICKY asks the system to recreate the service after it is killed; the restart
        // then comes with a null intent, which the log line above allows for.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        CallBackManager.getInstance().unregisterNetChangedCallBack(netWatcher);
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so onDestroy catches it rather than crashing when registration never
        // happened.
        try {
            unregisterReceiver(messageActions);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "message actions were not registered here");
        }
        EventBusHelper.unregister(this);
        isInitialized = false;
        isRunning = false;
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.ASYNC, sticky = true)
    public void onEventAsync(ServiceCommandEvent event) {
        // The command is sticky so that one posted before this service subscribed is still
        // delivered. Removing it first keeps it from being delivered again to a later subscriber,
        // such as a recreated service.
        EventBus.getDefault().removeStickyEvent(event);
        if (!"start_online".equals(event.command)) {
            return;
        }
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        // Without an authenticated connection the command is dropped, not retried; a new
        // "start_online" has to be posted.
        if (connection == null || !connection.isAuthenticated()) {
            Log.w(TAG, "cannot go online, not connected");
            return;
        }
        try {
            // "start-on-line" is posted only after the presence was sent; a send failure is logged
            // and posts nothing.
            connection.sendStanza(new Presence(Presence.Type.available));
            Log.i(TAG, "online");
            EventBusHelper.sendEvent(NetChangeEvent.getInstance("start-on-line"));
        } catch (Exception e) {
            Log.w(TAG, "online presence failed: " + e.getMessage());
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(LoginCheckEvent event) {
        Log.i(TAG, "login check from " + event.reason);
        // reconnect(false) returns at once while a login is running, while the connection is still
        // connected and authenticated, or when the app never logged in.
        XMPPConnectionManager.Companion.getInstance().reconnect(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ToastEventFactory event) {
        // MAIN thread mode because the toast is shown from UI code.
        ToastUtil.showToast(event.message);
    }

    /**
     * Builds a message to the peer with the call id as body, tagged as a system message carrying
     * the control name and the current time. Both jids are first passed through
     * UserManager.getJid. Sending is left to the sender queue, wrapped in
     * SendUnstableChatCtrlHandler.
     */
    private static void sendCallControl(String myJid, String peerJid, String chatId, String type) {
        Message msg = new Message(UserManager.getJid(peerJid));
        msg.setBody(chatId);
        msg.setFrom(UserManager.getJid(myJid));
        MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.sys");
        MessageManager.addProperty(msg, "message.prop.sys.msgtype", type);
        MessageManager.addProperty(msg, "message.prop.time", DateUtils.getFullDate(DateUtils.getCurDateLong()));
        MessageManager.addHandlerIntoSender(new SendUnstableChatCtrlHandler(msg));
    }
}
