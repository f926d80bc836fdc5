/*
 * Runs the chat screen for one conversation whose kind comes from chatType: a contact or the
 * account's own cloud space, a feedback session, a channel, a bot or the satellite session. init
 * resolves the peer into at most one of user, channel or bot, binds the core service and builds
 * the record presenter. initData then shapes the title, input bar and tool grid for that kind
 * before loading history from the database. getName and getWith derive the peer's identifiers from
 * whichever peer field is set, and the adapter listeners, the long-press menu, the send button and
 * the EventBus handlers all route clicks, sends and remote changes through them. Several handlers
 * close the screen when the peer disappears or is no longer supported.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.AKSessionBean;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.FeedbackSession;
import ak.im.module.IMMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.module.TempSaveMessage;
import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.DownloadManager;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.ImageLoader;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.ApprovalNotificationManger;
import ak.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.task.AudioDownloader;
import ak.im.ui.view.ChatUtilGridView;
import ak.im.ui.view.MiYunClassifyListAdapter;
import ak.im.ui.view.ChatMessageAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.CallHelper;
import ak.im.utils.FastClickUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.DateUtils;
import ak.im.utils.StringUtils;
import ak.im.utils.ScreenInfoUtils;
import ak.im.utils.EventBusHelper;
import ak.view.AKeyDialog;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.asim.protobuf.Akeychat;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import event.ChangeFeedbackMasterEvent;
import event.ChangeSupportFeedbackEvent;
import event.AiAutoReplyChangedEvent;
import event.ChatMessageEvent;
import event.ChannelEvent;
import event.BotEvent;
import event.CustomServiceEvent;
import event.LicenseChangedEvent;
import event.MessagesDeleteEvent;
import event.MessageRemoveEvent;
import event.RefreshFeedbackAiReplyEvent;
import event.RefreshSipCallMsgEvent;
import event.ReportMessageEvent;
import event.RosterPresenceEvent;
import event.SessionDeleteEvent;
import event.ShowAlertEvent;
import event.ToastEventFactory;
import event.UserDeleteEvent;
import event.UserUpdateEvent;

import contract.ChatView;

import constant.ActionConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;

import listener.DebouncedClickListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.pjsip.pjsua2.app.VoIpManager;

import addressbook.ChatBasePresenter;
import addressbook.SingleChatRecordPresenter;
import presenter.CloudChatPresenter;

import observer.BaseObserver;

import aidl.ICoreService;

import ak.im.utils.DensityUtils;

import display.DisplayNameUtils;
import ak.im.R;

/**
 * 聊天页面
 *
 */
public class ChatActivity extends BaseChatActivity implements ChatView {
    /**
     * Tool grid of extra actions. It is assigned in initData, so it stays null until then, and it
     * receives the core service binder once the connection arrives.
     */
    private ChatUtilGridView addOperationGrid;
    /**
     * Set together with recordPresenter when bindCoreService creates the single-chat presenter; it
     * stays null when a subclass supplies a group presenter instead.
     */
    SingleChatRecordPresenter singleChatPresenter;

    /**
     * init fills only one of these three peer fields, chosen by chatType, and user covers both
     * single and feedback chats. getDisplayName, getName and getWith test them in turn.
     */
    private User user;
    private AKChannel channel;
    private AKBot bot;
    /**
     * Binder proxy for AKCoreService. It is null before the connection arrives and again after a
     * disconnect.
     */
    protected ICoreService connectionService = null;
    /**
     * Passed to bindService in bindCoreService and released by unbindService in onDestroy.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("ChatActivity", "connect asimcoreservice  OK");
            connectionService = ICoreService.Stub.asInterface(service);
            // The grid is assigned in initData, which runs after bindService has been called, so
            // it is checked before it is handed the binder.
            if (addOperationGrid != null) {
                addOperationGrid.setConnectionService(connectionService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            connectionService = null;
        }
    };
    /**
     * Session data for feedback chats. init reads it from the session manager and the
     * RefreshFeedbackAiReplyEvent handler replaces it; other chat types leave it null.
     */
    FeedbackSession feedbackSession = null;
    /**
     * Long-press handler that bindAdapterListeners attaches to message bubbles and quoted headers
     * when no topic is set.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final long now = System.currentTimeMillis();
            // A long press within 500 ms of lastTimestamp, which the video and burn-message clicks
            // set, is consumed without opening a menu.
            if ((now - lastTimestamp) < 500L) {
                return true;
            }
            getIBaseActivity().closeInput();
            // Article bubbles carry their ArticleMsgInfo as the tag, so the owning ChatMessage is
            // read from the parent view's tag instead. Every other bubble carries the ChatMessage
            // directly.
            final Object tmp = v.getTag();
            final ChatMessage message;
            if (tmp instanceof IMMessage.ArticleMsgInfo) {
                message = (ChatMessage) ((View) v.getParent()).getTag();
            } else {
                message = (ChatMessage) tmp;
            }
            // The menu items are built on an io thread, and the popup is shown back on the main
            // thread, anchored to the pressed view.
            loadMenuItems(message)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<ArrayList<MsgLongClickMenuItem>>() {
                        @Override
                        public void onNext(ArrayList<MsgLongClickMenuItem> menuItems) {
                            showLongClickPopup(menuItems, v, message);
                        }
                    });
            Log.d("ChatActivity", "message content long click, return true");
            // Returning true consumes the event, so no ordinary click fires after the long press.
            return true;
        }
    };

    /**
     * Replaced each time showToolView runs, and closed before a new one is built.
     */
    AKeyDialog toolViewDialog;//分类弹出框
    private ImageView aiRobotIcon;//智能回复图标

    /**
     * Kept so onDestroy can dispose a request that is still pending.
     */
    private Disposable setFeedbackAiSubscription;//智能回复设置
    /**
     * Created on the first showChatSetTip call and reused after that.
     */
    private AKeyDialog tipDialog = null;

    /**
     * Current auto-reply state of the feedback session. onAiReplyClick requests its inverse, but
     * the field itself changes only from session data, in init and in the
     * RefreshFeedbackAiReplyEvent handler.
     */
    boolean autoReplyEnabled = false;
    /**
     * Read by the wait loop in checkAutoReplyResponse.
     */
    boolean waitingForFeedbackAi = false;
    /**
     * Time of the last accepted robot-icon tap, used for a one-second debounce.
     */
    long lastFeedbackClickTime = 0;
    /**
     * Observer of the feedback user's account status; onDestroy disposes it.
     */
    BaseObserver userStatusSubscriber = null;

    /**
     * Error consumer for the auto-reply request. It closes the progress dialog that onAiReplyClick
     * opened and shows a failure toast.
     */
    private void showAddUserFailure(Throwable e1) throws Exception {
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showToast(getString(R.string.add_new_user_failure));
    }

    /**
     * Toggles AI auto-reply for the feedback session. Example: with autoReplyEnabled false, a tap
     * requests true, and a second tap 600 ms later is ignored by the one-second guard.
     */
    private void onAiReplyClick(View view) {
        // Without a session there is nothing to toggle, so the icon is hidden.
        if (feedbackSession == null) {
            Log.i("ChatActivity", "feedbackSession is null");
            aiRobotIcon.setVisibility(View.GONE);
            return;
        }
        if (System.currentTimeMillis() - lastFeedbackClickTime < 1000) {
            return;
        }
        lastFeedbackClickTime = System.currentTimeMillis();
        getIBaseActivity().showPGDialog("");
        boolean targetValue = !autoReplyEnabled;
        // The response first passes checkAutoReplyResponse, which throws on a non-zero return code
        // and so reaches showAddUserFailure. On success a toast matches the requested value, while
        // the icon waits for RefreshFeedbackAiReplyEvent.
        setFeedbackAiSubscription =
                AccountManager.getInstance().setFeedbackAi(feedbackSession.getSessionId(), targetValue)
                        .map(response -> checkAutoReplyResponse(response))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                response -> onAutoReplyResult(targetValue, response),
                                e1 -> showAddUserFailure(e1)
                        );
    }

    /**
     * Opened by tapping the member-state line of the self chat (see onSyncFinished).
     */
    private void showChatSetTip(View v) {
        if (tipDialog == null) {
            tipDialog = new AKeyDialog(this);
            tipDialog.setPositiveButton(getString(R.string.know), new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    tipDialog.dismiss();
                }
            });
            tipDialog.setTip(getString(R.string.chat_set_5));
        }
        tipDialog.show();
    }

    /**
     * Confirm action of the alert raised by showErrorHint.
     */
    private void onDisbandGroupConfirm(View view) {
        onGroupDestroyed();
    }


    private void onChannelInfoClick(View v) {
        AkeyChatUtils.startChannelInfoActivity(this, getName());
    }

    private void onBotInfoClick(View v) {
        AkeyChatUtils.startBotInfoActivity(this, getName());
    }

    private void onBotAvatarClick(View v) {
        AkeyChatUtils.startBotInfoActivity(this, getName());
    }

    private void onTitleBackClick(View view) {
        onAKeyIconClick();
    }

    private void onCloseClick(View view) {
        finish();
    }

    /**
     * Sends the typed text. Text longer than the account's content size limit is split into
     * several text messages, and when a reply anchor is set each piece is sent as a reply to it.
     */
    private void onSendClick(View view) {
        // For a custom AI bot, a visible stop button means a reply is still pending, so the send
        // is refused.
        if (bot != null && bot.isEnable() && bot.isCustom) {
            if (stopBtnView != null && stopBtnView.getVisibility() == View.VISIBLE) {
                getIBaseActivity().showToast(getString(R.string.ai_waitting_hint));
                return;
            }
        }
        String orignalMsg = AkeyChatUtils.checkTextBeforeSend(chatInputET.getText().toString());
        if (TextUtils.isEmpty(orignalMsg)) {
            getIBaseActivity().showToast(R.string.can_not_send_empty);
            return;
        }
        try {
            // Sensitive-word check. A database I/O error clears the reply anchor and aborts; any
            // other error puts the text back in the input and aborts.
            if (AccountManager.getInstance().checkSensitive(orignalMsg)) {
                getIBaseActivity().showToast(R.string.lng_sensitive_text_fobid_send_info);
                return;
            }
        } catch (SQLiteDiskIOException e1) {
            e1.printStackTrace();
            getIBaseActivity().showToast(getString(R.string.db_exception_msg_cant_display));
            if (anchorView.getTag() != null) {
                setMessageViewVisible(false, null);
            }
            return;
        } catch (Exception e1) {
            getIBaseActivity().showToast(getString(R.string.send_message_failure));
            e1.printStackTrace();
            chatInputET.setText(orignalMsg);
            if (anchorView.getTag() != null) {
                setMessageViewVisible(false, null);
            }
            return;
        }
        String msg = orignalMsg;
        try {
            ChatMessage message;
            // Each pass sends at most one chunk. With L as contentSizeLimit(), a string of length
            // L or less goes out whole and ends the loop. A longer one has a chunk cut from the
            // front, and msg keeps the remainder for the next pass.
            boolean singleMsg = true;
            while (singleMsg) {
                // The anchor is read again on every pass, so all chunks reply to the same anchored
                // message while the anchor stays set.
                if ((anchorView.getTag()) != null) {
                    message = (ChatMessage) anchorView.getTag();
                } else {
                    message = null;
                }
                // Example with L = 1000: a 2500-character text is sent in three or more passes,
                // since each cut is at most 1000 characters and the last piece of 1000 or fewer
                // ends the loop.
                if (msg.length() <= AccountManager.getInstance().contentSizeLimit()) {
                    if (message != null) {
                        sendTextMessageInternal(msg, message, burnMode, true, "");
                    } else {
                        sendTextMessage(msg, burnMode, true, "");
                    }
                    singleMsg = false;
                } else {
                    // string2Asii is given the four characters ending at L, and its result asc
                    // decides the cut: at L or L-1 when asc is 4, otherwise at L-4+asc. Example
                    // with L = 1000 and asc = 2: the chunk is characters 0 to 997, and msg
                    // restarts at index 998.
                    int asc = StringUtils.string2Asii(msg.substring(AccountManager.getInstance().contentSizeLimit() - 4, AccountManager.getInstance().contentSizeLimit()));
                    if (asc == 4) {
                        // The character just before the cut is compared with the UTF-16 high
                        // surrogates d83d and d83c. Cutting after one would split an emoji's
                        // surrogate pair, so the cut moves back to L-1 and the whole pair goes in
                        // the next chunk.
                        String unicode = StringUtils.string2Unicode(msg.substring(AccountManager.getInstance().contentSizeLimit() - 1, AccountManager.getInstance().contentSizeLimit()));
                        if ("d83d".equals(unicode) || "d83c".equals(unicode)) {
                            if (message != null) {
                                sendTextMessageInternal(msg.substring(0, AccountManager.getInstance().contentSizeLimit() - 1), message, burnMode, true, "");
                                msg = msg.substring(AccountManager.getInstance().contentSizeLimit() - 1, msg.length());
                            } else {
                                sendTextMessage(msg.substring(0, AccountManager.getInstance().contentSizeLimit() - 1), burnMode, true, "");
                                msg = msg.substring(AccountManager.getInstance().contentSizeLimit() - 1, msg.length());
                            }
                        } else {
                            if (message != null) {
                                sendTextMessageInternal(msg.substring(0, AccountManager.getInstance().contentSizeLimit()), message, burnMode, true, "");
                                msg = msg.substring(AccountManager.getInstance().contentSizeLimit(), msg.length());
                            } else {
                                sendTextMessage(msg.substring(0, AccountManager.getInstance().contentSizeLimit()), burnMode, true, "");
                                msg = msg.substring(AccountManager.getInstance().contentSizeLimit(), msg.length());
                            }
                        }
                    } else if (message != null) {
                        // The same cut at L-4+asc is used with or without an anchor; only the send
                        // method differs.
                        sendTextMessageInternal(msg.substring(0, AccountManager.getInstance().contentSizeLimit() - 4 + asc), message, burnMode, true, "");
                        msg = msg.substring(AccountManager.getInstance().contentSizeLimit() - 4 + asc, msg.length());
                    } else {
                        sendTextMessage(msg.substring(0, AccountManager.getInstance().contentSizeLimit() - 4 + asc), burnMode, true, "");
                        msg = msg.substring(AccountManager.getInstance().contentSizeLimit() - 4 + asc, msg.length());
                    }
                    // In antiShot mode only the first chunk is sent: a toast explains the limit
                    // and the loop stops. The rest is not restored, because the input is cleared
                    // below.
                    if ("antiShot".equals(burnMode)) {
                        getIBaseActivity().showToast(R.string.noshot_limit4words);
                        singleMsg = false;
                    }
                }
            }
            // The stop button lets the user interrupt the custom bot's reply, and while it shows,
            // onSendClick refuses further sends.
            if (bot != null && bot.isEnable() && bot.isCustom) {
                if (stopBtnView != null) {
                    stopBtnView.setVisibility(View.VISIBLE);
                }
            }
            // After a successful send the draft is cleared from memory, from the input and from
            // both saved draft maps, so onPause and initData do not bring it back.
            inputDraft = "";
            chatInputET.setText("");
            TempSaveMessage.getInstance().getTempSaveMapList().remove(getWith());
            TempSaveMessage.getInstance().getTempSaveForBurnList().remove(getWith());
            // The reply anchor applies to one send only, so it is hidden once the text is out.
            if (anchorView.getTag() != null) {
                setMessageViewVisible(false, null);
            }
        } catch (SQLiteDiskIOException e) {
            e.printStackTrace();
            getIBaseActivity().showToast(getString(R.string.db_exception_msg_cant_display));
            if (anchorView.getTag() != null) {
                setMessageViewVisible(false, null);
            }
        } catch (Exception e) {
            // msg still holds the chunk that failed and everything after it, so only text that was
            // not delivered goes back into the input.
            getIBaseActivity().showToast(getString(R.string.send_message_failure));
            e.printStackTrace();
            chatInputET.setText(msg);
            if (anchorView.getTag() != null) {
                setMessageViewVisible(false, null);
            }
        }
    }

    /**
     * Opens the peer's profile by JID.
     */
    private void onUserInfoClick(View v) {
        AkeyChatUtils.startUserInfoActivity(this, getWith());
    }

    /**
     * Opens the classify screen for the self chat and the single-chat settings for any other peer.
     * Outside security mode it only shows a refusal toast.
     */
    private void onAttachClick(View v) {
        if (!AKeyManager.isSecurity()) {
            getIBaseActivity().showToast(R.string.no_sec_mode_forbidden_check_attach);
            return;
        }
        Intent intent = new Intent();
        // The self chat is detected by comparing the account's user name with getName.
        if (AccountManager.getInstance().getUsername().equals(getName())) {
            intent.setClass(context, MiYunClassifyActivity.class);
        } else {
            intent.putExtra("aim_user", getWith());
            intent.setClass(context, SingleChatSettingActivity.class);
        }
        startActivity(intent);
    }

    private void onChannelTitleClick(View v) {
        AkeyChatUtils.startChannelInfoActivity(this, getName());
    }

    private void onSatelliteSignalClick(View view) {
        getIBaseActivity().showToast(R.string.satellite_not_connect_hint);
    }

    private void onSatelliteInfoClick(View view) {
        getIBaseActivity().showToast(R.string.satellite_not_connect_hint);
    }

    private void onSatelliteSendClick(View view) {
        getIBaseActivity().showToast(R.string.satellite_not_connect_hint);
    }

    private void onSatelliteAutoSendClick(View view) {
        getIBaseActivity().showToast(R.string.satellite_not_connect_hint);
    }

    private void onBoxAlertDismiss(View view) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * All four satellite actions only show a not-connected toast.
     */
    private void registerListeners() {
        chatInputBar.setSatelliteSignalListener(this::onSatelliteSignalClick);
        chatInputBar.setSatelliteInfoListener(this::onSatelliteInfoClick);
        chatInputBar.setSatelliteSendListener(this::onSatelliteSendClick);
        chatInputBar.setSatelliteAutoSendListener(this::onSatelliteAutoSendClick);
    }

    /**
     * Puts the withdrawn message's text back into the input so it can be edited and sent again.
     */
    private void onWithdrawConfirm(ChatMessage message, View view) {
        getIBaseActivity().dismissAlertDialog();
        setInputText(message.getContent());
    }

    private void onDismissClick(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Completion of the storage permission request in the save-as action; the attachment is saved
     * only when the permission came back granted.
     */
    private static void saveAttachmentIfGranted(ChatMessage message, Boolean ok) throws Exception {
        if (ok) {
            AkeyChatUtils.saveAsMsgAttachment(message);
        }
    }

    /**
     * Runs on an io thread for the add-emoticon action and returns whether an upload was started.
     * A sent message whose local source file still exists is uploaded at once; otherwise the image
     * is downloaded and its stored path is used.
     */
    private static Boolean addEmoticonFromMessage(ChatMessage msg, String result) throws Exception {
        if (msg.getDir().equals("send_message")) {
            String path = msg.getAttachment().getSrcUri();
            if (FileUtil.isFileExist(path)) {
                Log.d("ChatActivity", "add local ,img is exist");
                EmoticonManager.Companion.getInstance().upLoadToServer(path);
                return true;
            } else {
                Log.d("ChatActivity", "add local ,img is not exist");
            }
        }
        // A failed download or an empty image path returns false, which the caller turns into a
        // failure toast.
        if (FileUtil.downloadImageSource(msg)) {
            String path = FileUtil.getImgPath(msg);
            if (TextUtils.isEmpty(path)) {
                Log.d("ChatActivity", "img path is empty");
                return false;
            } else {
                Log.d("ChatActivity", "start add emoticon ");
                // An encrypted copy's path ends in .encr, and the five-character suffix is cut, so
                // a/b.png.encr becomes a/b.png. If that plain file is missing, the attachment's
                // source URI is used instead.
                if (path.endsWith(".encr")) {//是加密文件
                    //去掉.encr
                    path = path.substring(0, path.length() - 5);
                }
                if (!FileUtil.isFileExist(path)) {
                    Attachment attachment = msg.getAttachment();
                    if (attachment != null) {
                        path = msg.getAttachment().getSrcUri();
                        Log.d("ChatActivity", "lwx new path is " + path);
                    }
                }
                EmoticonManager.Companion.getInstance().upLoadToServer(path);
                return true;
            }
        } else {
            Log.d("ChatActivity", "download img failed");
            return false;
        }

    }

    private void onShowAlertDismiss(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * The row's title view carries the chosen classify item as its tag.
     */
    private void onClassifyItemClick(List<ChatMessage> msgs, View row) {
        TextView title = row.findViewById(R.id.miyun_classify_item_title);
        AsimMiYunClassifyItem classifyItem = (AsimMiYunClassifyItem) title.getTag();
        moveMessagesToClassify(classifyItem, msgs);
    }

    /**
     * 把消息移动到指定的分类中
     *
     * @param classifyItem 分类
     * @param msgs         要移动的消息
     */
    private void moveMessagesToClassify(AsimMiYunClassifyItem classifyItem, List<ChatMessage> msgs) {
        // The picker closes before the move is handed to the chat presenter; with no chat
        // presenter nothing is moved.
        showToolView(false, null);
        if (chatPresenter != null) {
            chatPresenter.moveItemsToClassify(classifyItem.getDirectoryId(), msgs);
        }
    }

    /**
     * Wires every click and long-press callback of a new adapter. It is called from
     * bindListViewAdapter, so it runs once for each adapter instance. Each debounced callback
     * first asks isIgnoreClick whether to drop the tap.
     */
    private void bindAdapterListeners(ChatMessageAdapter adapter) {
        if (adapter == null) {
            Log.w("ChatActivity", "mAdapter is null implement listener failed");
            return;
        }
        adapter.setLeftAvatarClickListener(new DebouncedClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) return;
                Intent intent = new Intent();
                // The avatar view carries the sender's User under this tag key, and the profile
                // opens by that user's JID.
                User user = (User) v.getTag(-835572091);
                AkeyChatUtils.startUserInfoActivity(ChatActivity.this, user.getJID());
            }
        });
        adapter.setRightAvatarClickListener(new DebouncedClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) return;
                Intent intent = new Intent();
                User user = (User) v.getTag(-835572091);
                AkeyChatUtils.startUserInfoActivity(ChatActivity.this, user.getJID());
            }
        });
        // When a topic is set, message long-press menus are not offered.
        if (topic == null) {
            adapter.setmRefHeadLongClickListener(longClickListener);
            adapter.setMessageContentLongClickListener(longClickListener);
        }


        adapter.setSentFailedClickListener(new DebouncedClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) return;
                ChatMessage msg = (ChatMessage) v.getTag();
                // Only messages in the error state can be resent, and only while isXmppEffective
                // reports true; otherwise a failure toast is shown.
                if (msg.getStatus().equals("error")) {
                    if (isXmppEffective()) {
                        showResendDialog(msg);
                    } else {
                        getIBaseActivity().showToast(R.string.send_file_failure);
                    }
                }
            }
        });
        adapter.setLeftAudioClickListener(new DebouncedClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) return;
                ChatMessage message = (ChatMessage) v.getTag();
                // The unread state is passed to playAudioMessage together with the message.
                boolean show = "unread".equals(message.getReadStatus());
                playAudioMessage(message, show);
            }
        });
        adapter.setRightAudioClickListener(new DebouncedClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) return;
                onAudioClick(v);
            }
        });
        adapter.setFileClickListener(new DebouncedClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) return;
                final ChatMessage chatMessage = (ChatMessage) v.getTag();
                // Received files are marked read as soon as they are tapped.
                if ("recv_message".equals(chatMessage.getDir())) {
                    markMessageRead(chatMessage);
                }
                // An invalid source path means the file is not on the device yet. A download is
                // queued unless one with the same unique id is already running, so repeated taps
                // do not start duplicates.
                if (!FileUtil.checkPathValid(chatMessage.getAttachment().getSrcUri())) {//未下载
                    if (!DownloadManager.getInstance().isDownloading(chatMessage.getUniqueId())) {
                        Log.i("ChatActivity", "not isDownloading");
                        DownloadManager.getInstance().addDownloadFileRunnable(chatMessage, chatMessage.getUniqueId(), ChatActivity.this);
                    } else {
                        Log.i("ChatActivity", "isDownloading");
                    }
                } else {//已下载打开
                    Log.i("ChatActivity", "downloaded and open file");
                    // Download status and read flag are set in memory first, written to storage on
                    // MessageManager's handler, and the list is redrawn before the file opens.
                    chatMessage.getAttachment().setFileStatus("download");
                    chatMessage.setReadStatus("read");
                    MessageManager.getInstance().executeHandler(() -> saveFileStatus(chatMessage));
                    notifyDataChanged();
                    // Directory attachments open in the folder preview through the temporary
                    // message store; any other file opens directly.
                    if ("directory".equals(chatMessage.getAttachment().getAkcType())) {
                        MessageManager.addOneMsgIntoTmp(chatMessage);
                        AkeyChatUtils.startFolderPreviewActivity(getIBaseActivity(), chatMessage.getUniqueId(), null, chatMessage.getAttachment().isReadOnly());
                    } else {
                        openFile(chatMessage);
                    }
                }
            }

            private void saveFileStatus(ChatMessage chatMessage) {
                MessageManager.getInstance().updateFileSrcUriOrDownloadStatus(chatMessage.getUniqueId(), chatMessage.getAttachment());
            }
        });
        adapter.setImageClickListener(new DebouncedClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) return;
                ChatMessage message = (ChatMessage) v.getTag();
                // Images that never burn open a swipeable preview of every image message in the
                // chat, passed as unique ids along with the tapped message. Burnable images open
                // alone through the temporary store.
                if ("never_burn".equals(message.getDestroy())) {
                    Intent intent = new Intent();
                    ArrayList<String> uids = new ArrayList<>();
                    for (ChatMessage msg : getAllImageMessage()) {
                        uids.add(msg.getUniqueId());
                    }
                    intent.putStringArrayListExtra("message.im.key", uids);
                    intent.putExtra("message.im.key.count", message);
                    intent.putExtra("unstable_chat", false);
                    intent.setClass(context, ChatImagePreviewActivity.class);
                    AkeyChatUtils.startActivityWithoutAnimation(ChatActivity.this, intent);
                } else {
                    Intent intent = new Intent();
                    MessageManager.addOneMsgIntoTmp(message);
                    intent.putExtra("message.im.key", message.getUniqueId());
                    intent.setClass(context, ImagePreviewActivity.class);
                    startActivity(intent);
                }
            }
        });
        adapter.setVideoClickListener(new DebouncedClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) return;
                ChatMessage message = (ChatMessage) v.getTag();
                boolean unread = "unread".equals(message.getReadStatus());
                // The first view marks the video read locally, on the server side through
                // markMessageRead, and in the record presenter's list.
                if (unread) {
                    message.setReadStatus("read");
                    markMessageRead(message);
                    recordPresenter.refreshMessageReadStatus(message);
                }
                long tempTime = System.currentTimeMillis();
                // lastTimestamp guards against opening the preview twice within one second, and it
                // also blocks long presses for 500 ms.
                if (tempTime - lastTimestamp > 1000L) {
                    lastTimestamp = System.currentTimeMillis();
                    AkeyChatUtils.startVideoPreviewActivity(ChatActivity.this, message);
                }
            }
        });
        adapter.setRightBurnClickListener(new DebouncedClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) return;
                // The first visible list position is saved before leaving for the burn viewer.
                firstVisiblePosition = messageList.getFirstVisiblePosition();
                AkeyChatUtils.openBurnMessage(ChatActivity.this, (ChatMessage) v.getTag());
            }
        });
        adapter.setLeftBurnClickListener(new DebouncedClickListener(this) {
            @Override
            public void onClick(View v) {
                if (isIgnoreClick()) return;
                firstVisiblePosition = messageList.getFirstVisiblePosition();
                final ChatMessage msg = (ChatMessage) v.getTag();
                Intent burnIntent = new Intent();
                burnIntent.putExtra("start_mode_key", true);

                // The viewer is chosen by type: images and videos use their preview screens and
                // every other type the burn message viewer. Each gets the message through the
                // temporary store and extras marking a left-side, single-chat burn message.
                if ("image".equals(msg.getType())) {
                    MessageManager.addOneMsgIntoTmp(msg);
                    burnIntent.setClass(context, ImagePreviewActivity.class);
                    burnIntent.putExtra("burn_message_left_or_right_tag", "left");
                    burnIntent.putExtra("burn_message_single_or_group_tag", "single");
                    burnIntent.putExtra("message.im.key", msg.getUniqueId());
                } else if ("video".equals(msg.getType())) {
                    MessageManager.addOneMsgIntoTmp(msg);
                    burnIntent.setClass(context, VideoPreviewActivity.class);
                    burnIntent.putExtra("burn_message_left_or_right_tag", "left");
                    burnIntent.putExtra("burn_message_single_or_group_tag", "single");
                    burnIntent.putExtra("message.im.key", msg.getUniqueId());
                } else {
                    // A non-text burn message needs its attachment on disk. If the path is not
                    // valid yet, a download starts and this tap opens nothing.
                    if (!"text".equals(msg.getType())) {
                        Attachment attachment = msg.getAttachment();
                        if (attachment == null) {
                            android.util.Log.e("ChatActivity", "click burn audio >> attachment=null");
                            return;
                        }
                        String downloadPath = attachment.getSrcUri();
                        if (!FileUtil.checkPathValid(downloadPath)) {
                            AudioDownloader.downloadAudio(msg);
                            return;
                        }
                    }
                    MessageManager.addOneMsgIntoTmp(msg);
                    burnIntent.setClass(context, BurnMsgViewActivity.class);
                    burnIntent.putExtra("burn_message_left_or_right_tag", "left");
                    burnIntent.putExtra("burn_message_single_or_group_tag", "single");
                    burnIntent.putExtra("message.im.key", msg.getUniqueId());
                }
                //防双击处理
                final long tempTime = System.currentTimeMillis();
                // Same one-second guard as the video click, shared through lastTimestamp.
                if ((tempTime - lastTimestamp) > 1000L) {
                    lastTimestamp = System.currentTimeMillis();
                    startActivity(burnIntent);
                }
            }
        });
        // Card, shared-web and article listeners come from helpers of the base class.
        initCardListener();
        initShareWebListener();
        initArticleListener();
        // Handles taps on call-record bubbles. Off-server mode shows a dialog instead; otherwise
        // only call, sip_call and ak_call messages react, after the backend permission check
        // reports back through handleCallClick.
        adapter.setmCallClickListener(new DebouncedClickListener(this) {
            @Override
            public void onClick(View v) {
                if (AccountManager.getInstance().isOffServerModel()) {
                    AkeyChatUtils.showServerOffDialog(ChatActivity.this);
                    return;
                }
                getIBaseActivity().dismissAlertDialog();
                final ChatMessage message = (ChatMessage) v.getTag();
                String msgType = message.getType();
                String assistJID = getName() == null ? "" : getName();
                if ("call".equals(msgType) || "sip_call".equals(msgType) || "ak_call".equals(msgType)) {
                    AkeyChatUtils.checkBackendPermission(ChatActivity.this, v, (Boolean isOk) -> handleCallClick(v, assistJID, message, isOk));
                }
            }

            // When the check passes, the approval dialog stored on the view under tv_approval_key
            // is dismissed, and a call to the assistant or to oneself stops there with a hint.
            // Otherwise, unless this is a fast double click, a video_p2p record starts a video
            // call once camera permission is held, and any other record places a call through
            // CallHelper.
            private Unit handleCallClick(View view, String assistJID, ChatMessage message, Boolean isOk) {
                if (isOk) {//检查通过，需要隐藏弹出框
                    AKeyDialog dialog = (AKeyDialog) view.getTag(R.id.tv_approval_key);
                    if (AkeyChatUtils.isAKeyAssistant(assistJID) || AccountManager.getInstance().getUsername().equals(assistJID)) {
                        EventBusHelper.sendEvent(ToastEventFactory.newToastEvent(getString(R.string.call_customerservice_hint)));
                        dialog.dismiss();//隐藏弹出框
                        return null;
                    }
                    dialog.dismiss();//隐藏弹出框
                }
                if (!FastClickUtils.isFastDoubleClick()) {
                    User aimUser = UserManager.getInstance().getUserInfoByName(assistJID);
                    if (message.getCallInfo() != null && "video_p2p".equals(message.getCallInfo().getCallType())) {
                        // handlePermissionDenied reports whether a camera request may still be
                        // made. If the permission is already held the call starts; if a request is
                        // allowed the call waits for its result in requestCallPermission;
                        // otherwise nothing happens.
                        boolean isRequestingPermission = AkeyChatUtils.handlePermissionDenied(getIBaseActivity(), getString(R.string.boxtalk_request_camera, AKApplication.getAppName()), Manifest.permission.CAMERA, true);
                        //在额外的步骤请求摄像头相关权限
                        if (AkeyChatUtils.judgeThePermission(Manifest.permission.CAMERA)) {
                            AkeyChatUtils.prepareAVCall(ChatActivity.this, aimUser.getName(), true, true);
                        } else if (isRequestingPermission) {
                            getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA).as(bindAutoDispose())
                                    .subscribe(isOk2 -> requestCallPermission(aimUser, isOk2));
                        }
                    } else {
                        CallHelper callHelper = new CallHelper(getIBaseActivity(), aimUser, 1);
                        callHelper.makeCall();
                    }
                }
                return null;
            }

            private void requestCallPermission(User aimUser, Boolean isOk) throws Exception {
                if (isOk) {
                    AkeyChatUtils.prepareAVCall(ChatActivity.this, aimUser.getName(), true, true);
                } else {
                    Log.w("ChatActivity", "permission denied please your brain in somewhere");
                }
            }
        });
    }

    /**
     * Custom AI bots accept only typed text: voice, burn, no-shot and read-only controls are
     * hidden and the send button is shown.
     */
    private void aiBotUi() {
        findViewById(R.id.chat_voice_btn).setVisibility(View.GONE);
        findViewById(R.id.destroy_btn).setVisibility(View.GONE);
        findViewById(R.id.iv_noshot).setVisibility(View.GONE);
        findViewById(R.id.iv_only_read).setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        chatInputBar.aiBotHide();
    }

    /***
     * 初始化数据信息
     */
    private void init() {
        // The peer comes from the aim_user extra and is resolved by chatType. When it cannot be
        // found the screen closes before any binding or view setup.
        Intent intent = getIntent();
        String aim_user = intent.getStringExtra("aim_user");
        Log.d("ChatActivity", "modify user key,jid:" + aim_user + "," + chatType);
        if ("single".equals(chatType)) {
            // Opening a chat with one's own JID shows the private cloud pseudo-user.
            if (UserManager.getInstance().isUserMebyJID(aim_user)) {//私有云
                user = UserManager.getInstance().getPrivateCloud();
            } else {
                user = UserManager.getInstance().getUserIncontacters(aim_user);
            }
            if (user == null) {
                Log.w("ChatActivity", "user is null at chat activity:" + aim_user);
                finish();
                return;
            }
            // The assistant chat is read-only. Channel and bot chats are read-only as well, while
            // feedback chats are not.
            isReadOnly = AkeyChatUtils.isAKeyAssistant(aim_user);
        } else if ("channel".equals(chatType)) {
            // Channel and bot lookups use the local part, so a@b becomes a.
            if (aim_user.contains("@")) {
                aim_user = aim_user.split("@")[0];
            }
            channel = ChannelManager.getSingleton().getChannelByName(aim_user);
            if (channel == null) {
                finish();
                Log.w("ChatActivity", "illegal channel so finish current activity:" + aim_user);
                return;
            }
            isReadOnly = true;
        } else if ("bot".equals(chatType)) {
            if (aim_user.contains("@")) {
                aim_user = aim_user.split("@")[0];
            }
            bot = BotManager.getSingleton().getBotByName(aim_user);
            if (bot == null) {
                finish();
                Log.w("ChatActivity", "illegal bot so finish current activity:" + aim_user);
                return;
            }
            isReadOnly = true;
        } else if ("feedback".equals(chatType)) {
            user = UserManager.getInstance().getUserIncontacters(aim_user);
            AKSessionBean bean = SessionManager.getInstance().getAKSession(aim_user);
            if (bean != null) {
                feedbackSession = bean.getFeedbackSession();
                autoReplyEnabled = feedbackSession != null && feedbackSession.isIs_auto_reply();
                // On the first feedback chat the peer is not a contact, so a User is built from
                // the session's akey id, nickname and phone, with the JID's local part as its
                // name.
                if (feedbackSession != null && user == null) {//第一次聊天时new User
                    user = new User();
                    user.setJID(aim_user);
                    user.setAkeyId(feedbackSession.getAkeyId());
                    user.setNickName(feedbackSession.getNickName());
                    user.setPhone(feedbackSession.getPhone());
                    user.setName(aim_user.split("@")[0]);
                }
            }
            // A feedback chat with neither a contact nor a session closes.
            if (user == null) {
                Log.w("ChatActivity", "user is null at chat activity:" + aim_user);
                finish();
                return;
            }
            isReadOnly = false;
        }

        // Service binding and presenter creation come before initData, which loads messages
        // through recordPresenter.
        bindCoreService();
        initData();
        // In read-only session mode, read-only chats lose the subtitle, photo, permission,
        // more-tools and emoji controls.
        if (AccountManager.getInstance().isOnlyReadSession()) {
            if (isReadOnly) {
                subtitleView.setVisibility(View.GONE);
                photoSmlButton.setVisibility(View.GONE);
                allowImageView.setVisibility(View.GONE);
                toolMoreView.setVisibility(View.GONE);
                chatInputBar.hideEmotionView();
            }
        }
    }

    /***
     * init data
     */
    private void initData() {
        // Applies the chatType-specific layout, restores a saved draft, sets up topics and then
        // loads the message history from the database.
        initChatView();
        registerListeners();
        akeyIconView.setOnClickListener(this::onTitleBackClick);
        titleBackView.setOnClickListener(this::onCloseClick);
        findViewById(R.id.chat_voice_btn).setOnClickListener(voiceClickListener);
        // The current input text is captured before stopRecordingUi and written back, with a
        // selection at its length.
        final String oldText = chatInputET.getText().toString();
        stopRecordingUi();
        chatInputET.setSelection(oldText.length(), oldText.length());
        chatInputET.setText(oldText);
        sendButton.setOnClickListener(this::onSendClick);
        bindSwipeClicks(burnImageView, burnIconView);
        setupOnlyReadToggle(onlyReadIcon);

        addOperationGrid = findViewById(R.id.ll_add_operation);
        // A null name becomes an empty string before it reaches the grid and the assistant check.
        String assistJID = getName() == null ? "" : getName();
        // 文件传输检测是否支持
        addOperationGrid.prepare(getIBaseActivity(), assistJID, chatType, AccountManager.getInstance().isSupportFileSend());
        // atSelf marks the private cloud chat; its avatar gets no profile click.
        boolean atSelf = UserManager.getInstance().isUserMebyJID(getWith());
        boolean singleChat = "single".equals(chatType);
        boolean isAKeyAssistant = false;
        boolean isChannel = false;
        boolean isBot = false;
        if (singleChat) {
            if (!atSelf) {
                avatarView.setOnClickListener(this::onUserInfoClick);
            }
            // Each operation type is stored as both key and value; the grid receives the set
            // through addSomeOP.
            SparseIntArray operations = new SparseIntArray(8);
            // The assistant chat gets a reduced input bar: no burn, no permission icon, no plus
            // menu, and a visible send button.
            if (AkeyChatUtils.isAKeyAssistant(assistJID)) {
                isAKeyAssistant = true;
                burnEnabled = false;
                burnIconView.setVisibility(View.GONE);
                allowImageView.setVisibility(View.GONE);
                View plusAdd = chatInputBar.findViewById(R.id.chat_add_more_btn);
                plusAdd.setVisibility(View.GONE);
                chatInputBar.handleSecondLineToolIcon("ak_assistant");
                chatInputBar.removeSendPlusWatcher();
                sendButton.setVisibility(View.VISIBLE);
            } else {
                if (atSelf) {//私有云
                    // The private cloud chat gets its own chat presenter; it is the only branch
                    // here that sets chatPresenter.
                    chatPresenter = new CloudChatPresenter(this, user.getJID(), getIBaseActivity());
                    burnEnabled = false;
                    burnIconView.setVisibility(View.GONE);
                    chatInputBar.handleSecondLineToolIcon("ak_cloud");
                } else {
                    operations.put(ChatUtilGridView.TYPE_TAKE_PHOTO, ChatUtilGridView.TYPE_TAKE_PHOTO);
                    operations.put(ChatUtilGridView.TYPE_VOICE_CALL, ChatUtilGridView.TYPE_VOICE_CALL);
                    // Video conference is offered only when both isSupportVideoMcu and
                    // isThreeTeeVideoServer hold.
                    if (VoIpManager.getInstance().isSupportVideoMcu() && VoIpManager.getInstance().isThreeTeeVideoServer()) {//针对三代视频会议的设备
                        operations.put(ChatUtilGridView.TYPE_VIDEO_CONFERENCE, ChatUtilGridView.TYPE_VIDEO_CONFERENCE);
                    }
                    chatInputBar.handleSecondLineToolIcon("single");
                }
            }
            if (!"bot".equals(chatType))//bot没有工作模式
            {
                operations.put(ChatUtilGridView.TYPE_WORK_MODE, ChatUtilGridView.TYPE_WORK_MODE);
            }
            addOperationGrid.addSomeOP(operations);
            // The assistant chat hides the title action; other single chats open settings or the
            // classify screen through onAttachClick.
            if (AkeyChatUtils.isAKeyAssistant(getName())) {
                attentionImage.setVisibility(View.INVISIBLE);
            } else {
                attentionImage.setVisibility(View.VISIBLE);
                attentionImage.setOnClickListener(this::onAttachClick);
            }
        } else if ("feedback".equals(chatType)) {
            initFeedbackUi();
        } else if ("channel".equals(chatType)) {
            // Channels have no avatar, more-tools, burn, voice or plus menu, and the title action
            // opens channel info.
            isChannel = true;
            avatarView.setVisibility(View.GONE);
            avatarView.setOnClickListener(this::onChannelTitleClick);
            toolMoreView.setVisibility(View.GONE);
            burnEnabled = false;
            burnIconView.setVisibility(View.GONE);
            findViewById(R.id.chat_voice_btn).setVisibility(View.GONE);
            View plusAdd = chatInputBar.findViewById(R.id.chat_add_more_btn);
            plusAdd.setVisibility(View.GONE);
            chatInputBar.handleSecondLineToolIcon("channel");
            chatInputBar.removeSendPlusWatcher();
            sendButton.setVisibility(View.VISIBLE);
            attentionImage.setVisibility(View.VISIBLE);
            allowImageView.setVisibility(View.GONE);
            attentionImage.setImageResource(R.drawable.ic_channel_info);
            attentionImage.setOnClickListener(this::onChannelInfoClick);
        } else if ("bot".equals(chatType)) {
            // Bot chats load the bot's menu into the input bar, and custom bots switch to the
            // text-only AI layout.
            isBot = true;
            avatarView.setVisibility(View.GONE);
            avatarView.setOnClickListener(this::onBotInfoClick);
            burnEnabled = false;
            burnIconView.setVisibility(View.GONE);
            attentionImage.setVisibility(View.VISIBLE);
            attentionImage.setImageResource(R.drawable.ic_channel_info);
            attentionImage.setOnClickListener(this::onBotAvatarClick);
            chatInputBar.initMenu(bot.menu);
            chatInputBar.handleSecondLineToolIcon("bot");
            if (bot != null && bot.isCustom) {
                aiBotUi();
            }
        } else if ("session_type_my_satellite".equals(chatType)) {
            // the satellite session needs no extra setup
        }
        // A draft saved by onPause for this peer is put back with the cursor at its end, and its
        // burn mode is applied again when one was stored.
        CharSequence tmpString = (CharSequence) TempSaveMessage.getInstance().getTempSaveMapList().get(getWith());
        if (tmpString != null) {
            chatInputET.setText(tmpString);
            chatInputET.setSelection(tmpString.length(), tmpString.length());
            String burnFlags = (String) TempSaveMessage.getInstance().getTempSaveForBurnList().get(getWith());
            if (burnFlags != null) {
                burnMode = burnFlags;
                setSwitchImg();
            } else {
                TempSaveMessage.getInstance().getTempSaveForBurnList().remove(getWith());
            }
        } else {
            TempSaveMessage.getInstance().getTempSaveMapList().remove(getWith());
        }

        bindFastDown();
        // Topics are set up only for ordinary chats; assistant, channel and bot chats drop the
        // topic watcher.
        if (!isAKeyAssistant && !isChannel && !isBot) {
            initTopic();
        } else {
            chatInputBar.removeTopicWatcher();
        }
        // History is loaded after the views and listeners above are configured.
        recordPresenter.loadMessageFromDatabase(true, true);
        hideBurnViews();
    }

    /**
     * Feedback chats allow plain text and file sending only, and show the AI robot toggle when the
     * account allows auto-reply.
     */
    private void initFeedbackUi() {
        akeyIconView.setVisibility(View.GONE);
        findViewById(R.id.chat_voice_btn).setVisibility(View.GONE);
        View plusAdd = chatInputBar.findViewById(R.id.chat_add_more_btn);
        plusAdd.setVisibility(View.GONE);
        findViewById(R.id.destroy_btn).setVisibility(View.GONE);
        findViewById(R.id.iv_noshot).setVisibility(View.GONE);
        findViewById(R.id.iv_only_read).setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        findViewById(R.id.iv_tool_file_new).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_tool_file_new).setOnClickListener(this::onFileNewClick);
        aiRobotIcon = findViewById(R.id.iv_ai_robot);
        aiRobotIcon.setVisibility(AccountManager.getInstance().showAiAutoReply() ? View.VISIBLE : View.GONE);
        aiRobotIcon.setImageResource(autoReplyEnabled ? R.drawable.session_robot_icon : R.drawable.robot_no);
        aiRobotIcon.setOnClickListener(this::onAiReplyClick);//智能回复
        authImage.setImageResource(R.drawable.ic_auth_green);
        chatInputBar.removeSendPlusWatcher();
        // When the peer is not the operator session, a panel shows the user's akey id and account
        // status.
        if (!isFeedbackOperator()) {
            try {
                FeedbackSession session = ((AKSessionBean) SessionManager.getInstance().getFeedbackSessionMap().get(getWith())).getFeedbackSession();
                findViewById(R.id.feedback_layout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.feedback_layout_akey)).setText(!TextUtils.isEmpty(session.getAkeyId()) && session.getAkeyId().length() > 8 ? session.getAkeyId().substring(0, 8) + "..." : session.getAkeyId());
                String userName = UserManager.getInstance().getUserNameByJid(getWith());
                TextView status = findViewById(R.id.feedback_layout_status);
                ImageView statusIcon = findViewById(R.id.feedback_layout_status_icon);
                status.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                // Maps the queried status to icon and text: deleted, locked and cancelled users
                // each get their own label, and other states or an error hide both views.
                userStatusSubscriber = new BaseObserver<Akeychat.UserStatusType>() {
                    @Override
                    public void onNext(Akeychat.UserStatusType type) {
                        switch (type) {
                            case DELETED_USER: {
                                statusIcon.setImageResource(R.drawable.feedback_status_delete);
                                statusIcon.setVisibility(View.VISIBLE);
                                status.setVisibility(View.VISIBLE);
                                status.setText(getString(R.string.had_delete));
                                break;
                            }
                            case LOCKEDUSER: {
                                status.setVisibility(View.VISIBLE);
                                statusIcon.setVisibility(View.VISIBLE);
                                status.setText(getString(R.string.had_limit));
                                statusIcon.setImageResource(R.drawable.feedback_status_limit);
                                break;
                            }
                            case CANCELEDUSER: {
                                status.setVisibility(View.VISIBLE);
                                statusIcon.setVisibility(View.VISIBLE);
                                status.setText(getString(R.string.had_cancel));
                                statusIcon.setImageResource(R.drawable.feedback_status_cancel);
                                break;
                            }
                            default: {
                                status.setVisibility(View.GONE);
                                statusIcon.setVisibility(View.GONE);
                                break;
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        status.setVisibility(View.GONE);
                        statusIcon.setVisibility(View.GONE);
                    }
                };
                // The status is queried on an io thread by user name and delivered on the main
                // thread.
                UserManager.getInstance()
                        .queryFeedbackUserStatus(userName)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(userStatusSubscriber);


            } catch (Exception e) {
                // Any failure here, such as a missing session entry, only leaves the panel
                // unfilled.
                e.printStackTrace();
            }
        }
    }

    /**
     * Flag value passed to refreshInputBar: 256 outside security mode, zero inside it.
     */
    private int getInputFlags() {
        if (!AKeyManager.isSecurity()) {
            return 256;
        } else {
            return 0;
        }
    }

    /**
     * Binds AKCoreService with auto-create, then sets up views and the record presenter. A
     * subclass's groupRecordPresenter takes precedence; otherwise a single-chat presenter is
     * created and given any pendingPath.
     */
    private void bindCoreService() {
        Intent service = new Intent();
        service.setClass(context, AKCoreService.class);
        service.setPackage(getPackageName());
        bindService(service, serviceConnection,
                Context.BIND_AUTO_CREATE);
        initViews();
        if ((recordPresenter = groupRecordPresenter()) != null) return;
        SingleChatRecordPresenter presenter = new SingleChatRecordPresenter(this, getIBaseActivity(), getWith(), this.chatType);
        recordPresenter = presenter;
        singleChatPresenter = presenter;
        presenter.pendingPath = pendingPath;
    }

    /** The presenter of a group chat (GroupChatActivity); none here. */
    protected ChatBasePresenter groupRecordPresenter() {
        return null;
    }

    /**
     * True when this chat's with equals the with derived from the operator id.
     */
    private boolean isFeedbackOperator() {
        return UserManager.getFeedBackWithByJid("operator").equals(getWith());
    }

    /**
     * Sends a file to the peer named by getName.
     */
    private void onFileNewClick(View view) {
        AkeyChatUtils.handleFileSendAction(getIBaseActivity(), getName());
    }

    /**
     * Passes a successful response on, after waiting while waitingForFeedbackAi is set, for at
     * most 30 000 ms; this runs before the switch to the main thread. A non-zero return code
     * throws, which sends the chain to its error consumer.
     */
    private Akeychat.SetAutoReplyResponse checkAutoReplyResponse(Akeychat.SetAutoReplyResponse response) throws Exception {
        Log.i("ChatActivity", "setFeedbackAi:" + response);
        if (response.getResult().getReturnCode() == 0) {
            long time = System.currentTimeMillis();
            while (waitingForFeedbackAi && System.currentTimeMillis() - time < 1000 * 30) ;
            return response;
        } else {
            throw new Exception();
        }
    }

    /**
     * The toast reflects the requested value; autoReplyEnabled and the icon change only when the
     * refresh event arrives.
     */
    private void onAutoReplyResult(boolean targetValue, Akeychat.SetAutoReplyResponse response) throws Exception {
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showToast(targetValue ? R.string.feedback_hint_9 : R.string.feedback_hint_10);
    }

    @Override
    protected void onMessageChanged(ChatMessage message) {
        // A changed message is handed to audio playback with the flag set.
        playAudioMessage(message, true);
    }

    @Override
    protected void onLongClickMenuItem(ChatMessage message, MsgLongClickMenuItem menuItem, View v) {
        final int opCode = menuItem.getmOpType();
        Log.i("ChatActivity", "getmOpType is " + opCode);
        if (opCode == -1) {
            return;
        }
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (checkServerOffModel(opCode)) return;
        // Reply: jumps to the list bottom, anchors the message with the sender's display name and
        // opens the keyboard. A sender who is neither the account itself nor a contact leaves the
        // anchor unset.
        if (opCode == 0) {
            recordPresenter.jumpToMessageListBottom();
            String from = message.getFrom();
            User u;
            if (UserManager.getInstance().isUserMebyJID(from)) {
                u = UserManager.getInstance().getUserMe();
            } else {
                u = UserManager.getInstance().getUserIncontacters(from);
            }
            if (u != null) {
                bindMessage(message, u.getDisplayName(), false);
            } else {
                Log.i("ChatActivity", "OP_REPLY failed,u is null," + from);
            }
            chatInputET.requestFocus();
            inputMethodManager.showSoftInput(chatInputET, 0);
        }
        String displayName = "";
        // Reply variant that also covers feedback senders: operator messages use the feedback
        // user's nickname, and others use the nickname from the sender's feedback session. The
        // anchor is set when a user or a non-empty name was found.
        if (21 == opCode) {
            recordPresenter.jumpToMessageListBottom();
            String from = message.getFrom();
            User u;
            if (UserManager.getInstance().isUserMebyJID(from)) {
                u = UserManager.getInstance().getUserMe();
            } else {
                u = UserManager.getInstance().getUserIncontacters(from);
            }
            if (u == null && "feedback".equals(chatType)) {
                if (from.startsWith("operator")) {
                    displayName = UserManager.getInstance().loadFeedBackUser().getNickName();
                } else {
                    AKSessionBean bean = (AKSessionBean) SessionManager.getInstance().getFeedbackSessionMap().get(UserManager.getFeedBackWithByJid(from));
                    if (bean != null && bean.getFeedbackSession() != null) {
                        displayName = bean.getFeedbackSession().getNickName();
                    }
                }
            } else if (u != null) {
                displayName = u.getDisplayName();
            }
            if (u != null || !TextUtils.isEmpty(displayName)) {
                bindMessage(message, displayName, true);
            } else {
                Log.i("ChatActivity", "OP_REPLY failed,u is null," + from + ",displayName is " + displayName);
            }
        } else if (2 == opCode) {
            copyToClipboard(message.getContent());
        } else if (5 == opCode) {
            // Both forwarding actions pass the pressed view's tag along with the message.
            prepareTransmitMessage(message, v.getTag());
        } else if (6 == opCode) {
            showDeleteLocalMsgDialog(message);
        } else if (7 == opCode || 19 == opCode) {
            if (!TextUtils.isEmpty(AccountManager.getInstance().getServerIdByJid(message.getWith()))
                    && !AccountManager.getInstance().isOnlineBoxByJid(message.getWith())) {
                getIBaseActivity().showAlertDialog(
                        getString(7 == opCode ? R.string.box_content_61 : R.string.box_content_62, AccountManager.getInstance().getServerIdByJid(message.getWith())),
                        getString(R.string.know),
                        this::onBoxAlertDismiss, true);
                return;
            }
            long currentTime = DateUtils.getRightTime();
            long timeStamp = Long.parseLong(message.getTimestamp());
            // Withdraw works only within 300 000 ms of the message timestamp by
            // DateUtils.getRightTime. Example: a message stamped 1 000 000 can be withdrawn until
            // 1 300 000.
            if (19 == opCode && (currentTime - timeStamp) > 300000L) {
                getIBaseActivity().showToast(getString(R.string.five_withdraw_hint));
                return;
            }
            destroyMessage(message);
            // After a withdraw, confirming the alert puts the message text back in the input.
            if (opCode == 19) {
                getIBaseActivity().showAlertDialog(
                        getString(R.string.withdraw_alart_content),
                        view -> onWithdrawConfirm(message, view));
            }
        } else if (20 == opCode) {
            // Shows the message's storage value as text.
            getIBaseActivity().showAlertDialog("" + message.getMsgStorage(), this::onDismissClick);
        } else if (10 == opCode) {
            Log.i("ChatActivity", "save as");
            // The presenter's attachment check comes first. The file is then saved at once when
            // write permission is held, otherwise after a permission request whose set depends on
            // the SDK level, with media read permissions from API 33.
            if (!recordPresenter.beforeOpCheckMessageAttach(message, true)) return;
            if (AkeyChatUtils.judgeThePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AkeyChatUtils.saveAsMsgAttachment(message);
            } else {
                RxPermissions rxPermissions = getIBaseActivity().getRxPermissions();
                Observable<Boolean> request = null;
                if (Build.VERSION.SDK_INT >= 33) {
                    request = rxPermissions.request(Manifest.permission.READ_MEDIA_IMAGES,
                            Manifest.permission.READ_MEDIA_VIDEO,
                            Manifest.permission.READ_MEDIA_AUDIO,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                } else {
                    request = rxPermissions.request(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                    );
                }
                request.as(bindAutoDispose())
                        .subscribe(ok -> saveAttachmentIfGranted(message, ok));
            }
        } else if (12 == opCode) {
            // A report requires a file to be downloaded and an audio message to be heard first.
            // Confirming posts a ReportMessageEvent.
            if ("file".equals(message.getType()) && !"download".equals(message.getStatus())) {
                getIBaseActivity().showToast(R.string.first_download);
                return;
            }
            if ("audio".equals(message.getType()) && "unread".equals(message.getReadStatus())) {
                getIBaseActivity().showToast(R.string.first_listen);
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            final ChatMessage msg = message;
            builder.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EventBus.getDefault().post(new ReportMessageEvent(ChatActivity.this, msg, null));
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setMessage(getString(R.string.report_msg_confim));
            builder.setCancelable(true);
            // Auto-size adjustment is cancelled for this activity before the dialog shows.
            ScreenInfoUtils.cancelAutoSize((Activity) context);
            builder.show();
        } else if (13 == opCode) {
            final ChatMessage msg;
            // For channel articles the pressed view holds one ArticleMsgInfo, and a standalone
            // message is generated from it so only that article is classified.
            if ("articles".equals(message.getType()) && "channel".equals(chatType)) {
                IMMessage.ArticleMsgInfo articleMsgInfo = (IMMessage.ArticleMsgInfo) v.getTag();
                msg = MessageManager.generateOneArticleMessage(articleMsgInfo, chatType, getWith());
            } else {
                msg = message;
            }
            // The progress dialog stays up until the presenter's classify query answers.
            showPGDialog(null, getString(R.string.please_wait));
            chatPresenter.queryMiyunClassify(msg);
        } else if (14 == opCode) {
            transmitMessage(message, v.getTag());
        } else if (15 == opCode) {
            String uri = getQrCodeUri(message);
            if (uri == null) {
                Log.w("ChatActivity", "check failed");
            }
            AkeyChatUtils.recogniseQRCode(uri, getIBaseActivity(), this);
        } else if (opCode == 16) {
            addToSelection(message);
        } else if (opCode == 17) {
            openDlpViewMode(message);
        } else if (opCode == 18) {
            // Adding an emoticon needs an attachment whose size is a number no larger than
            // MAX_EMOTICON_SIZE; each failed check shows a toast and stops.
            if (message.getAttachment() == null) {
                Log.d("ChatActivity", "download img failed,img getAttachment is empty");
                getIBaseActivity().showToast(getString(R.string.emoticon_add_failed));
                return;
            }
            if (TextUtils.isEmpty(message.getAttachment().getSize())) {
                Log.d("ChatActivity", "download img failed,img size is empty");
                getIBaseActivity().showToast(getString(R.string.emoticon_add_failed));
                return;
            }

            long imgSize;
            try {
                imgSize = Long.parseLong(message.getAttachment().getSize());

            } catch (NumberFormatException e) {
                getIBaseActivity().showToast(getString(R.string.emoticon_add_failed));
                e.printStackTrace();
                Log.d("ChatActivity", "download img failed,size is ilg");
                return;
            }
            if (imgSize > (ActionConstants.MAX_EMOTICON_SIZE)) {
                getIBaseActivity().showToast(getString(R.string.emoticon_choose_out));
                return;
            }
            ChatMessage msg = message;

            // The upload runs on an io thread through addEmoticonFromMessage. A false result or an
            // error shows a failure toast on the main thread, and the subscription goes through
            // bindAutoDispose.
            Observable.just("")
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .map((String result) -> addEmoticonFromMessage(msg, result))
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(bindAutoDispose())
                    .subscribe(new BaseObserver<Boolean>() {
                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            Log.d("ChatActivity", " failed " + e.getMessage());
                            getIBaseActivity().showToast(getString(R.string.emoticon_add_failed));
                        }

                        @Override
                        public void onNext(Boolean result) {
                            if (!result) {
                                getIBaseActivity().showToast(getString(R.string.emoticon_add_failed));
                            }
                        }
                    });
        }
    }

    @Override
    protected void reloadChatData() {
        if ("channel".equals(chatType)) {
            Log.w("ChatActivity", "channel do not need to handle this event");
            return;
        }
        if ("bot".equals(chatType)) {
            Log.w("ChatActivity", "bot do not need to handle this event");
            return;
        }
        String aim = getWith();
        if (aim != null) {
            aim = aim.split("@")[0];
        }
        boolean isContact = UserManager.getInstance().contactersContainsKey(aim);
        boolean isMe = AccountManager.getInstance().getUsername().equals(aim);
        if (!isContact && !isMe) {//非联系人 或者非自己 干掉当前页面
            Log.w("ChatActivity", "user is not exist finish chat activity");
            finish();
            return;
        }
        Log.i("ChatActivity", "handle all sync finish event in chat");
        recordPresenter.handleSyncAllFinishEvent();
    }

    @Override
    protected void handleSessionUpdate(String sessionId) {
        // Redraws only when the update is for this chat's with.
        if (sessionId != null && sessionId.equals(getWith())) {
            notifyDataChanged();
        }
    }

    @Override
    protected void refreshMessages() {
        int buttonWidth = DensityUtils.dipToPx(this, 25);
        int buttonHeight = DensityUtils.dipToPx(this, 23);
        if (AKeyManager.isSecurity()) {
            //1,设置title背景色和返回键，样式
            titleLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
            Drawable btnBackDrawable = ContextCompat.getDrawable(this, R.drawable.btn_title_back_selector);
            btnBackDrawable.setBounds(0, 0, buttonWidth, buttonHeight);
            titleBackView.setCompoundDrawables(btnBackDrawable, null, null, null);
            //2,设置rightText
            rightText.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
            orgNameText.setTextColor(ContextCompat.getColor(this, R.color.gray_99));
            // In the security branch onSyncFinished refreshes the member-state line.
            onSyncFinished();

            //4,设置右侧按键
            if (("channel".equals(chatType) || "bot".equals(chatType))) {
                attentionImage.setImageResource(R.drawable.ic_channel_info);
            } else {
                attentionImage.setImageResource(R.drawable.ic_other_op);
            }
            attentionImage.setBackgroundResource(R.drawable.sec_title_selector);
            //6,恢复聊天内容界面
            messageList.setVisibility(View.VISIBLE);
            if (titleTipView != null && titleView != null) {
                titleTipView.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
                titleView.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
            }
            if (AkeyChatUtils.isAKeyAssistant(getWith())) {
                authImage.setImageResource(R.drawable.ic_auth_green);
            }
        } else {
            //1,设置title背景色和返回键，样式
            titleLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            Drawable btnBackDrawable = ContextCompat.getDrawable(this, R.drawable.ic_back_white);
            btnBackDrawable.setBounds(0, 0, buttonWidth, buttonHeight);
            titleBackView.setCompoundDrawables(btnBackDrawable, null, null, null);
            //2,设置rightText
            rightText.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
            orgNameText.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
            memberStateText.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
            //3,设置右侧按键
            if (("channel".equals(chatType) || "bot".equals(chatType))) {
                attentionImage.setImageResource(R.drawable.ic_channel_info_unse);
            } else {
                attentionImage.setImageResource(R.drawable.ic_other_op_unse);
            }
            attentionImage.setBackgroundResource(R.drawable.unsec_title_selector);
            if (attentionView != null) {
                attentionView.setBackgroundResource(R.drawable.unsec_title_selector);
            }
            // Outside security mode every chat except the assistant hides its message list, stops
            // any recording without sending and refreshes the input bar with getInputFlags.
            if (!AkeyChatUtils.isAKeyAssistant(getWith())) {
                Log.w("ChatActivity", "hide chat list");
                messageList.setVisibility(View.GONE);
                int inputFlags = getInputFlags();
                stopRecording(false, false);
                chatInputBar.refreshInputBar(inputFlags, false, false);
            } else {
                messageList.setVisibility(View.VISIBLE);
                chatInputET.setHintTextColor(getResources().getColor(R.color.grayText));
                chatInputET.setTextColor(getResources().getColor(R.color.black));
            }
            if (AkeyChatUtils.isAKeyAssistant(getWith())) {
                authImage.setImageResource(R.drawable.ic_auth_white);
            }
            refreshTitleColor();
        }
        refreshOtherOpIcon();
        updateAKeyIcon();
    }

    /**
     * Topic chats keep their own title, so only non-topic chats redraw.
     */
    protected void refreshTitleIfNeeded() {
        if (topic != null) return;
        inflateTitle();
    }

    @Override
    public void bindListViewAdapter(ChatMessageAdapter adapter) {
        Log.i("ChatActivity", "bind list and mAdapter");
        super.bindListViewAdapter(adapter);
        bindAdapterListeners(adapter);
    }


    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public Context getContext() {
        return getIBaseActivity().getContext();
    }

    @Nullable
    @Override
    public String getDisplayName() {
        // Checks user, channel and bot in turn; with none set the satellite label is returned.
        if (user != null) {
            return DisplayNameUtils.getUserDisplayNameWithoutOrgGroup(user);
        }
        if (channel != null) {
            return channel.nick;
        }
        if (bot != null) {
            return bot.nick;
        }
        return getString(R.string.my_satellite);
    }

    @Override
    protected String getName() {
        String name = null;
        if ("single".equals(chatType)) {
            if (user == null) {
                name = null;
                Log.e("ChatActivity", "null user get null with");
            } else {
                name = user.getName();
            }
        } else if ("feedback".equals(chatType)) {
            if (user == null) {
                name = null;
                Log.e("ChatActivity", "null user get null with");
            } else {
                name = user.getName();
            }
        } else if ("channel".equals(chatType)) {
            if (channel == null) {
                name = null;
                Log.e("ChatActivity", "null channel get null with");
            } else {
                name = channel.name;
            }
        } else if ("bot".equals(chatType)) {
            if (bot == null) {
                name = null;
                Log.e("ChatActivity", "null bot get null with");
            } else {
                name = bot.name;
            }
        } else if ("session_type_my_satellite".equals(chatType)) {
            return "my_satellite";
        } else {
            Log.w("ChatActivity", "illegal chat session:" + chatType);
        }
        return name;
    }

    @Nullable
    public String getOrgName() {
        if (user != null) {
            return OrgDepartmentManger.getUserSimpleOrgName(user);
        }
        return null;
    }

    @Override
    protected String getWith() {
        String name;
        if ("single".equals(chatType)) {
            if (user == null) {
                name = null;
                Log.e("ChatActivity", "null user get null with");
            } else {
                name = user.getJID();
            }
        } else if ("channel".equals(chatType)) {
            if (channel == null) {
                name = null;
                Log.e("ChatActivity", "null user get null with");
            } else {
                name = AkeyChatUtils.getChannelJid(channel.name);
            }
        } else if ("bot".equals(chatType)) {
            if (bot == null) {
                name = null;
                Log.e("ChatActivity", "null user get null with");
            } else {
                name = AkeyChatUtils.getBotJid(bot.name);
            }
        } else if ("session_type_my_satellite".equals(chatType)) {
            return "my_satellite";
        } else if ("feedback".equals(chatType)) {
            if (user == null) {
                name = null;
                Log.e("ChatActivity", "null user get null with");
            } else {
                name = UserManager.getFeedBackWithByJid(user.getJID());
            }
        } else if ("approval_notice".equals(chatType)) {
            name = ApprovalNotificationManger.Companion.getInstance().getApprovalNotificationWith();
        } else {
            Log.e("ChatActivity", "illegal chat session:" + chatType);
            name = null;
        }
        return name;
    }

    @Override
    public void inflateAdapter(List<ChatMessageItem> items) {
        if (messageAdapter == null) {
            messageAdapter = new ChatMessageAdapter(getIBaseActivity(), items, chatType, null, messageList);
            bindListViewAdapter(messageAdapter);
            Log.i("ChatActivity", "bind list and mAdapter,count:" + messageAdapter.getItemCount() + ",items-size:" + items.size());
        } else {
            Log.i("ChatActivity", "mAdapter is not null notify:" + messageAdapter.getItemCount());
            messageAdapter.notifyDataSetChanged();
            ((LinearLayoutManager) messageList.getLayoutManager()).scrollToPositionWithOffset(messageAdapter.getItemCount(), 0);
        }
    }

    @Override
    public void inflateTitle() {
        if (user != null) {
            if (UserManager.getInstance().isUserMebyJID(getWith())) {
                ImageLoader.getInstance().loadImageFromResource(avatarView, R.drawable.private_cloud);
                rightText.setText(R.string.ak_cloud);
                return;
            } else {
                setRecordViewVisibility(View.VISIBLE);
                orgNameText.setText(getOrgName());
                ImageLoader.getInstance().displayUserAvatar(user, avatarView);
            }
        } else {
            if (channel != null) {
                ImageLoader.getInstance().displayChannel(channel.avatarKey, avatarView);
            } else if (bot != null) {
                ImageLoader.getInstance().displayBot(bot.avatarKey, avatarView, bot.isCustom ? R.drawable.ai_bot_head : R.drawable.ic_default_bot);
            } else {
                ImageLoader.getInstance().displayResourceImage(avatarView, R.drawable.ic_my_satellite);
            }
        }
        // Assistant and operator chats show the auth badge.
        if (AkeyChatUtils.isAKeyAssistant(getWith()) || isFeedbackOperator()) {
            authImage.setVisibility(View.VISIBLE);
        }
        rightText.setText(getDisplayName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Any successful result closes the emoji, voice and add-more panels; request code 20
        // passes the chosen users to handleSelectUsers.
        if (resultCode == RESULT_OK) {
            chatInputBar.hideFaceView();
            chatInputBar.hideVoiceView();
            chatInputBar.hideAddMoreView();
            ChatMessage msg = null;
            if (anchorView.getTag() != null) {
                msg = (ChatMessage) anchorView.getTag();
            }
            if (requestCode == 20) {
                AkeyChatUtils.handleSelectUsers(getIBaseActivity(), intent, selectedUsers);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a logged-in account the screen closes before its layout is set.
        if (!AKApplication.isAppHadLogin()) {
            finish();
            return;
        }
        setContentView(R.layout.chat);
        // Any exception in init is logged and closes the screen.
        try {
            init();
        } catch (Exception e) {
            Log.e("ChatActivity", "onCreate failed");
            AkeyChatUtils.logException(e);
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // Restores normal audio mode, hides the keyboard, disposes both pending requests and
        // unbinds the service. The finally block keeps super.onDestroy running even when a step
        // throws, such as unbindService for a screen that finished before binding.
        try {
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        chatInputET.getWindowToken(),
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
                inputMethodManager = null;
            }
            if (userStatusSubscriber != null) {
                userStatusSubscriber.dispose();
            }
            if (setFeedbackAiSubscription != null) {
                setFeedbackAiSubscription.dispose();
            }
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageRemoveEvent event) {
        // When the removed message is the one anchored for reply, the anchor is cleared and
        // hidden.
        if ((event.message == null)) return;
        if (anchorView.getTag() != null) {
            ChatMessage msg = (ChatMessage) anchorView.getTag();
            if ((event.message).getUniqueId().equals(msg.getUniqueId())) {
                anchorView.setTag(null);
                anchorView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onPause() {
        // Stops playback and recording, clears the current chat user and saves the draft.
        super.onPause();
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }

        sensorManager.unregisterListener(this);

        updateAKeyIcon();
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (audioPlaying) audioPlaying = false;//停止播放音频

        if (messageAdapter != null && !TextUtils.isEmpty(messageAdapter.getClickAudioMessageId())) {
            stopAudioPlayback();
        }

        try {
            // A recording still held down is stopped with its second flag set, and the touch state
            // is cleared.
            if (audioRecorder.isTouchDown()) {
                stopRecording(false, true);
                audioRecorder.setTouchDown(false);
            } else {
                stopRecording(false, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AKApplication.setsCurrentChatUser(null);
        //save the unsent draft
        CharSequence newString = chatInputET.getText();
        // Non-blank input is saved with the current burn mode for this peer. Blank input removes
        // an earlier draft, so an emptied box does not come back.
        if (!newString.toString().trim().isEmpty()) {
            TempSaveMessage.getInstance().saveMessage(getWith(), newString, burnMode, null, false);
        } else if (newString.toString().trim().isEmpty() && TempSaveMessage.getInstance().getTempSaveMapList().containsKey(getWith())) {
            TempSaveMessage.getInstance().removeList(getWith());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Restores the camera capture file path kept under mTempCaptureImgFile.
        String filePath = savedInstanceState.getString("mTempCaptureImgFile", null);
        if (filePath != null) {
            cameraFile = new File(filePath);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        String aim = getWith();
        sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

        if ("single".equals(chatType)) {
            final boolean contactComtainsUser = UserManager.getInstance().contactersContainsKey(aim);
            final boolean isUserMe = UserManager.getInstance().isUserMebyJID(aim);
            if (!contactComtainsUser && !isUserMe) {//当前用户不在好友列表中，并且非自己。
                Log.w("ChatActivity", "user not exist in your friend list:" + aim);
                finish();
                return;
            }
        }
        if ("channel".equals(chatType)) {
            boolean isFollow = ChannelManager.getSingleton().isFollowChannel(aim);
            if (!isFollow) {
                Log.w("ChatActivity", "channel not exist in your channel list:" + aim);
                finish();
                return;
            }
        }
        rightText.setText(getDisplayName());
        updateAKeyIcon();
        AKApplication.setsCurrentChatUser(aim);

        Log.d("ChatActivity", "onResume end on " + DateUtils.getCurDateStr());

        initChatView();
        refreshServerBan();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The scroll position is saved and the keyboard hidden whenever the screen stops.
        firstVisiblePosition = messageList.getFirstVisiblePosition();
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    chatInputET.getWindowToken(),
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    @Override
    protected void refreshServerBan() {
        serverBanned = AccountManager.getInstance().isOffServerModel();
        chatInputBar.refreshInputBar(AccountManager.getInstance().isOffServerModel() ? 131072 : 0, false, false);
    }

    @Override
    public void refreshTitle() {
        refreshTitleIfNeeded();
    }

    @Override
    public void showLoading(boolean isShow) {
        if (isShow) {
            showPGDialog(null, getString(R.string.load_group_ing));
        } else {
            dismissPGDialog();
        }
    }

    @Override
    public void showPGDialog(String title, String msg) {
        getIBaseActivity().showPGDialog(title, msg);
    }

    @Override
    public void showToast(int msgId) {
        getIBaseActivity().showToast(msgId);
    }

    @Override
    public void showToolView(boolean isShow, List<ChatMessage> msgs) {
        Log.i("ChatActivity", "mDialog is null:" + (toolViewDialog == null) + " isShow:" + isShow);
        if (toolViewDialog != null) {
            toolViewDialog.dismiss();
        }
        if (isShow) {
            toolViewDialog = new AKeyDialog(context);
            View toolViewDialogLayout = LayoutInflater.from(context).inflate(R.layout.alert_dialog_with_title, null);
            ListView listView = toolViewDialogLayout.findViewById(R.id.alert_dialog_with_title_listview);
            MiYunClassifyListAdapter adapter = new MiYunClassifyListAdapter(context);
            adapter.setClickListener((View row) -> onClassifyItemClick(msgs, row));
            ArrayList<AsimMiYunClassifyItem> classifyItems = MessageManager.getInstance().getClassifyItemList();
            Collections.sort(classifyItems);
            adapter.setData(classifyItems);
            listView.setAdapter(adapter);
            toolViewDialog.setView(toolViewDialogLayout)
                    .setCanceledOnTouchOutside(true).show();
        }
    }

    /**
     * Asks the server to stop the custom bot's reply identified by the unique id of the
     * presenter's big send message. It requires recordPresenter to be a SingleChatRecordPresenter
     * and bot to be set.
     */
    public Observable<Akeychat.InterceptBotMsgResponse> stopAi() {
        return AccountManager.getInstance().stopAiBotRequest(bot.name, ((SingleChatRecordPresenter) recordPresenter).getBigSendMsg().getUniqueId())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    protected void onSyncFinished() {
        String selfAtTip = "";
        boolean isMe = false;
        if (user != null) {
            User me = UserManager.getInstance().getUserMe();
            String name = user.getName();
            if (name.contains("#") && name.split("#").length > 1) {
                selfAtTip = "@" + UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(user) + " ";
            }

            if (me == null) {
                isMe = false;
            } else {
                isMe = me.getJID().equals(getWith());
            }
        }
        boolean isSingle = "single".equals(chatType);
        boolean isAKeyAssistant = AkeyChatUtils.isAKeyAssistant(getWith());
        boolean isTopic = topic != null;
        // The plain | operators still combine as or: the line is hidden for non-single, assistant
        // and topic chats.
        boolean isNeedHiden = !isSingle | isAKeyAssistant | isTopic;
        // A feedback chat whose with starts with operator shows a fixed hint instead.
        if ("feedback".equals(chatType) && getWith() != null && getWith().startsWith("operator")) {
            memberStateText.setVisibility(View.VISIBLE);
            memberStateText.setText(getString(R.string.feedback_hint_2));
        } else if (isNeedHiden) {
            memberStateText.setVisibility(View.GONE);
        } else {
            memberStateText.setVisibility(View.VISIBLE);
            String memberState = UserManager.getInstance().getAvailablePlatform(getWith());
            // In the self chat the state is the chat-duration text, and tapping it opens the tip.
            // For other peers a state other than offline gets the chat_set_6 suffix here, and an
            // offline state gets it in the next check, so the suffix is added once either way.
            // Example: A becomes A- followed by the chat_set_6 text.
            if (isMe) {
                memberState = AccountManager.getInstance().getChatLongTime(true, false, null);
                memberStateText.setOnClickListener(this::showChatSetTip);
            } else {
                if (!memberState.equals(getString(R.string.offline))) {
                    memberState += "-" + getString(R.string.chat_set_6);
                }
            }

            if(memberState.equals(getString(R.string.offline))) {
                memberState += "-" + getString(R.string.chat_set_6);
            }
            memberState = selfAtTip + memberState;
            memberStateText.setText(formatStatusText(memberState));
        }
    }

    @Override
    protected void showErrorHint(int errorCode) {
        getIBaseActivity().showAlertDialog(getString(R.string.dialog_group_destroy_alert), this::onDisbandGroupConfirm);
    }


    @Override
    public void showPGDialog(String title, String msg, boolean canCancel) {
        getIBaseActivity().showPGDialog(title, msg, canCancel);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionDeleteEvent sessionDeleteChangeEvent) {
        String aim = (sessionDeleteChangeEvent).with;
        //判断是否是自己
        boolean isMySession = getWith().equals(aim);
        if (!isMySession) return;
        AKSessionBean holder = SessionManager.getInstance().getAKSession(getWith());
        if (holder == null || UserManager.getInstance().isUserMebyJID(aim)) {
            Log.w("ChatActivity", "session is null so finish this activity");
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserUpdateEvent userUpdate) {
        String aim = getWith();
        if (aim == null) {
            Log.w("ChatActivity", "user info changed:" + userUpdate);
            return;
        }
        if (aim.split("@")[0].equals(userUpdate.user.getName())) {
            if (!rightText.getText().equals(getDisplayName())) {
                rightText.setText(getDisplayName());
            }
            orgNameText.setText(getOrgName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshSipCallMsgEvent refreshSipCallMSGEvent) {
        Log.e("ChatActivity", "refresh sip call msg");
        ChatMessage singleMessage = refreshSipCallMSGEvent.message;
        if (singleMessage == null) {
            Log.w("ChatActivity", "RefreshSipCallMSGEvent message is null");
            return;
        }
        //识别是否是自己的会话
        final String from = singleMessage.getWith();
        final String aim = getWith();
        final boolean isAimMe = from.equals(aim);
        if (!isAimMe) return;
        recordPresenter.addMessageIntoMessagePool(singleMessage);
        Log.i("ChatActivity", "Vo onEventMainThread-RefreshSipCallMSGEvent:" + singleMessage.getType());
        handleMsgPoolAfterSend(singleMessage, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserDeleteEvent userDeleteEvent) {
        if ("channel".equals(chatType)) {
            Log.w("ChatActivity", "channel session ignore this user delete event");
            return;
        }
        if ("bot".equals(chatType)) {
            Log.w("ChatActivity", "bot session ignore this user delete event");
            return;
        }
        User deleteUser = userDeleteEvent.user;
        boolean isYou = deleteUser == user || (deleteUser != null && user != null && deleteUser.getJID().equals(user.getJID()));
        if (!isYou) {
            Log.w("ChatActivity", "other user:" + userDeleteEvent.user + ",cur usr:" + user);
        } else {
            Log.w("ChatActivity", "delete you so finish");
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessagesDeleteEvent messagesDeleteEvent) {
        if (messagesDeleteEvent == null) return;
        JSONArray array = messagesDeleteEvent.messageIds;
        if (array == null) {
            Log.w("ChatActivity", "array is empty");
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            String uid;
            try {
                uid = array.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            ChatMessage msg = recordPresenter.getOneMessageByUid(uid);
            if (msg == null) {
                Log.w("ChatActivity", "message is not in message pool so do not need remove it from pool");
            } else {
                recordPresenter.removeMessage(msg);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChannelEvent event) {
        if ("vadfasf".equals(event.type)) {
            String aim = getName();
            if (aim.equals(event.name)) {
                finish();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotEvent event) {
        if ("vadfasf".equals(event.type)) {
            String aim = getName();
            if (aim.equals(event.name)) {
                finish();
            }
        } else if ("VVBEQVRF".equals(event.type)) {
            String aim = getName();
            if (aim.equals(event.name)) {
                chatInputBar.refreshMenu(bot.menu);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RosterPresenceEvent presence) {
        if (presence.getBareJid().toString().equals(getWith())) {
            //刷新当前状态
            onSyncFinished();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChatMessageEvent chatMessageEvent) {
        ChatMessage message = chatMessageEvent.getChatMessage();
        recordPresenter.removeMessage(message);
        // a message saved for this chat (such as an emoticon sent from the input bar) shows at once
        if (message != null && getWith().equals(message.getWith())) {
            recordPresenter.addMessageIntoMessagePool(message);
            handleMsgPoolAfterSend(message, true);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LicenseChangedEvent ev) {
        if (!AccountManager.isSupportChannel() && "channel".equals(chatType)) {
            Log.w("ChatActivity", "not support channel any more so finish chat");
            finish();
        }
        if (!AccountManager.isSupportBot() && "bot".equals(chatType)) {
            Log.w("ChatActivity", "not support bot any more so finish chat");
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CustomServiceEvent ev) {
        //当前会话为助手且不再支持客服时，退出当前会话
        if (AkeyChatUtils.isAKeyAssistant(getName()) && !AccountManager.getInstance().isSupportCustomService()) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShowAlertEvent ev) {
        getIBaseActivity().showAlertDialog(ev.getStr(), getString(R.string.know), this::onShowAlertDismiss, true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshFeedbackAiReplyEvent ev) {
        Log.i("ChatActivity", "RefreshFeedbackAiReplyEvent :" + ev.getId() + "," + feedbackSession);
        if (feedbackSession != null && (ev.getId().equals(feedbackSession.getSessionId()) || ev.getId().equals("all"))) {
            try {
                getIBaseActivity().dismissPGDialog();
                AKSessionBean sess = ((AKSessionBean) SessionManager.getInstance().getFeedbackSessionMap().get(getWith()));
                feedbackSession = sess.getFeedbackSession();
                autoReplyEnabled = feedbackSession.isIs_auto_reply();
                aiRobotIcon.setImageResource(autoReplyEnabled ? R.drawable.session_robot_icon : R.drawable.robot_no);
            } catch (Exception e) {
                AkeyChatUtils.logException(e);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AiAutoReplyChangedEvent ev) {
        if ("feedback".equals(chatType)) {
            if (aiRobotIcon != null) {
                aiRobotIcon.setVisibility(AccountManager.getInstance().showAiAutoReply() ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChangeFeedbackMasterEvent ev) {
        if ("feedback".equals(chatType)) {
            if (AccountManager.getInstance().isFeedBackMaster() != ev.isOld()) {
                finish();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChangeSupportFeedbackEvent ev) {
        if ("feedback".equals(chatType)) {
            if (!AccountManager.getInstance().supportFeedback()) {
                finish();
            }
        }
    }

    /**
     * Fixed answers to base-class hooks: multi-select on, forwarding off, sending off, blackboard
     * off.
     */
    @Override
    protected boolean isInMultiSelect() {
        return true;
    }

    @Override
    protected boolean canForward(ChatMessage msg) {
        return false;
    }

    @Override
    protected boolean isSendable() {
        return false;
    }

    @Override
    public boolean isBlackBord() {
        return false;
    }
}
