package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.FindBoxFailedEvent;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.AKSessionBean;
import ak.im.module.AppAction;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.Role;
import ak.im.module.SystemFraudTipData;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.SystemTipManger;
import ak.im.sdk.manager.WorkflowManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.NotifyManager;
import ak.im.ui.view.RecyclerViewItemDecoration;
import ak.im.ui.view.SessionAdapter;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.DateUtils;
import ak.im.utils.StringUtils;
import ak.im.utils.EventBusHelper;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;
import com.baoyz.widget.PullRefreshLayout;

import io.reactivex.ObservableEmitter;
import io.reactivex.disposables.Disposable;
import io.reactivex.Observable;

import event.BotEvent;
import event.SessionDeleteEvent;
import event.NetChangeEvent;
import event.SetAllMessageEvent;
import events.DesktopStatusRefreshEvent;
import events.SystemFraudTipEvent;
import events.StickUserEvent;
import events.GroupAvatarComposeCompleteEvent;
import events.NoticeClearedEvent;
import event.LicenseChangedEvent;
import event.ChannelEvent;

import io.reactivex.schedulers.Schedulers;

import constant.ActionConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import observer.BaseObserver;
import ak.im.R;

public class SessionFragment extends BaseFragment {
    private RecyclerView recyclerView = null;
    private SessionAdapter adapter = null;
    private List<ChatHisBean> sessionBeans;
    /** The delayed connection check after a drop; disposed when the fragment is destroyed. */
    private Disposable netCheckTimer;
    private List<ChatHisBean> displaySessions = null;
    private SessionBroadcastReceiver receiver = null;
    private PullRefreshLayout refreshLayout;
    private boolean visible = true;
    private int unreadCount = 0;
    private AKeyDialog dialog;
    private ChatMessage lastMessage;
    private Context context;
    private ActivityBaseApi baseActivity;

    public void onFindBoxFailedEvent(FindBoxFailedEvent event) {
        if (netErrorText != null) {
            netErrorText.setText(getString(R.string.box_off_line_hint));
        }
    }

    /**
     * Only colours the link text, without underline or highlight. onClick does nothing, because
     * clicks are handled by the listener on systemNotifyView.
     */
    class ColoredLinkSpan extends ClickableSpan{
        int color;
        View.OnClickListener clickListener;
        public ColoredLinkSpan(int color, View.OnClickListener clickListener) {
            this.color = color;
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(@NonNull View widget) {
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setColor(color);
            ds.bgColor = 0;
            ds.linkColor = color;
            ds.setUnderlineText(false);
        }
    }

    public void onUserInfoChangedEvent() {
        refreshSessionList();
    }


    View closeNetError;
    long lastClickTime;

    /**
     * A request to show the system notice is turned into GONE when the user has closed it or when
     * no notice was ever shown. Other visibilities pass through unchanged.
     */
    private void updateSystemNotifyVisibility(int visibility) {

        if (visibility == View.VISIBLE
                && (AccountManager.getInstance().isHadClosedSysTemNotify() || !AccountManager.getInstance().isHadSysTemNotify())) {
            systemNotifyView.setVisibility(View.GONE);
        } else {
            systemNotifyView.setVisibility(visibility);
        }
    }

    private BaseObserver<List<ChatHisBean>> loadSubscriber;

    /**
     * An observer that is still active gets onComplete and then dispose, so its pending result is
     * never applied. A null or already disposed observer needs no action.
     */
    private void disposeSubscriber(BaseObserver<List<ChatHisBean>> subscriber, String source) {
        if ("pull-refresh".equals(source)) {
            refreshLayout.setRefreshing(false);
        }
        if (subscriber == null || subscriber.isDisposed()) {
            Log.i("SessionFragment", "go to subscribe:" + source);
        } else {
            Log.i("SessionFragment", "subscriber exited,so unsubscribe:" + source);
            subscriber.onComplete();
            subscriber.dispose();

        }
    }

    /**
     * Filters sessionBeans in place, dropping null entries and sessions that must not be listed.
     * When AKeyManager.isSecurity() is false, every group, channel, bot, single, approval and
     * notification session is dropped, and only the AKey assistant and any other chat type remain.
     * Synchronized because it runs from onCreateView, onNext and the delete handler against the
     * same list.
     */
    private synchronized void removeHiddenSessions() {
        List<Integer> needRemoveIndex = new ArrayList<>();
        if (sessionBeans == null) {
            Log.w("SessionFragment", "mTempSessionData is null,return some error.");
            return;
        }
        boolean isSecurity = AKeyManager.isSecurity();
        int security = 0;
        if (isSecurity) {
            security = 1;
        }
        ChatHisBean chatSession;
        for (int i = 0; i < sessionBeans.size(); i++) {
            chatSession = sessionBeans.get(i);
            if (chatSession == null) {
                needRemoveIndex.add(i);
                continue;
            }
            String chatType = chatSession.getChatType();
            String with = chatSession.getWith();
            // Keeps only the part before "@", so "alice@host" becomes "alice". The group, channel,
            // bot and self checks below take this bare name; the contacts check still takes the
            // full getWith().
            with = with.split("@")[0];
            // The assistant session is checked before the security filter, so it stays listed even
            // when isSecurity() is false.
            if (AkeyChatUtils.isAKeyAssistant(with)) {
                continue;
            }
            if (security == 0 && "group".equals(chatType)) {
                needRemoveIndex.add(i);
                continue;
            } else if (security == 0 && "channel".equals(chatType)) {
                needRemoveIndex.add(i);
                continue;
            } else if (security == 0 && "bot".equals(chatType)) {
                needRemoveIndex.add(i);
                continue;
            } else if (security == 0 && "single".equals(chatType)) {
                needRemoveIndex.add(i);
                continue;
            }  else if (security == 0 && "approval_notice".equals(chatType)) {
                needRemoveIndex.add(i);
                continue;
            }else if (security == 0 && "session_type_notification".equals(chatType)) {
                needRemoveIndex.add(i);
                continue;
            }

            if ("group".equals(chatType)) {
                if (!GroupManager.getInstance().isGroupExist(with)) {
                    Log.w("SessionFragment", "group :" + chatSession.getWith() + " doesn't exist so we need to hide its session.");
                    needRemoveIndex.add(i);
                }
            } else if ("single".equals(chatType)) {
                if ("notice_service".equals(with)) {
                    Log.w("SessionFragment", "hide NOTICE_SERVICE" + chatSession.getWith());
                    needRemoveIndex.add(i);
                } else if (!UserManager.getInstance().contactersContainsKey(chatSession.getWith())
                        && !UserManager.getInstance().isUserMebyJID(with)) {
                    Log.w("SessionFragment", "hide his session:" + chatSession.getWith());
                    needRemoveIndex.add(i);
                }
            } else if ("channel".equals(chatType)) {
                if (!ChannelManager.getSingleton().isFollowChannel(with) || !AccountManager.isSupportChannel()) {
                    Log.w("SessionFragment", "hide channel session:" + chatSession.getWith());
                    needRemoveIndex.add(i);
                }
            } else if ("bot".equals(chatType)) {
                if (!BotManager.getSingleton().isFollowBot(with) || !AccountManager.isSupportBot()) {
                    Log.w("SessionFragment", "hide bot session:" + chatSession.getWith());
                    needRemoveIndex.add(i);
                }
            } else if("approval_notice".equals(chatType)){
                if(!WorkflowManager.WorkflowStateHolder.getInstance().getLoadSuccess()){
                    Log.w("SessionFragment", "hide Approval notification  session:" + chatSession.getWith());
                    needRemoveIndex.add(i);
                }
            }
        }

        for (int i = 0; i < needRemoveIndex.size(); ++i) {
            // Indices were collected in ascending order, and each earlier removal shifts later
            // items left by one, so the i-th index is reduced by i. For collected indices [1, 3,
            // 4] the calls are remove(1), remove(2), remove(2). The argument is an int, so this
            // removes by position, not by value.
            sessionBeans.remove(needRemoveIndex.get(i) - i);
        }
    }


    private void deleteSessionConfirmed(ChatHisBean bean, String chatType, View v) {
        SessionManager.getInstance().deleteSession(bean.getWith(), chatType, baseActivity, false);
        baseActivity.dismissAlertDialog();
    }

    /**
     * Asks for confirmation first for ordinary sessions. The notice-service session instead clears
     * all notices. Any other session, such as the assistant, is cleared straight away without a
     * prompt. dialog must be the menu created by showSessionMenu.
     */
    private void confirmDeleteSession(final ChatHisBean bean, final String chatType) {
        if(("single".equals(chatType) && !AkeyChatUtils.isAKeyAssistant(bean.getWith()) && !"notice_service".equals(bean.getFrom()))
            || "channel".equals(chatType)
            || "bot".equals(chatType)
            || "group".equals(chatType)
            || "approval_notice".equals(chatType)
            || "session_type_notification".equals(chatType)){
            baseActivity.showTIPAlertDialog(getString(R.string.dialog_delete_local_msg), (v) -> deleteSessionConfirmed(bean, chatType, v));
            dialog.dismiss();
        } else if("single".equals(chatType) && "notice_service".equals(bean.getFrom())) {
            Log.i(TAG, "delete all notice");
            clearAllNotice();
            dialog.dismiss();
        } else {
            AKApplication.setsCurrentChatUser(null);
            NotifyManager.getInstance().delNoticeByWith(bean.getWith());
            if ("single".equals(chatType)) {
                // Single-chat notifications are cleared by the contact's User object, and the
                // others by the with string.
                NotifyManager.getInstance().clearIMMessageNotify(UserManager.getInstance().getUserIncontacters(bean.getWith()));
            } else {
                NotifyManager.getInstance().clearIMMessageNotify(bean.getWith());
            }
            MessageManager.getInstance().deleteSessionMessage(bean.getWith());
            dialog.dismiss();
        }
    }

    /**
     * Runs on the load thread before sessions are fetched. Once any feedback session is unread,
     * hadUnRead stays true. lastTime is the newest timestamp. With a null or empty map nothing is
     * written, so earlier values remain.
     */
    private void updateFeedbackMapState() {
        if (AccountManager.getInstance().canDealFeedback()) {
            ConcurrentHashMap<String, AKSessionBean> feedSessionMap = SessionManager.getInstance().getFeedbackSessionMap();
            if (feedSessionMap != null && feedSessionMap.size() > 0) {
                Collection<AKSessionBean> feedCollection = feedSessionMap.values();
                boolean hadUnRead = false;
                long lastTime = 0;
                for (AKSessionBean session : feedCollection) {
                    if (!hadUnRead) {
                        hadUnRead = session.getUnread() > 0 ? true : false;
                    }
                    long timestamp = session.getFeedbackSession().getTimestamp();
                    lastTime = Math.max(timestamp, lastTime);

                    Log.debug(TAG, "feedbackPopAndTime session " + timestamp + ",lastmax " + lastTime);
                }
                AccountManager.getInstance().setFeedbackMapHadUnRead(hadUnRead);
                AccountManager.getInstance().setFeedbackMapLastTime(lastTime);
            }
        }
    }

    private View systemNotifyView;
    private TextView netErrorText;
    private View desktopAlertView;
    private TextView desktopHintText;

    private void updateDesktopStatus() {
        if (desktopAlertView == null) {
            return;
        }
        // No desktop devices means the bar is hidden. Otherwise it is always shown, and the hint
        // depends on whether push is muted while a desktop is active and whether any device status
        // number is 0.
        if (AccountManager.getInstance().getDesktopStatusInfos().size() == 0) {
            desktopAlertView.setVisibility(View.GONE);
            return;
        }
        boolean hasOnline = false;
        for (Akeychat.DesktopStatusInfo status : AccountManager.getInstance().getDesktopStatusInfos()) {
            if (status.getDeviceStatus().getNumber() == 0) {
                hasOnline = true;
                break;
            }
        }
        desktopAlertView.setVisibility(View.VISIBLE);
        desktopAlertView.setOnClickListener(this::openDesktopListActivity);
        String hintStr;
        if (AccountManager.getInstance().isClosePushWhenDesktopActive()) {
            hintStr = hasOnline ? getString(R.string.desktop_hint_11) : getString(R.string.desktop_hint_12);
        } else {
            hintStr = getString(R.string.desktop_hint_13);
        }
        desktopHintText.setText(hintStr);
    }

    private static final String TAG = "SessionFragment";

    /**
     * 加载主界面
     */
    private View rootView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        baseActivity = ((BaseActivity) getActivity()).getIBaseActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.debug(TAG, "session fragment oncreate " + hashCode());
        if (context == null) {
            context = getActivity();
        }

        // The inflated view is kept and reused when the view is created again, so the lookups
        // below run on the same tree.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_session, container, false);
        }
        recyclerView = (RecyclerView) rootView.findViewById(R.id.mRVApprovalNotification);
        Log.i(TAG, "check session recycler view:" + recyclerView.hashCode());
        refreshLayout = (PullRefreshLayout) rootView.findViewById(R.id.pullRefreshLayout);
        refreshLayout.setRefreshStyle(4);
        refreshLayout.setOnRefreshListener(this::onPullRefresh);

        closeNetError = rootView.findViewById(R.id.error_net_view);
        closeNetError.setOnClickListener(this::openNetErrorWeb);
        View bottom_line = rootView.findViewById(R.id.bottom_line);
        View top_line = rootView.findViewById(R.id.top_line);
        bottom_line.setVisibility(View.GONE);
        top_line.setVisibility(View.VISIBLE);

        netErrorText = (TextView) closeNetError.findViewById(R.id.tvNetError);
        if (AccountManager.getInstance().isBoxOffLine()) {
            netErrorText.setText(R.string.box_off_line_hint);
        } else {
            netErrorText.setText(R.string.net_error_hint);
        }
        systemNotifyView = rootView.findViewById(R.id.system_notify_view);


        try {
            rootView.findViewById(R.id.close).setOnClickListener(this::closeSystemNotify);
            TextView content = (TextView) rootView.findViewById(R.id.content);
            content.setLinkTextColor(Color.parseColor("#FDECAF"));
            AKCAppConfiguration config = AKCAppConfiguration.INSTANCE;
            String title = config.getFromHint("title", true).toString();
            Object type = config.getFromHint("type", false);
            // Only a Double exactly equal to 0 counts as toast mode. A missing or non-numeric
            // "type" turns it off.
            final boolean toastMode = type instanceof Double && ((Double) type).doubleValue() == 0.0;
            systemNotifyView.setOnClickListener((v) -> onSystemNotifyClick(toastMode, v));
            // The notice is shown when a title exists and the user has not closed it. Recording
            // that it was shown lets updateSystemNotifyVisibility show it again later.
            if (!TextUtils.isEmpty(title) && !AccountManager.getInstance().isHadClosedSysTemNotify()) {
                systemNotifyView.setVisibility(View.VISIBLE);
                AccountManager.getInstance().setHadSysTemNotify(true);
                if (toastMode) {
                    HashMap<String, String> log = new HashMap<String, String>();
                    log.put("t", "0");
                    AKCCheckPoint.aliyunLog(log, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_ASM.getValue());
                }
            } else {
                systemNotifyView.setVisibility(View.GONE);
            }
            String link = config.getFromHint("title_link", true).toString();
            // The title_link text is highlighted inside the title. If it is not found, start is -1
            // and setSpan throws; the catch below ends setup, leaving content without text.
            int start = title.indexOf(link);
            int end = start + link.length();
            SpannableString ss = new SpannableString(title);
            ColoredLinkSpan linkSpan = new ColoredLinkSpan(Color.parseColor("#4ea2fc"), null);
            // 17 is the inclusive-exclusive span flag, so text typed at the end of the link is not
            // coloured.
            ss.setSpan(linkSpan, start, end, 17);
            content.setText(ss);
        } catch (Exception e) {
            e.printStackTrace();
        }
        long startTime = System.currentTimeMillis();
        sessionBeans = MessageManager.getInstance().getmChatSessionBeans();

        Log.i(TAG, "load session data got time diff:" + (System.currentTimeMillis() - startTime));
        // The list is filtered and the self session is moved to the top before it is copied into
        // displaySessions for the adapter.
        removeHiddenSessions();
        displaySessions = new ArrayList<>();
        if (sessionBeans != null && sessionBeans.size() > 0) {
            sortUnreadSessions();
            displaySessions.clear();
            displaySessions.addAll(sessionBeans);
        } else {
            Log.i(TAG, "chat session,session is null.");
        }
        recyclerView.setBackgroundResource(R.color.transparent_color);
        // The adapter keeps this list. Refreshes clear and refill it in place so the adapter sees
        // the new rows.
        adapter = new SessionAdapter(context, displaySessions);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        RecyclerViewItemDecoration.Builder builder = RecyclerViewItemDecoration.Builder.newBuilder();
        builder.setColor(R.color.transparent_color).setHeight(1).setMarginLeft(0).setMarginRight(0);
        recyclerView.addItemDecoration(new RecyclerViewItemDecoration(context, builder.build()));
        adapter.setOnClickListener(this::onSessionClick);
        adapter.setOnLongClickListener(this::onSessionLongClick);
        Log.i(TAG, "MessageFragment onCreateView isFragmentInit END");
        SystemTipManger.SystemTipQuery.getInstance().querySystemFraudTip();
        desktopAlertView = rootView.findViewById(R.id.desktop_alert);
        desktopHintText = rootView.findViewById(R.id.desktop_hint);
        updateDesktopStatus();
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (netCheckTimer != null) netCheckTimer.dispose();
        Log.debug(TAG, "session fragment ondestroy");
    }

    private void openDesktopListActivity(View v) {
        startActivity(new Intent(getActivity(), DeskTopListActivity.class));
    }

    private void onPullRefresh() {
        prepareSessionData("pull-refresh");
    }

    private void openNetErrorWeb(View v) {
        AkeyChatUtils.startWebActivity(AccountManager.getInstance().NetErrorHintWeb(), getActivity());
    }

    private void closeSystemNotify(View v) {
        AccountManager.getInstance().setHadClosedSysTemNotify(true);
        systemNotifyView.setVisibility(View.GONE);
    }

    private void onSystemNotifyClick(boolean toastMode, View v) {
        try {
            HashMap<String, String> log = new HashMap<String, String>();
            log.put("t", "1");
            if (toastMode)
                AKCCheckPoint.aliyunLog(log, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_ASM.getValue());

            AKCAppConfiguration config = AKCAppConfiguration.INSTANCE;
            String url = config.getFromHint("url", false).toString();
            Object actionValue = config.getFromHint("action", false);
            // An "action" value of 1 opens the URL in the in-app WebView. Any other value, or
            // none, hands it to the system with a VIEW intent. A non-Double value throws and is
            // caught below.
            if (actionValue != null && ((Double) actionValue).doubleValue() == 1.0) {
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("purpose", "ak-url");
                intent.putExtra("ak-url-k", url);
                context.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                startActivity(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "title_link failed ,e is " + e.getMessage());
        }
    }

    private void onSessionClick(View v) {
        long time = System.currentTimeMillis();
        // Taps less than 1000 ms after the previous tap are ignored, and the rejected tap still
        // resets lastClickTime. Taps at 0, 600 and 1200 ms open the chat only once, because 1200
        // is 600 ms after the rejected tap.
        long diff = time - lastClickTime;
        if (diff < 1000) {
            lastClickTime = time;
            return;
        }
        lastClickTime = time;
        Log.i("ChatActivity", "start create chat activity,start time:" + time);
        View nickName = v.findViewById(R.id.contact_name_txt);
        ChatHisBean chatHisBean = (ChatHisBean) nickName.getTag();
        if (chatHisBean != null) {
            if ("notice_service".equals(chatHisBean.getWith())) {
                Log.w(TAG, "deprecated");
            } else if ("feedback".equals(chatHisBean.getChatType())) {
                if (AccountManager.getInstance().isFeedBackMaster()) {
                    startActivity(new Intent(getActivity(), FeedSessionListActivity.class));
                } else {
                    User feedbackUser = UserManager.getInstance().loadFeedBackUser();
                    AkeyChatUtils.startFeedBackActivity(AKApplication.getTopActivity(), feedbackUser.getName(),
                            "", null);
                }
            } else {
                AkeyChatUtils.startChatActivity(getActivity(), chatHisBean.getWith(), null, chatHisBean.getChatType(), null);
            }
        }
    }

    /**
     * 长按会话
     */
    private boolean onSessionLongClick(View v) {
        View nickName = v.findViewById(R.id.contact_name_txt);
        ChatHisBean chatHisBean = (ChatHisBean) nickName.getTag();
        if (chatHisBean != null) {
            showSessionMenu(chatHisBean);
        }
        return false;
    }

    private void deleteSessionAfterConfirm(final ChatHisBean bean, final String chatType, View v) {
        deleteSession2(bean, chatType);
        baseActivity.dismissAlertDialog();
    }

    private void confirmDestroyGroup(final ChatHisBean bean, final String chatType, View v) {
        if(AccountManager.getInstance().isOffServerModel()){
            AkeyChatUtils.showServerOffDialog(getActivity());
            return;
        }
        baseActivity.showTIPAlertDialog(getString(R.string.dialog_group_destroy_alert), (v1) -> deleteSessionAfterConfirm(bean, chatType, v1));
        dialog.dismiss();
    }

    /**
     * type is compared against the menu constants that the caller passes in as friend, channel,
     * group, bot and feedback. They must be the same values used in showSessionMenu.
     */
    private void stickSession(boolean isStick, int type, int friend, final ChatHisBean bean, int channel,
                              int group, int bot, int feedback, View v) {
        dialog.dismiss();
        // An already stuck session is unstuck by writing 0. Otherwise the current time in ms
        // becomes its stick time. showSessionMenu treats any value above 0 as stuck.
        long stickTime = isStick ? 0 : System.currentTimeMillis();
        if (type == friend) {
            String jid = bean.getWith();
            jid = jid.split("@")[0];
            UserManager.getInstance().stickFriendSessionAsync(jid, stickTime);
        } else if (type == channel) {
            String jid = bean.getWith();
            jid = jid.split("@")[0];
            ChannelManager.getSingleton().stickChannel(jid, stickTime);
        } else if (type == group) {
            String jid = bean.getWith();
           GroupManager.getInstance().stickGroupSessionAsync(jid, stickTime);
        } else if (type == bot) {
            String jid = bean.getWith();
            jid = jid.split("@")[0];
            BotManager.getSingleton().stickBot(jid, stickTime);
        } else if (type == feedback) {
            AccountManager.getInstance().setFeedbackStickTime(stickTime);
            EventBusHelper.sendEvent(new StickUserEvent("stick-user-event"));
        }
    }

    private void destroyGroupMessages(Group group, View v) {
        if(AccountManager.getInstance().isOffServerModel()){
            AkeyChatUtils.showServerOffDialog(getActivity());
            return;
        }
        dialog.dismiss();
        AkeyChatUtils.destroyGroupAllMsgs(baseActivity,group);
    }

    private void markAllRead(ChatHisBean bean, String chatType, View v) {
        if ("notice_service".equals(bean.getWith())) {
            // The notice session is marked read asynchronously on an io thread, and the list is
            // reloaded only after that finishes. Other sessions are cleared locally and remotely
            // by SessionManager.
            NotifyManager.getInstance().setAllReadWithRX().subscribeOn(Schedulers.io())
                    .subscribe(new BaseObserver<Boolean>() {

                        @Override
                        public void onNext(Boolean aBoolean) {
                            prepareSessionData("set all read notice");
                        }
                    });
        } else {
            SessionManager.getInstance().cleanAllUnreadMsgRemoteAndLocalByWith(bean, chatType);
        }
        dialog.dismiss();
    }


    private void onDeleteClick(ChatHisBean bean, String chatType, View v) {
        // Deleting needs the server, so offline mode shows the server-off dialog and leaves the
        // menu open.
        if(AccountManager.getInstance().isOffServerModel()){
            AkeyChatUtils.showServerOffDialog(getActivity());
            return;
        }
        confirmDeleteSession(bean, chatType);
    }

    private void loadRecentSessions(ObservableEmitter<List<ChatHisBean>> e) throws Exception {
        updateFeedbackMapState();
        e.onNext(MessageManager.getInstance().getRecentContactsWithLastMsg());
        e.onComplete();
    }

    private void clearNoticeSessions(ActivityBaseApi activity, View v) {
        activity.dismissAlertDialog();
        // Friend and group notices are deleted before the notice session is cleared, and then the
        // notice row is redrawn.
        NotifyManager.getInstance().delNoticeByType("friend");
        NotifyManager.getInstance().delNoticeByType("group");
        //clear the notice session list
        SessionManager.getInstance().clearNoticeSession();
        adapter.refreshSessionViewByWith("notice_service");
        EventBusHelper.sendEvent(new NoticeClearedEvent());
    }

    private void openSystemWarningLink(AKeyDialog dialog, String url, View v) {
        dialog.dismiss();
        AkeyChatUtils.startWebActivity(url, getActivity());
    }

    private static void dismissDialog(AKeyDialog dialog, View v) {
        dialog.dismiss();
    }


    /**
     * 显示会话菜单
     */
    private void showSessionMenu(final ChatHisBean bean) {
        final String type = bean.getChatType();
        // A feedback master gets no menu at all.
        if ("feedback".equals(type) && AccountManager.getInstance().isFeedBackMaster()) {
            return;
        }
        long stickTime = 0;
        Group group = null;
        final int CONTACT = 1;
        final int CHANNEL = 2;
        final int GROUP = 3;
        final int BOT = 4;
        final int APPROVAL = 5;
        final int SYSTEM_TIPS = 6;
        final int FEEDBACK = 7;
        int showStick = CONTACT;
        boolean isOwner = false;
        boolean isSelfSession = false;
        boolean systemSession = false;
        int chatType = 0;
        View delView = LayoutInflater.from(context).inflate(R.layout.delview, null);
        TextView tvTitle = (TextView) delView.findViewById(R.id.tv_title);
        Button delBtn = (Button) delView.findViewById(R.id.del_btn);
        if (RoleManager.getInstance().getUserMeRole() != null &&
                !RoleManager.getInstance().getUserMeRole().isAllow_delete_message()) {
            delBtn.setVisibility(View.GONE);
        }
        if ("single".equals(type)) {
            User contact = null;
            chatType = CONTACT;
            if (UserManager.getInstance().isUserMebyJID(bean.getWith()) && UserManager.getInstance().isUserMebyJID(bean.getFrom())) {
                showStick = 0;
                contact = UserManager.getInstance().getPrivateCloud();
                isSelfSession = true;
            } else if (!"notice_service".equals(bean.getFrom())) {
                contact = UserManager.getInstance().getUserIncontacters(bean.getWith());
                showStick = CONTACT;
            } else {
                showStick = 0;
                systemSession = true;
            }

            if (contact != null) {
                if (AkeyChatUtils.isAKeyAssistant(bean.getWith()) || UserManager.getInstance().isUserMebyJID(bean.getWith())) {
                    tvTitle.setText(contact.getNickName());
                } else {
                    tvTitle.setText(contact.getDisplayName());
                }
                stickTime = contact.getStick();
            } else if (systemSession) {
                tvTitle.setText(StringUtils.getStrByResId(R.string.user_notify));
            } else {
                tvTitle.setVisibility(View.GONE);
                Log.w(TAG, "user is null so nick name title may error");
            }

        } else if ("group".equals(type)) {
            chatType = GROUP;
            group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(bean.getWith()));
            if (group != null) {
                showStick = GROUP;
                stickTime = group.getStick();
                tvTitle.setText(group.getNickName());
                isOwner = group.isOwner(AccountManager.getInstance().getUsername());
                if (!isOwner) {
                    // Only the group owner sees the title line.
                    tvTitle.setVisibility(View.GONE);
                }
            } else {
                showStick = GROUP;
            }
        } else if ("channel".equals(type)) {
            chatType = CHANNEL;
            AKChannel channel = ChannelManager.getSingleton().getChannelByName(bean.getWith().split("@")[0]);
            if (channel != null) {
                stickTime = channel.stickTime;
                tvTitle.setText(channel.nick);
            } else {
                tvTitle.setVisibility(View.GONE);
            }
        } else if ("bot".equals(type)) {
            chatType = BOT;
            AKBot bot = BotManager.getSingleton().getBotByName(bean.getWith().split("@")[0]);
            if (bot != null) {
                stickTime = bot.stickTime;
                tvTitle.setText(bot.nick);
                if(bot.isCustom){
                    delBtn.setVisibility(View.GONE);
                }
            } else {
                tvTitle.setVisibility(View.GONE);
            }
        }else if("approval_notice".equals(type)){
            chatType = APPROVAL;
            showStick = 0;
            tvTitle.setText(R.string.title_approval_notice);
        }else if("session_type_notification".equals(type)){
            chatType = SYSTEM_TIPS;
            showStick = 0;
            tvTitle.setText(StringUtils.getStrByResId(R.string.user_notify));
        } else if ("feedback".equals(type) && AccountManager.getInstance().supportNormalFeedback()
                && bean.getWith().startsWith("operator")) {
            chatType = FEEDBACK;
            delBtn.setVisibility(View.GONE);
            stickTime = UserManager.getInstance().loadFeedBackUser().getStick();
            tvTitle.setText(getString(R.string.feedback_contact_name));
            showStick = FEEDBACK;
        }
        Button clearAllMsgBtn = (Button) delView.findViewById(R.id.del_session_all_msg_btn);
        if (isSelfSession || AkeyChatUtils.isAKeyAssistant(bean.getWith())) {
            delBtn.setText(StringUtils.getStrByResId(R.string.delete_record));
        } else {
            if(SYSTEM_TIPS == chatType)
            delBtn.setText(StringUtils.getStrByResId(R.string.clear_all_notice));
        }
        // Decides whether the remote "clear all messages" button is hidden: always for system,
        // channel, bot, approval, feedback, assistant and self sessions, and for groups that do
        // not allow remote destroy.
        boolean needHideDestroyAll = systemSession || chatType == CHANNEL || AkeyChatUtils.isAKeyAssistant(bean.getWith())
                || UserManager.getInstance().isUserMebyJID(bean.getWith()) || chatType == BOT || chatType == APPROVAL
                || chatType ==FEEDBACK || chatType==SYSTEM_TIPS
                || (chatType == GROUP && !GroupManager.getInstance().isAllowRemoteDestroy(bean.getWith(), AccountManager.getInstance().getUsername()));
        if (needHideDestroyAll) {
            clearAllMsgBtn.setVisibility(View.GONE);
        }
        Button markAllreadBtn = (Button) delView.findViewById(R.id.all_msg_read_btn);
        // Mark-all-read is offered only when there is something unread, and never for feedback.
        if (bean.getUnreadCount() != 0 && chatType != FEEDBACK) {
            markAllreadBtn.setOnClickListener((v) -> markAllRead(bean, type, v));
        } else {
            markAllreadBtn.setVisibility(View.GONE);
        }
        dialog = new AKeyDialog(context);
        dialog.setView(delView).setViewWidth(236).setCanceledOnTouchOutside(true).show();
        delBtn.setOnClickListener((v) -> onDeleteClick(bean, type, v));
        clearAllMsgBtn.setOnClickListener((v) -> confirmDestroyGroup(bean, type, v));
        User userMe = UserManager.getInstance().getUserMe();
        if(userMe != null) {
            String user_role_id = userMe.getUser_role_id();
            Role userMeRole = null;
            if(TextUtils.isEmpty(user_role_id)){
                Log.d(TAG,"user_role_id is null1");
            } else {
                userMeRole = RoleManager.getInstance().getRoleByIdFromDam(user_role_id);
                if(userMeRole != null) {
                    // The current user's role overrides the flag above. The button is shown when
                    // the role allows remote destroy and the session is not excluded, or when the
                    // user owns or manages the group, even if needHideDestroyAll is set.
                    if ((userMeRole.isAllow_remote_destroy() && !needHideDestroyAll) || (group != null && group.isOwnerOrManager(userMe.getJID())))
                        clearAllMsgBtn.setVisibility(View.VISIBLE);
                    else
                        clearAllMsgBtn.setVisibility(View.GONE);
                } else {
                    Log.d(TAG,"user_role is null");
                }
            }
        } else {
            Log.d(TAG,"user is null");
        }
        Button stick = (Button) delView.findViewById(R.id.btn_stick);
        if (showStick == 0) {
            stick.setVisibility(View.GONE);
        } else {
            boolean isStick = stickTime > 0;
            if(isStick) {
                stick.setText(getString(R.string.cancel_stick));
            } else {
                stick.setText(getString(R.string.session_stick));
            }
            final int sessionType = chatType;
            stick.setOnClickListener((v) -> stickSession(isStick, sessionType, CONTACT, bean, CHANNEL, GROUP, BOT, FEEDBACK, v));
            Button destroyGroupAllMsgBtn = (Button) delView.findViewById(R.id.destroy_group_all_msg_btn);
            // The destroy-group button is only set up when the stick button is shown. Only the
            // group owner sees it.
            if (group != null && isOwner) {
                //if user is owner,shows up group destroy button
                destroyGroupAllMsgBtn.setVisibility(View.VISIBLE);
                final Group targetGroup = group;
                destroyGroupAllMsgBtn.setOnClickListener((v) -> destroyGroupMessages(targetGroup, v));
            } else {
                destroyGroupAllMsgBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 累计未读条数，并把自己的会话移到第一位
     */
    private void sortUnreadSessions() {
        if (sessionBeans != null && sessionBeans.size() > 0) {
            int loc = -1;
            ChatHisBean bean;
            for (int i = 0; i < sessionBeans.size(); ++i) {
                bean = sessionBeans.get(i);
                unreadCount += bean.getUnreadCount();
                if (UserManager.getInstance().isUserMebyJID(bean.getWith())
                        && UserManager.getInstance().isUserMebyJID(bean.getFrom())) {
                    loc = i;
                }
            }
            if (loc != -1) {
                bean = sessionBeans.get(loc);
                sessionBeans.remove(loc);
                sessionBeans.add(0, bean);
            }
        }
    }

    /**
     * 更新会话列表没有读取的条数，更新主界面的消息盒子
     */
    private void refreshSessionList() {
        if (visible) {
            // displaySessions is a copy of sessionBeans, refilled on every refresh. Nothing is
            // redrawn while the fragment is paused.
            if (displaySessions == null) {
                displaySessions = new ArrayList<>();
            } else {
                displaySessions.clear();
            }

            if (sessionBeans != null)
                displaySessions.addAll(sessionBeans);
            Log.debug(TAG, "refreshSession " + this.hashCode());
            try {
                // The cast fails if the host is not MainActivity. The catch keeps that from
                // crashing a refresh.
                adapter.notifyDataSetChanged();
                ((MainActivity) getActivity()).setMessagePaoPao(unreadCount);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "fragment is invisible,give up fresh ui");
        }
    }

    private class SessionBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action!=null) {
                Log.i(TAG, "action:" + action);
            }
            if (ActionConstants.ACTION_AKEY_STATUS_UPDATE.equals(action)) {
                prepareSessionData("AKEY_STATUS_UPDATE");
            }
            else if (ActionConstants.ACTION_REFRESH_MSG.equals(action)) {
                prepareSessionData("reques-refresh-msg");
            }else if (ActionConstants.ACTION_GROUP_INFO_REFRESH.equals(action)) {
                prepareSessionData("group-info-refresh");
            }
        }
    }

    private void registerSessionReceiver() {
        // Registers at most once per resume, because onPause sets receiver back to null.
        if (receiver == null) {
            receiver = new SessionBroadcastReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ActionConstants.ACTION_AKEY_STATUS_UPDATE);
            filter.addAction(ActionConstants.ACTION_REFRESH_MSG);
            filter.addAction(ActionConstants.ACTION_GROUP_INFO_REFRESH);
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * The assistant session is never deleted here and only shows a hint. For single, channel and
     * bot sessions, every message not yet fully sent gets a remote-destroy request before the
     * delete broadcast. Other types use the session-delete broadcast, and only they are logged
     * with checkRemoteDestroy true.
     */
    private void deleteSession2(final ChatHisBean bean, final String chatType) {
        Intent intent;
        boolean checkRemoteDestroy = false;
        if (AkeyChatUtils.isAKeyAssistant(bean.getWith())) {
            showToast(String.format(getString(R.string.dest_customerservice_hint),
                    UserManager.getInstance().getUserIncontacters(bean.getWith()).getNickName()));
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            return;
        }

        if ("single".equals(chatType) || "channel".equals(chatType) || "bot".equals(chatType)) {
            ArrayList<String> idList = (ArrayList<String>) MessageManager.getInstance().getUniqueIdForUnSendDone(bean.getWith());
            if (idList.size() > 0) {
                for (int i = 0; i < idList.size(); ++i) {
                    lastMessage = MessageManager.getInstance().getOneMessageByUniqueId(idList.get(i));
                    if (lastMessage == null) {
                        Log.w(TAG, "unsend done:" + idList.get(i) + ",error");
                        continue;
                    }
                    intent = new Intent();
                    intent.setAction(ActionConstants.ACTION_REMOTE_DESTROY_MESSAGE);
                    intent.putExtra("immessage.remotedestroy.key.message", lastMessage);
                    dispatchIntent(intent);
                }
            }
            Log.i(TAG, "DELETE SESSION");
            intent = new Intent(ActionConstants.ACTION_DELETE_CONTACT_MESSAGES);
            intent.putExtra("delete_contact_msg_key", bean.getWith());
            dialog.dismiss();
            prepareSessionData("remote destroy");
            context.sendBroadcast(intent);
        } else {
            intent = new Intent(ActionConstants.ACTION_DELETE_SESSION);
            intent.putExtra("delete_session_key", bean.getWith());
            dialog.dismiss();
            context.sendBroadcast(intent);
            Log.i(TAG, "DELETE HOME SESSION");
            checkRemoteDestroy = true;
        }
        AkeyChatUtils.logRemoteDestroyAction(checkRemoteDestroy, bean.getWith(), AppAction.APP_ACTION_3);
    }

    private void clearAllNotice() {
        FragmentActivity activity = getActivity();
        if (activity instanceof BaseActivity) {
            ActivityBaseApi api = ((BaseActivity) activity).getIBaseActivity();
            api.showAlertDialog(api.getString(R.string.clear_all_notice_hint), (v) -> clearNoticeSessions(api, v));
        }
    }

    private void showSystemFraudTipDialog(final String url, String title, long time) {
        AKeyDialog dialog = new AKeyDialog(getActivity());
        View systemTipsView = getLayoutInflater().inflate(R.layout.system_warning_layout, null);
        TextView content = (TextView) systemTipsView.findViewById(R.id.content);
        content.setText(title);
        systemTipsView.findViewById(R.id.sure).setOnClickListener((v) -> openSystemWarningLink(dialog, url,v));

        String timeStr = null;
        try {
            timeStr = DateUtils.getDateFormat(context.getString(R.string.yyyy_mm_dd_c)).format(time);
        } catch (Exception e) {
            timeStr = DateUtils.getDateFormat(context.getString(R.string.yyyy_mm_dd_c))
                    .format(System.currentTimeMillis());
        }

        ((TextView) systemTipsView.findViewById(R.id.time)).setText(timeStr);
        systemTipsView.findViewById(R.id.cancel).setOnClickListener((v) -> dismissDialog(dialog,v));

        dialog.setView(systemTipsView);
        dialog.setCanceledOnTouchOutside(false)
        ;
        dialog.show();
        // The dialog cannot be closed by touching outside it, only by its own buttons.
        dialog.setBack();
    }

    @Override
    public void onStop() {
        // Disposes the pending load so its result is not delivered after the fragment stops.
        super.onStop();
        if (loadSubscriber != null) {
            loadSubscriber.dispose();
        }
    }

    /**
     * The receiver is unregistered and cleared so onResume registers a new one. Clearing visible
     * stops background loads from redrawing the list.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (receiver != null) {
            context.unregisterReceiver(receiver);
        }
        receiver = null;
        visible = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        registerSessionReceiver();
        visible = true;
        prepareSessionData("onResume");
        // Updates the network bar right away on resume instead of waiting for the next network
        // event.
        handleNetChangeEvent(NetChangeEvent.getInstance("session-on-resume"));

    }

    public void handleBotEvent(BotEvent event) {
        // This operation removes the bot's row directly. Other operations reload custom bots that
        // are enabled and remove disabled bots.
        if ("vadfasf".equals(event.operation)) { // marked for bot removed
            adapter.removeSession(AkeyChatUtils.getBotJid(event.botName));
        } else {
            final AKBot bot = BotManager.getSingleton().getBotByName(event.botName);
            if (bot != null) {
                if (bot.isEnable()) {
                    if(bot.isCustom) {
                        prepareSessionData("ai bot update");
                    }
                }else{
                    adapter.removeSession(AkeyChatUtils.getBotJid(event.botName));
                }
            }
        }
    }

    public void handleChannelEvent(ChannelEvent event) {
        if ("vadfasf".equals(event.operation)) {
            adapter.removeSession(AkeyChatUtils.getChannelJid(event.channelName));
        }
    }

    public void handleGroupAvatarComposeCompleteEvent(GroupAvatarComposeCompleteEvent event) {
        if (adapter != null) {
            adapter.notifyGroupAvatarChanged(event.getGroup());
        }
    }

    public void handleLicenseChanged(LicenseChangedEvent event) {
        boolean supportChannel = AccountManager.isSupportChannel();
        boolean supportBot = AccountManager.isSupportBot();
        // Rows for features the license no longer allows are removed at once. A reload then adds
        // rows for any allowed feature, since removeHiddenSessions checks support again.
        if (!supportChannel) {
            adapter.removeSessionByType("channel");
        }
        if (!supportBot) {
            adapter.removeSessionByType("bot");
        }
        if (supportChannel || supportBot) {
            prepareSessionData("license info changed need add bot and channel session");
        }
    }

    @SuppressLint("CheckResult")
    public void handleNetChangeEvent(NetChangeEvent event) {
        boolean isEffective = XMPPConnectionManager.Companion.getInstance().isEffective();
        if (event != null) {
            Log.i(TAG, "check event src:" + event.source + ",eff:" + isEffective + ",resume " + this.isResumed());
        }
        if (isEffective) {
            closeNetError.setVisibility(View.GONE);
            netErrorText.setText(getString(R.string.net_error_hint));
            updateSystemNotifyVisibility(View.VISIBLE);
            updateDesktopStatus();
        } else {
            // No error bar, and no delayed check, while the app is in the background.
            if (AKApplication.appInBackground) {
                Log.w(TAG, "app run bg do not display error net hint");
                return;
            }
            // A brief drop does not show the error bar at once. The connection is checked again
            // after 15 s, and the bar appears only if it is still down and the app is in the
            // foreground.
            netCheckTimer = Observable.timer(15000L, TimeUnit.MILLISECONDS, Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe((delay) -> checkNetAfterDelay(delay));
        }
    }

    /**
     * Runs on the main thread through observeOn, so views can be changed here. If the connection
     * came back during the delay, this restores the same state as the connected branch of
     * handleNetChangeEvent.
     */
    private void checkNetAfterDelay(Long delay) throws Exception {
        Log.i(TAG, "check current thread:" + Thread.currentThread().getName());
        if (XMPPConnectionManager.Companion.getInstance().isEffective()) {
            closeNetError.setVisibility(View.GONE);
            netErrorText.setText(getString(R.string.net_error_hint));
            updateSystemNotifyVisibility(View.VISIBLE);
            updateDesktopStatus();
            Log.w(TAG, "we delay it and it's good");
        } else if (!AKApplication.appInBackground) {
            updateSystemNotifyVisibility(View.VISIBLE);
            closeNetError.setVisibility(View.VISIBLE);
            updateSystemNotifyVisibility(View.GONE);
            desktopAlertView.setVisibility(View.GONE);
            Log.w(TAG, "we show net error hint bar");
        } else {
            Log.w(TAG, "run bg do not display it");
        }
    }

    public void handleSatelliteDeviceConnectStateEvent(String from) {
        adapter.notifyDataSetChanged();
        handleNetChangeEvent(NetChangeEvent.getInstance(from));
    }

    public void handleSessionDeleteEvent(SessionDeleteEvent event) {
        String from = event.with;
        int index = 0;
        boolean isKeepSession = false;

        if (AkeyChatUtils.isAKeyAssistant(from)) {
            isKeepSession = true;
            Log.w(TAG, "do not delete ak-assistant session");
            // The assistant session is kept, and its preview text is replaced with the service
            // hint.
            ChatHisBean bean = SessionManager.getInstance().getAKAssistantChatBean();
            if (bean != null)
                bean.setContent(getString(R.string.custom_service_session_hint));
        }

        // index must match the loop position, so it is only advanced at the end of each pass.
        // Returning straight after the list is changed ends the for-each loop before it can read
        // the modified list again.
        for (ChatHisBean bean : displaySessions) {
            if (bean.getWith().equals(from)) {
                // The self session and the assistant session are reloaded from MessageManager
                // instead of removed, so they stay in the list. Any other match is removed at its
                // position.
                if (UserManager.getInstance().isUserMebyJID(bean.getWith())
                        || isKeepSession) {
                    displaySessions.clear();
                    sessionBeans = MessageManager.getInstance().getRecentContactsWithLastMsg();
                    removeHiddenSessions();
                    displaySessions.addAll(sessionBeans);
                } else {
                    displaySessions.remove(index);
                }

                // unreadCount drops by the deleted session's own count, so the badge updates
                // without recounting every session.
                unreadCount -= bean.getUnreadCount();
                adapter.notifyDataSetChanged();
                ((MainActivity) getActivity()).setMessagePaoPao(unreadCount);
                return;
            }
            index++;
        }
    }

    public void handleSetAllMessageEvent(SetAllMessageEvent event) {
        if (dialog != null) {
            dialog.dismiss();
        }
        prepareSessionData("set read");
    }


    /*
    * there are a set of reasons to call to refresh present session list
    * it maybe such as network changed
    * it maybe send message refresh or whatever
    *
    * */
    public void prepareSessionData(String source) {
        Log.i(TAG, "start prepare session data,come:" + source);
        // Refreshes are dropped while paused. onResume sets visible back and triggers a fresh
        // load.
        if (!visible) {
            Log.w(TAG, "recv refresh event,stop prepare");
            return;
        }
        // Ends any load still in flight, so only the newest load can reach onNext. It also stops
        // the pull-to-refresh spinner.
        disposeSubscriber(loadSubscriber, source);

        loadSubscriber = new BaseObserver<List<ChatHisBean>>() {
            @Override
            public void onNext(List<ChatHisBean> chatHisBeans) {
                sessionBeans = chatHisBeans;
                removeHiddenSessions();
                // sortUnreadSessions adds to unreadCount, so it must be zeroed first or every
                // refresh would add the counts on top of the old total.
                unreadCount = 0;
                sortUnreadSessions();
                if ("pull-refresh".equals(source)) {
                    refreshLayout.setRefreshing(false);
                }
                refreshSessionList();
            }

            @Override
            public void onError(Throwable e) {

                e.printStackTrace();
                Log.w(TAG, "load-session-error");
                if ("pull-refresh".equals(source)) {
                    refreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onComplete() {
                Log.i(TAG, "load session complete");
            }
        };

        // loadRecentSessions runs on an io thread and only emits the list. onNext runs on the main
        // thread, keeps that list in sessionBeans, then filters, recounts and redraws.
        Observable.<List<ChatHisBean>>create((e) -> loadRecentSessions(e))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(loadSubscriber);
    }

    public void scrollToFirstUnRead() {

        if (adapter == null) {
            return;
        }
        int index = -1;
        int position = -1;
        for (ChatHisBean bean : displaySessions) {
            if (bean.getUnreadCount() > 0) {
                // position starts at -1 and is only advanced after the check, so position + 1 is
                // the index of the current bean. If the first unread session is third, position is
                // 1 when it is reached and index is 2.
                index = position + 1;
                Log.i(TAG, "check current with:" + bean.getWith());
                break;
            }
            position++;
        }

        // index 0 is skipped on purpose, because the first row is already at the top. index stays
        // -1 when no session is unread.
        if (index > 0 && index < displaySessions.size()) {
            recyclerView.smoothScrollToPosition(index);
        }
    }


    public void scrollToHead() {
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(0);
        }
    }

    public void onSystemFraudTipEvent(SystemFraudTipEvent event) {
        SystemFraudTipData tipData = event.getData();
        // The tip time is in seconds and is turned into milliseconds here. For example, 1,000 s
        // becomes 1,000,000 ms. That value is stored and compared against the stored one, and the
        // date is formatted from it.
        long timestamp = ((long) tipData.getTime()) * 1000;
        // A tip whose time equals the stored time has already been shown, so it is not shown
        // again.
        boolean timeEqual = AccountManager.getInstance().getWarningTipsTime() == timestamp ? true : false;
        if (TextUtils.isEmpty(tipData.getUrl())
                || TextUtils.isEmpty(tipData.getTitle())
                || timeEqual) {
            Log.i(TAG, "onSystemFraudTipEvent " + timeEqual);
        } else {
            // The time is stored before the dialog is shown, so a repeated event for the same tip
            // is suppressed even while the dialog is open.
            AccountManager.getInstance().setWarningTipsTime(timestamp);
            showSystemFraudTipDialog(tipData.getUrl(), tipData.getTitle(), timestamp);
            HashMap<String, String> log = new HashMap<String, String>() {{
                put("t", "0");
            }};

            AKCCheckPoint.aliyunLog(log, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_SYSTEMALERT.getValue());
        }
    }

    public void onRefreshDeskTopStatusEvent(DesktopStatusRefreshEvent event) {
        updateDesktopStatus();
    }
}
