/*
 * Reacts to a newly established XMPP connection by bringing the signed-in account up to date and
 * online. newConnection is the entry point: it logs a login-type checkpoint and opens the per-user
 * database on first login. In the background it may only arm a keep-alive alarm and register push.
 * Otherwise it queries the key bundle, then calls loadDataAndSync, which loads local data, syncs
 * with the server, posts progress events, registers push and starts VoIP and ping. Static
 * AKApplication flags such as the had-login, force-sync and checked-auth-info flags carry state
 * between connections and decide which path each call takes.
 */
package ak.im.listener;

import action.AtomicTask;
import action.ImageUploader;
import action.UploadCallback;

import ak.application.AKApplication;
import ak.db.DatabaseHelper;
import ak.im.module.ChatMessage;
import ak.im.module.RestfulResult;
import ak.im.module.User;
import ak.im.receiver.KeepLiveReceiver;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.IntentManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.WorkflowManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.ReOperationManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.PrivateInfoManager;
import ak.im.sdk.manager.NotifyManager;
import ak.im.ui.activity.UserConflictActivity;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.EmotionDataUtil;
import ak.push.AKPushManager;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import io.reactivex.Observable;

import event.LoginDataReadyEvent;
import event.RefreshLoginViewEvent;
import event.LeaveTimeEvent;
import event.LoginFinishedEvent;
import event.SyncAllFinishedEvent;
import event.ServiceCommandEvent;
import event.StartLoginEvent;
import event.ConnectedEvent;
import event.UserInfoUpdatedEvent;
import event.ReconnectedEvent;
import event.LoginWaitSuccessEvent;

import io.reactivex.schedulers.Schedulers;

import constant.ActionConstants;
import app.AppContextProvider;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import connection.BaseConnectionListener;

import io.reactivex.functions.Function;

import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

import retrofit2.converter.gson.GsonConverterFactory;

import okhttp3.OkHttpClient;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.XMPPConnection;
import org.pjsip.pjsua2.app.VoIpManager;

import retrofit2.Retrofit;

import api.AuthInfoApi;

import login.LoginEvent;
import model.PushIQ;

import observer.BaseObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import ak.im.R;

/**
 * Connection callback whose only overridden entry point is newConnection; every other method here
 * is a private helper reached from it, directly or through loadDataAndSync.
 */
public class AKConnectedListener extends BaseConnectionListener {
    private String tag = "AKConnectedListener";
    /**
     * Stored from the constructor and used to open the database and to load workflow data.
     */
    private Context context;

    public AKConnectedListener(Context aContext) {
        context = aContext;
    }
     /**
      * Runs at most once per process as far as this method goes: the flag is set before the
      * request is sent and never cleared here, so a failed request is not retried on later
      * connections.
      */
     private void requestAuthInfo(){
        if(!AKApplication.getCheckedAuthInfo()){
            AKApplication.setCheckedAuthInfo(true);
             StringBuilder builder = new StringBuilder();
             builder.append("https://");
             builder.append(AccountManager.getInstance().getOssCenterHost());
             // The HTTPS base URL is built from the account's OSS center host, and the client
             // carries the current access token.
             OkHttpClient client = HttpURLTools.getOkHttpClientBuilder(builder.toString(),
                     AccountManager.getInstance().getAccessToken(),
                     false).build();
             AuthInfoApi restAPI = new Retrofit.Builder().baseUrl(builder.toString()).client(client)
                     .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                     .addConverterFactory(GsonConverterFactory.create()).build().
                             create(AuthInfoApi.class);
             String enterpriseId = AccountManager.getInstance().getServer().getEnterpriseId();
             String xmppServer=AccountManager.getInstance().getServer().getXmppIP();
             // The discovery URL is formed from the current enterprise's discover server IP and is
             // sent along with the enterprise id, XMPP server, resource and version.
             String discoveryUrl= "https://"+EnterpriseManager.getInstance().getCurrentEnterpriseInfo().discoverServerIP+"/app/get_server_https";
             String androidVersion=AccountManager.getInstance().getResource();
             String version=AccountManager.getInstance().getVersion();
             // The request runs on the IO scheduler and the result is observed on the main thread,
             // so the activity start below happens on the main thread.
             restAPI.getAuthInfo(enterpriseId,xmppServer,discoveryUrl,androidVersion,version).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new BaseObserver<RestfulResult>() {

                 @Override
                 public void onNext(RestfulResult result) {
                    // Only return code 133137 triggers any action; every other code is ignored.
                    if(result.getReturnCode()==133137){
                        Log.w(tag,"illegal server "+xmppServer);
                        Intent intent = new Intent();
                        // The target class is resolved against the top activity, but the intent is
                        // started from the application context, which is why
                        // FLAG_ACTIVITY_NEW_TASK is set.
                        intent.setClass(AKApplication.getTopActivity(), UserConflictActivity.class);
                        intent.putExtra("reason",901);
                         String reason=result.getDescription();
                        // Uses the server's description when it is present and falls back to a
                        // string resource when it is null or empty.
                        if(TextUtils.isEmpty(reason)){
                            reason = StringUtils.getStrByResId(R.string.illegal_server_warnning);
                        }
                      intent.putExtra("description",reason);
                      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                      AppContextProvider.get().startActivity(intent);

                    }
                 }

                 @Override
                 public void onError(Throwable e) {
                     // Failures are only logged; because the checked flag is already set, nothing
                     // retries the request.
                     AkeyChatUtils.logException(e);
                     Log.w(tag,"get_auth_info url request failed");
                 }

                 @Override
                 public void onComplete() {

                 }
             });


         }
    }

    /**
     * The caller passes whether the app had logged in before as isReconnection. Each early return
     * here only leaves this method, so newConnection still runs its remaining steps afterwards.
     */
    private void loadDataAndSync(XMPPConnection connection,boolean isReconnection) {
        long begin = System.currentTimeMillis();

        // Read before loadLocalData, which sets the had-login flag to true, so this value reflects
        // the state before this connection.
        boolean isHadLogin = AKApplication.isAppHadLogin();
        AKApplication.setBnOffLine(false);

        // A first connection loads the local caches and fetches articles, while a reconnection
        // reuses what is already in memory.
        if (!isReconnection) {
            loadLocalData();
            ChannelManager.getSingleton().loadArticlesFromServer();
        }
        AccountManager.getInstance().setLoginByFeedBack(AccountManager.getInstance().isLoginByFeedBack(), true);
        AccountManager accountManager=AccountManager.getInstance();
        accountManager.queryMasterDevice();
        UserManager.getInstance().addPresenceListener();
        accountManager.saveLoginConfig();
        accountManager.backUpLoginInfo();
        accountManager.backUpDeviceInfo();
        // my data and the settings I keep at the server, read back at each login
        UserManager.getInstance().checkUserMe();
        accountManager.getUserHadOpenReadStatus();
        EnterpriseManager.getInstance().initOrganizations();

        // If sync-all does not report success, groups are not joined and no later event, push
        // registration, VoIP init or ping is started.
        AtomicTask syncAllTask = new AtomicTask(()-> syncAll2(isReconnection),"sync-all");
        syncAllTask.execute();
        if(!syncAllTask.isSuccess()){
            Log.w(tag, "sync-all-failed");
            return;
        }
        GroupManager.getInstance().joinGroups();

           //同步处理完后处理客服
             UserManager.getInstance().processCustomerServiceSwitch();
             UserManager.getInstance().checkRequestAddFriend();

        long end1 = System.currentTimeMillis();
        Log.i(tag, "after sync-all,time diff:" + (end1 - begin));
        EventBusHelper.sendEvent(new SyncAllFinishedEvent());

        // A repeated login sets status 2 and posts LoginWaitSuccessEvent; the status is set to 0
        // once the session sync below finishes.
        if (isHadLogin) {
             AccountManager.getInstance().setLoginStatus(2);
             EventBusHelper.sendEvent(new LoginWaitSuccessEvent());
            }

           //加载工作流程

            WorkflowManager.WorkflowStateHolder.getInstance().initWorkflowData(context);
            // Session sync is skipped for a feedback login, and its failure aborts the rest just
            // like sync-all does.
            if (!AccountManager.getInstance().isLoginByFeedBack()) {
                AtomicTask syncMessageTask = new AtomicTask(()->syncSession2(),"sync-all-message");
                syncMessageTask.execute();
                if (!syncMessageTask.isSuccess()) {
                    Log.w(tag, "sync message failed");
                    return;
                }
            }
            // The feedback sync result is not checked, so its failure does not stop the login
            // flow.
            if (AccountManager.getInstance().supportFeedback()) {
                AtomicTask feedtask = new AtomicTask(()->syncFeedbackSession2(),"sync-all-feedback");
                feedtask.execute();
            }
            long end2 = System.currentTimeMillis();
            Log.i(tag, "after sync-all-msg,time diff:" + (end2 - end1));
            Log.i(tag, "send session sync finish event");
            AccountManager.getInstance().setLoginStatus(0);
            EventBusHelper.sendEvent(new events.SessionSyncFinishEvent());
            boolean isClick = false;
            // In the feedback-login branch the account is marked online and the feedback user is
            // added to contacts. It may open the feedback chat, then registers push with true and
            // returns, which skips the report init, start_online, VoIP, ping and
            // LoginFinishedEvent.
            if (AccountManager.getInstance().isLoginByFeedBack() && AccountManager.getInstance().supportFeedback()) {
                EventBus.getDefault().post(new UserInfoUpdatedEvent("feedback"));
                AccountManager.getInstance().setOnline(true);
                User feedbackUser = UserManager.getInstance().loadFeedBackUser();
                UserManager.getInstance().addOneUserIntoContacters(feedbackUser);
                // Counts as a click when a current chat intent exists and its
                // message.prop.chattype extra equals "feedback".
                if (IntentManager.getSingleton().getCurrentChatIntent() != null &&
                        "feedback".equals(
                                IntentManager.getSingleton().getCurrentChatIntent().extras.get("message.prop.chattype"))) {
                    isClick = true;
                }
                Log.i(tag, "doLoadDataAndSyncAndOther isFeedback " + AccountManager.getInstance().isFeedbackModel() + ",isClick:" + isClick);
                // Opens the feedback chat on a first login in feedback model, or when the user was
                // already in a feedback chat. The pending intent is cleared first so it is not
                // acted on again.
                if ((AccountManager.getInstance().isFeedbackModel() && !isHadLogin) || isClick) {
                    IntentManager.getSingleton().setCurrentChatIntent(null);//reset
                AkeyChatUtils.startFeedBackActivity(AKApplication.getTopActivity(), feedbackUser.getName(), "", null);
                }
                EventBusHelper.sendEvent(new RefreshLoginViewEvent());
                registerPush(connection, true);
                return;
            } else {
                // For a normal login, the feedback user stays in contacts only when feedback is
                // supported and this device is not the feedback master; otherwise its user data is
                // removed.
                if (AccountManager.getInstance().supportFeedback() && !AccountManager.getInstance().isFeedBackMaster()) {
                    User feedbackUser = UserManager.getInstance().loadFeedBackUser();
                    UserManager.getInstance().addOneUserIntoContacters(feedbackUser);
                } else {
                    //墙了feedback或者是master，去掉它的用户数据
                    UserManager.getInstance().removeFeedbackUser();
                }
            }
            //初始化客户端上报
            AccountManager.getInstance().updateAndInitReportBean();
            EventBusHelper.sendEvent(new LoginDataReadyEvent());

            // When the core service is not running yet, the command is posted as sticky so the
            // service still receives it when it registers later.
            if (AKApplication.isCoreServiceRunning()) {
                EventBusHelper.sendEvent(new ServiceCommandEvent("start_online"));
            } else {//当检测core服务尚未启动时，发送粘性消息
                EventBusHelper.sendEventStick(new ServiceCommandEvent("start_online"));
            }

            ActionConstants.currentEnterpriseId = AccountManager.getInstance().getServer().getEnterpriseId();
            try {
                // A zero-delay timer on the IO scheduler moves the share-based friend adding off
                // the current thread. The catch only covers errors thrown synchronously by
                // subscribe.
                Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(aLong -> addFriendsFromShare(aLong));
            } catch (Exception e) {
                AkeyChatUtils.logException(e);
            }
        // Attempt 0 allows initPjsip to retry once on failure.
        initPjsip(0);
        Log.i(tag, "callback running in thread:" + Thread.currentThread().getName());

        MessageManager.getInstance().checkLocalMessage();
            // Only on the first login, a zero-delay timer deletes, one by one, each message that
            // checkMessageList returns for my JID. Without an explicit scheduler, RxJava's timer
            // runs on its computation scheduler.
            if (!isHadLogin) {
                Observable.timer(0, TimeUnit.MILLISECONDS).subscribe(new BaseObserver<Long>() {
                    @Override
                    public void onNext(Long aLong) {
                        long begin = System.currentTimeMillis();
                        // remove every message returned by the check
                        for (ChatMessage message : MessageManager.getInstance().checkMessageList(UserManager.getInstance().getUserMe().getJID())) {
                            MessageManager.getInstance().delMessageByUniqueId(message.getUniqueId());
                        }
                        long end = System.currentTimeMillis();

                        Log.i(tag, "check time is " + (end - begin));

                    }
                });
            }
            // Registers push with false, unlike the feedback branch, which passes true.
            registerPushOnLogin(connection);

            if(isHadLogin){
                EventBusHelper.sendEvent(new ReconnectedEvent());

            }
            ReOperationManager.getIntance().startReOperationList();
            EventBusHelper.sendEvent(new ConnectedEvent());
        // Keep-alive pinging starts only after the full non-feedback path has completed.
        XMPPConnectionManager.Companion.getInstance().startPing(30);

        // A stored version that was never written reads as 0, so a fresh install compares as older
        // than the current version code.
        int oldVersion = accountManager.getMMKV().getInt(ActionConstants.APP_VERSION_KEY, 0);
        Log.i(tag, "lwxq app old version is " + oldVersion);
        if (AccountManager.getInstance().isAllowShowNumberToFriendByUser() &&
                (accountManager.isSign() || oldVersion < AKApplication.getAppVersionCode() && accountManager.getVersion().startsWith("2.6.3"))) {
            Log.i(tag, "update UPDATE_SHOW_PHONE_SWITCH ,reason is " + AccountManager.getInstance().isAllowShowNumberToFriendByUser()
                    + "," + accountManager.isSign() + "," + accountManager.getVersion());
            User user = UserManager.getInstance().getUserMe();
            user.setShowPhoneNumber("false");
            UserManager.getInstance().updateUserPublicInfo(user, 16, null);
        }
        // The current version code is stored only after the check, so the upgrade condition holds
        // only once per upgrade.
        accountManager.getMMKV().putInt(ActionConstants.APP_VERSION_KEY, AKApplication.getAppVersionCode());
        // Posted as sticky so subscribers that register after login completes still receive it.
        EventBusHelper.sendEventStick(new LoginFinishedEvent());
    }




    /**
     * Request code 0 and the same receiver intent give the same PendingIntent on every call, so
     * cancel removes any earlier alarm before a new one is set. FLAG_UPDATE_CURRENT refreshes that
     * intent's extras.
     */
    private void initKeepAliveAlarm() {
        try {
            AlarmManager alarmMgr = (AlarmManager) AppContextProvider.get().getSystemService(Context.ALARM_SERVICE);
            if (alarmMgr == null) {
                Log.w(tag, "alar mgr is null");
                return;
            }
            Intent i = new Intent(AppContextProvider.get(), KeepLiveReceiver.class);
            int flag = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE exists from API 23, so it is added only on M and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flag |= PendingIntent.FLAG_IMMUTABLE;
            }
            PendingIntent intent = PendingIntent.getBroadcast(AppContextProvider.get(), 0, i, flag);
            // The first trigger is 5000 ms after now on the elapsed-realtime clock, and
            // setRepeating then repeats every 5000 ms.
            long flushTime = 5000; //5 seconds
            long before = SystemClock.elapsedRealtime();
            long later = before + flushTime;

            alarmMgr.cancel(intent);
            // setAndAllowWhileIdle exists from API 23, so it is only called on M and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmMgr.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, later, intent);
            }
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, later, flushTime, intent);
        } catch (Exception e) {
            Log.e(tag, "initKeepAliveAlarm alarmMgr set error , " + e.getMessage());
        }
        Log.debug(tag, "initKeepAliveAlarm success");
    }

    //加载本地数据
    private void loadLocalData() {
        long begin = System.currentTimeMillis();
        // Privacy and security configuration and the server list load before the contacts, the
        // sessions and the groups.
        AccountManager.getInstance().loadPrivacyConfig();
        AccountManager.getInstance().loadSecurityConfig();
        AccountManager.getInstance().loadServersFromDB();
        // The AB key scan runs only when the key is both supported and scanning is enabled.
        if (AccountManager.getInstance().isSupportABKey() && AccountManager.getInstance().isScanABKey())
            AKeyManager.getInstance().scanABKeyTest();


        //加载本地好友
        UserManager.getInstance().initLocalFriends();
        long end = System.currentTimeMillis();
        Log.i(tag, "load local contacters ,time diff:" + (end - begin));
        AKeyManager.getInstance().matchASKey();
        // Feedback logins skip temp sessions and strangers here, and local groups below.
        if (!AccountManager.getInstance().isLoginByFeedBack()) {
            MessageManager.getInstance().initTempSessionData();
            //加载本地陌生人
            UserManager.getInstance().initLocalStrangers();
        }
        //加载本地角色
        RoleManager.getInstance().initLocalRoles();
        EmoticonManager.Companion.getInstance().initlize();
        long end2 = System.currentTimeMillis();
        Log.i(tag, "load local strangers ,time diff:" + (end2 - end));
        if (!AccountManager.getInstance().isLoginByFeedBack()) {
            GroupManager.getInstance().initGroupLocal();
        }
        long end3 = System.currentTimeMillis();
        Log.i(tag, "init local groups ,time diff:" + (end3 - end2));

        Log.i(tag, "load local data ,time diff:" + (end3 - begin));

        // The had-login flag is set right after StartLoginEvent; from here on, newConnection
        // treats later connections as reconnections and skips database init and local loading.
        EventBusHelper.sendEvent(new StartLoginEvent());
        AKApplication.setAppHadLogin(true);
        ChannelManager.getSingleton().init();
        //初始化机器人
        BotManager.getSingleton().init();

        //初始化表情使用次数信息
        EmotionDataUtil.initAKEmotionData();
        AccountManager.getInstance().loadSimpleData();
        // A zero-delay timer on the IO scheduler runs the message update and per-session counting
        // off the caller's thread.
        Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(new BaseObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                MessageManager.getInstance().updateMessagesByLogin();
                MessageManager.getInstance().countDataBySession();
            }
        });
    }


    /**
     * These static wrappers return the manager's int result so that AtomicTask can run them.
     */
    private static  int syncAll2(boolean isReconnection){
        return SyncManager.getSingleton().syncAll(isReconnection);
    }

    private static int syncSession2(){
        return SessionManager.getInstance().syncSession(true);
    }

    private static  int syncFeedbackSession2(){
        return SessionManager.getInstance().syncFeedbackSession(false);
    }


    /**
     * The timer tick is ignored; the argument only lets this fit the subscribe callback.
     */
    private static void addFriendsFromShare(Long t) throws Exception{
        AkeyChatUtils.addFriendFromShareInfo();
    }



    private static  int queryKeyBundle(){
       return AKeyManager.getInstance().queryMyKeyBundle();
    }

    /**
     * Opens the per-user database with the old and the current username and 100, then hands the
     * same helper to each manager that needs it.
     */
    private void initDatabase() {
        String username = AccountManager.getInstance().getUsername();
        String oldUsername = AccountManager.getInstance().getOldUsername();
        DatabaseHelper.initDBHelper(context, oldUsername, username, 100);
        DatabaseHelper dbHelper = DatabaseHelper.getDataBaseHelper();
        try {
            UserManager.getInstance().initDbhelper(dbHelper);
            GroupManager.getInstance().initDbHelper(dbHelper);
            NotifyManager.getInstance().init(dbHelper);
            MessageManager.getInstance().init(context, dbHelper);
            SessionManager.getInstance().init(dbHelper);
            AccountManager.getInstance().initDBHelper(dbHelper);
            PrivateInfoManager.Companion.getInstance().initDbhelper(dbHelper);
        } catch (SQLiteFullException e) {
            XMPPConnectionManager.Companion.getInstance().setDoLogin(false);
            EventBusHelper.sendEvent(new LoginEvent(910,
                    StringUtils.getStrByResId(R.string.sdcard_no_enough_space)));
            throw e;
        }
    }

    private void registerPushOnLogin(XMPPConnection connection) {
        registerPush(connection, false);
    }

    /**
     * First asks the push manager to register with the server, then sends a PushIQ "add" stanza.
     * Any exception is printed and logged and is not passed up, so push problems never abort
     * login.
     */
    private void registerPush(XMPPConnection connection, boolean isHideNotifyLayout) {

        try {
            final AKPushManager manager = AKPushManager.Companion.getInstance();
            manager.maybeRegisterPushToServer(isHideNotifyLayout);
            connection.sendStanza(new PushIQ("add"));
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(tag, "add push error");
        }

    }

    /**
     * VoIP init runs inside map on the IO scheduler. If the first attempt fails, onError retries
     * once with attempt 1, and a failure on that second attempt is only logged. CheckResult is
     * suppressed because the returned disposable is dropped.
     */
    @SuppressLint("CheckResult")
    private void initPjsip(int attempt) {
        Log.i(tag, "start pjsip");
        try {
            // The attempt number passes through map unchanged, so onNext logs it.
            Observable.just(Integer.valueOf(attempt))
                    .map(new Function<Integer, Integer>() {
                        @Override
                        public Integer apply(Integer i) throws Exception {
                            VoIpManager.getInstance().init(AppContextProvider.get());
                            return i;
                        }
                    })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<Integer>() {
                        @Override
                        public void onError(Throwable t) {
                            Log.i(tag, "init pjsip failed ,error is " + t.getMessage());
                            if (attempt == 0) {
                                initPjsip(1);
                            }
                        }

                        @Override
                        public void onNext(Integer t) {
                            Log.i(tag, "init pjsip end " + t);
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uploads only when both the original and the thumbnail temp files are valid paths; otherwise
     * it does nothing.
     */
    private void uploadAvatar(XMPPConnection connection,boolean isHadLogin) {
        final User me = UserManager.getInstance().getUserMe();
        String originFileName = FileUtil.getAvatarTempImageNameBeforeSignUp();
        String thumbFileName = FileUtil.getAvatarTempImageNameForThumbBeforeSignUp();
        if (FileUtil.checkPathValid(originFileName) &&
                FileUtil.checkPathValid(thumbFileName)) {

            Uri upLoadOrginUri = Uri.fromFile(new File(originFileName));
            Uri upLoadThumbUri = Uri.fromFile(new File(thumbFileName));
            Uri[] uris = new Uri[]{upLoadOrginUri, upLoadThumbUri};
            ImageUploader impr = new ImageUploader(AppContextProvider.get(), uris, new UploadCallback() {
                @Override
                public void onSuccess(String prefix, final String avatarUrl) {
                    // The prefix tells the two uploads apart: numorder_1 sets the original URL and
                    // numorder_2 the thumbnail URL. A null or unknown prefix is ignored.
                    if (prefix != null) {
                        if (prefix.equals("numorder_1")) {
                            me.setHeadImgOrignal(avatarUrl);
                            Log.i(tag, "get uplaod avatarUrl origin url:" + avatarUrl);
                        } else if (prefix.equals("numorder_2")) {
                           Log.i(tag, "get uplaod avatarUrl thumb url:" + avatarUrl);
                            // Temp files are deleted and the public info is updated only in the
                            // thumbnail callback, using the same user object that the original
                            // callback fills.
                            me.setHeadImgThumb(avatarUrl);

                            //upload successfully->delete local file
                            FileUtil.deleteFile(originFileName);
                            FileUtil.deleteFile(thumbFileName);

                            //update user.info!!!
                            UserManager.getInstance().updateUserPublicInfo(me,
                                    1, null);
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // The exception may be null, so it is printed only when one is present.
                    if (e != null) {
                        e.printStackTrace();
                    }
                    Log.w(tag, "oops terrible");
                }

                @Override
                public void onProcess(long currentSize, long totalSize) {
                    Log.i(tag, "onProgress......");
                }
            });
            impr.exec();

        }

    }

    /**
     * AKConnectionListener
     *
     * @param connection 新连接
     */
    @Override
    public void newConnection(XMPPConnection connection) {
        // Clears the box-offline state on every new connection, before any branch below.
        AccountManager.getInstance().setBoxOffLine(false);
        // Read before any loading, so it tells the first login apart from a reconnection for the
        // rest of this call.
        boolean isHadLogin = AKApplication.isAppHadLogin();
        //checkpoint
        if (!isHadLogin) {
            // On a first login, records one login-type checkpoint: feedback gives e=7, one-key
            // with a token gives e=1, and login categories 1, 2 and 3 give 5, 6 and 3. Other
            // categories log nothing, and logging errors are only printed.
            try {

                if (AccountManager.getInstance().isLoginByFeedBack()) {
                     // Double-brace initialization creates an anonymous HashMap subclass filled
                     // with the two entries.
                     AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                        {
                            put("e", "7");
                            put("res", "0");
                        }
                    }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
                } else if (!TextUtils.isEmpty(AccountManager.getInstance().oneKeyLoginToken) && AccountManager.getInstance().isOneKeyLogin()) {
                     AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                        {
                            put("e", "1"); //1代表快速登录成功
                            put("res", "0");
                        }
                    }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
                } else if (AccountManager.getInstance().getLoginCategory() == 1) {
                     AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                        {
                            put("e", "5");
                            put("res", "0");
                        }
                    }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
                } else if (AccountManager.getInstance().getLoginCategory() == 2) {
                     AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                        {
                            put("e", "6");
                            put("res", "0");
                        }
                    }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
                } else if (AccountManager.getInstance().getLoginCategory() == 3) {
                     AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                        {
                            put("e", "3");
                            put("res", "0");
                        }
                    }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            //add log end

        }
        SessionManager.getInstance().clearTipsMap();
        // The one-key token is cleared after the checkpoint, so a later connection does not log
        // one-key login again.
        AccountManager.getInstance().oneKeyLoginToken = "";
        // The database is opened only on the first login; reconnections keep the helpers that were
        // already set.
        if (!isHadLogin) {
        //加载数据库
        initDatabase();
        }

        // When the app is in the background, no forced sync is pending, leaving is allowed and not
        // ignored, the call only arms the keep-alive alarm, marks a background reconnect,
        // registers push and returns without any sync.
        if (AKApplication.appInBackground && !AKApplication.forceSyncOnConnect
                && AKCAppConfiguration.INSTANCE.canLeave() && !AccountManager.getInstance().isIgnoreCanLeave()) {
            initKeepAliveAlarm();

            AKApplication.backgroundReconnected = true;
            AKPushManager.Companion.getInstance().maybeRegisterPushToServer();

            Log.i(tag, "back connect,drop sync");
            return;
        }
        // Both flags are cleared once the full path is taken, so a forced sync applies to a single
        // connection.
        AKApplication.forceSyncOnConnect = false;
        AKApplication.backgroundReconnected = false;
        // Posted when the app is still in the background but a full sync goes ahead.
        if (AKApplication.appInBackground) {
            EventBusHelper.sendEvent(new LeaveTimeEvent(false, AKCAppConfiguration.INSTANCE.leaveTime()));
        }

        // Timing around the key bundle query is recorded only while the login checkpoint is
        // active.
        if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null)
            AKCCheckPoint.actionPointStart("CHECKPOINT_LOGIN", "per");

        // If the key bundle query fails, the method returns before the license load, data sync,
        // VoIP check, auth info and blacklist upload.
        AtomicTask getkbtask = new AtomicTask(
                ()->queryKeyBundle(),"query-key-bundle");
        getkbtask.execute();
        if (!getkbtask.isSuccess()) {
            Log.w(tag, "query-key-bundle failed");
            return;
        }
        AccountManager.getInstance().loadLicenseInfoFromServer();
        if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null)
            AKCCheckPoint.actionPointEnd("CHECKPOINT_LOGIN", "per");
        // On sign-up the temp avatar is uploaded; the data load and sync runs once, in the call
        // below.
        if (AccountManager.getInstance().isSignUp()) {
            uploadAvatar(connection,isHadLogin);
        }
        loadDataAndSync(connection,isHadLogin);

        // Checks for a current VoIP message when the flag asks for it, or on a reconnection while
        // the main activity exists.
        if (AKApplication.checkVoipOnConnect || (isHadLogin && AKApplication.isMainActivityExist())) {
            MessageManager.getInstance().chechkCurrentVoipMessage(AppContextProvider.get());
        }

        AccountManager.getInstance().queryRemoteServerStatus();
        // A new connection starts with an empty verify code.
        XMPPConnectionManager.Companion.setmVerifyCode("");//新的连接创建的时候，verify code为空


     //获取auth info
     requestAuthInfo();
     // Runs even when loadDataAndSync returned early, since those returns only leave that method.
     AccountManager.getInstance().uploadBlackListToServer(null);


    }
}
