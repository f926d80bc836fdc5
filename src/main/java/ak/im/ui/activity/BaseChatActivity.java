/*
 * Abstract chat screen that subclasses finish with their peer, title logic and menu handling.
 * onCreate reads the chat type and extras, takes the audio, input and sensor services and
 * registers for EventBus; initViews wires the layout and builds the pull-to-refresh message list.
 * Every send builds a message through MessageManager, adds it to the record presenter's pool,
 * scrolls and posts SessionUpdateEvent, then saves it on an io thread, adds it again and
 * dispatches it. A long press gets its operation codes from loadMenuItems, shows them in
 * showLongClickPopup and hands the pick to onLongClickMenuItem. Voice messages are recorded by
 * AudioRecorder from touch events and played on one shared MediaPlayer; an audio file still
 * downloading is tracked by pendingAudioUid until a MessageRefreshEvent reports it ready.
 */
package ak.im.ui.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ak.im.R;
import ak.im.module.AKSessionBean;
import ak.im.module.AKTopic;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.CurrentDLPExtraInfo;
import ak.im.module.IMMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.modules.dlp.DLPModeEnum;
import ak.im.modules.dlp.DLPSettingActivity;
import ak.im.modules.dlp.DlpSendDialog;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.task.AudioDownloader;
import ak.im.ui.view.ChatMessageAdapter;
import ak.im.ui.view.ChatRecyclerView;
import ak.im.ui.view.FaceRelativeLayout;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.MessageHelper;
import ak.view.AKeyDialog;
import addressbook.ChatBasePresenter;
import callback.SecModeCallback;
import chatrecord.ChatRecordContext;
import constant.ActionConstants;
import event.EmptyEmoticonEvent;
import event.MessageRefreshEvent;
import event.RefreshChatEvent;
import events.ReadMessageEvent;
import event.SessionDestroyEvent;
import event.SessionUpdateEvent;
import event.SyncAllFinishedEvent;
import events.SecurityModeChangedEvent;
import events.SessionMessagesPreloadedEvent;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import listener.SoftKeyboardListener;
import presenter.CloudChatPresenter;
import kotlin.Unit;

/**
 * Base of the chat screens: title bar, message list (pull down for older messages), input bar,
 * burn / anti-shot modes, reply anchor, voice recording and playback, the long-press menu and
 * sending. The screen names its peer ({@link #getWith()}), chat type (intent extra
 * "message.prop.chattype") and what the menu offers; the record presenter fills the list through
 * {@link ChatRecordContext}. It is itself an {@link ActivityBaseApi}, handing every call to its
 * screen helper, so views that only know their activity can reach the dialogs.
 */
public abstract class BaseChatActivity extends BaseActivity implements ChatRecordContext, SensorEventListener, ActivityBaseApi {
    /**
     * Log tag for warnings from playback, recording, photo storage and file opening.
     */
    private static final String TAG = "BaseChatActivity";
    /**
     * Request code for the contact picker started by prepareTransmitMessage; onActivityResult uses
     * it to forward pendingTransmit.
     */
    private static final int REQUEST_TRANSMIT = 30;
    /**
     * 300000 ms is 5 minutes; only sent text messages younger than this get the withdraw entry.
     */
    private static final long WITHDRAW_LIMIT_MS = 300000L;

    protected long lastTimestamp;
    protected View stopBtnView;
    protected EditText chatInputET;
    /**
     * One of "never_burn", "antiShot" or "burn_after_read"; passed as the destroy value into
     * image, file, video and audio messages built here.
     */
    protected String burnMode = "never_burn";
    /** The reply anchor above the input; its tag is the message replied to. */
    protected View anchorView;
    protected String inputDraft = "";
    protected FaceRelativeLayout chatInputBar;
    protected CloudChatPresenter chatPresenter;
    /** Topic shown alone in this chat (extra "topic"), or null. */
    protected String topic;
    protected ChatRecyclerView messageList;
    protected int firstVisiblePosition;
    protected ChatBasePresenter recordPresenter;
    protected View sendButton;
    /**
     * Falls back to "single" in onCreate when the intent has no chat type.
     */
    protected String chatType;
    /**
     * When true, the long-press menu leaves out the reply entry.
     */
    protected boolean isReadOnly;
    protected View subtitleView;
    protected View photoSmlButton;
    protected View allowImageView;
    protected View toolMoreView;
    protected ImageView akeyIconView;
    protected View burnImageView;
    protected View burnIconView;
    protected View onlyReadIcon;
    protected ImageView avatarView;
    protected TextView titleBackView;
    /**
     * Subclasses attach this to their voice button; it toggles the voice panel.
     */
    protected View.OnClickListener voiceClickListener = v -> toggleVoicePanel();
    /**
     * When false, hideBurnViews hides both mode switches and forces burnMode back to "never_burn".
     */
    protected boolean burnEnabled = true;
    protected ImageView attentionImage;
    protected ImageView authImage;
    protected View titleLayout;
    protected TextView rightText;
    protected TextView orgNameText;
    protected TextView memberStateText;
    protected TextView titleTipView;
    protected TextView titleView;
    protected View attentionView;
    /** Users picked for "@" in this chat. */
    protected final ArrayList<User> selectedUsers = new ArrayList<>();
    protected ChatMessageAdapter messageAdapter;
    protected AudioManager audioManager;
    protected android.view.inputmethod.InputMethodManager inputMethodManager;
    /**
     * One player is reused for each audio message and reset before each play; onDestroy releases
     * it and sets it to null, which the null check in stopAudioPlayback relies on.
     */
    protected MediaPlayer mediaPlayer;
    protected SensorManager sensorManager;
    protected Sensor proximitySensor;
    /**
     * Set only while a clip plays; onSensorChanged ignores proximity readings when it is false.
     */
    protected boolean audioPlaying;
    /**
     * Created with the screen so onRecordTouch and onDestroy can use it before or without
     * initViews.
     */
    protected AudioRecorder audioRecorder = new AudioRecorder();
    protected File cameraFile;
    protected boolean serverBanned;
    /**
     * At most one long-press menu is open: a new one dismisses the old, and onDestroy dismisses
     * whatever is left.
     */
    protected PopupWindow popupWindow;
    /** A file shared into this chat (extra "pending_path"), sent once the chat is shown. */
    protected String pendingPath;

    /**
     * Created in initViews around the message list; its refresh gesture loads the next older page.
     */
    private PullRefreshLayout pullRefreshLayout;
    /**
     * Shown while the last row is not completely visible, and hidden when tapped after jumping to
     * the bottom.
     */
    private TextView fastDownView;
    /**
     * Unique id of the audio message whose download a play tap started; only the latest tap is
     * remembered, and the refresh handler clears it when the file arrives.
     */
    private String pendingAudioUid;
    /**
     * Messages picked with the "select" entry; contains keeps each one in the list once.
     */
    private final ArrayList<ChatMessage> selectedMessages = new ArrayList<>();
    /**
     * The message to forward, kept while the contact picker is open and cleared after
     * onActivityResult forwards it.
     */
    private ChatMessage pendingTransmit;

    // ---- what the screen decides ----

    protected abstract String getWith();

    /**
     * Used as the group simple name when the DLP send dialog looks up the group, and as its title
     * ("" when null).
     */
    protected abstract String getName();

    /** An audio message that was downloading is ready. */
    protected abstract void onMessageChanged(ChatMessage message);

    /**
     * Gets the message, the picked entry (its op code as set in loadMenuItems) and the view the
     * menu hangs under.
     */
    protected abstract void onLongClickMenuItem(ChatMessage message, MsgLongClickMenuItem menuItem, View v);

    /** The post-login synchronisation finished. */
    protected abstract void reloadChatData();

    /**
     * Called for every SessionUpdateEvent, including the ones this screen posts itself after each
     * send.
     */
    protected abstract void handleSessionUpdate(String sessionId);

    /** Redraws the screen for the current secure / plain mode. */
    protected abstract void refreshMessages();

    protected abstract void refreshServerBan();

    protected abstract void onSyncFinished();

    /** The group of this chat was destroyed. */
    protected abstract void showErrorHint(int errorCode);

    protected abstract boolean isInMultiSelect();

    protected abstract boolean canForward(ChatMessage msg);

    protected abstract boolean isSendable();

    // ---- life cycle ----

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity's onCreate runs first so the screen helper is ready before any of the setup
        // below.
        super.onCreate(savedInstanceState);
        chatType = getIntent().getStringExtra("message.prop.chattype");
        // An absent or empty extra both become "single", so later code never sees a null chat
        // type.
        if (TextUtils.isEmpty(chatType)) chatType = "single";
        topic = getIntent().getStringExtra("topic");
        pendingPath = getIntent().getStringExtra("pending_path");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        inputMethodManager = (android.view.inputmethod.InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // On a device without a proximity sensor this is null.
        proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        mediaPlayer = new MediaPlayer();
        // Registered in onCreate and unregistered in onDestroy, so the handlers below also run
        // while the screen is paused; the handlers that open screens or mark messages read check
        // the lifecycle state themselves.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops event handlers from reaching the presenter or the player while
        // they are being released.
        EventBus.getDefault().unregister(this);
        if (recordPresenter != null) recordPresenter.destroy();
        if (popupWindow != null) popupWindow.dismiss();
        // A recording still running when the screen closes is stopped and its recorder freed
        // without sending.
        audioRecorder.release();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a result without data is ignored for every request code.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        if (requestCode == AkeyChatUtils.REQUEST_SELECT_IMAGE) {
            sendPickedMedia(data);
        } else if (requestCode == AkeyChatUtils.REQUEST_TAKE_PHOTO && data.getParcelableExtra("data") instanceof Bitmap) {
            sendPhoto((Bitmap) data.getParcelableExtra("data"));
        } else if (requestCode == AkeyChatUtils.REQUEST_SEND_FILE && data.getData() != null) {
            sendPickedFile(data.getData());
        } else if (requestCode == REQUEST_TRANSMIT && pendingTransmit != null) {
            forwardTo(pendingTransmit, data.getStringArrayListExtra("aim_user_list"));
            // Cleared after use so a later picker result cannot forward the same message again.
            pendingTransmit = null;
        }
    }

    // ---- views ----

    /** Finds the chat views of R.layout.chat and sets up the list, input and recording. */
    protected void initViews() {
        titleLayout = findViewById(R.id.chat_title_layout);
        titleBackView = findViewById(R.id.chat_title_back);
        akeyIconView = findViewById(R.id.chat_akey_icon);
        avatarView = findViewById(R.id.chat_avatar);
        titleView = findViewById(R.id.chat_title);
        rightText = findViewById(R.id.chat_right_text);
        orgNameText = findViewById(R.id.chat_org_name);
        memberStateText = findViewById(R.id.chat_member_state);
        titleTipView = findViewById(R.id.chat_title_tip);
        subtitleView = findViewById(R.id.chat_subtitle);
        authImage = findViewById(R.id.chat_auth_image);
        attentionView = findViewById(R.id.chat_attention_layout);
        attentionImage = findViewById(R.id.chat_attention_image);
        stopBtnView = findViewById(R.id.chat_stop_btn);
        anchorView = findViewById(R.id.chat_reply_anchor);
        fastDownView = findViewById(R.id.chat_fast_down);
        chatInputBar = findViewById(R.id.FaceRelativeLayout);
        chatInputET = findViewById(R.id.chat_content);
        sendButton = findViewById(R.id.chat_normal_sendbtn);
        photoSmlButton = findViewById(R.id.photo_sml_btn);
        allowImageView = findViewById(R.id.image_sml_btn);
        toolMoreView = findViewById(R.id.chat_add_more_btn);
        burnIconView = findViewById(R.id.destroy_btn);
        burnImageView = findViewById(R.id.iv_noshot);
        onlyReadIcon = findViewById(R.id.iv_only_read);
        // Tapping the reply anchor cancels the reply by hiding it and clearing its tag.
        anchorView.setOnClickListener(v -> setMessageViewVisible(false, null));
        chatInputBar.setActivityContext(this);
        // The input bar gets "" rather than null when the subclass has no peer yet.
        chatInputBar.setActivityWith(getWith() == null ? "" : getWith());
        // The picker answers REQUEST_SELECT_IMAGE, which onActivityResult turns into image and
        // video messages.
        allowImageView.setOnClickListener(v -> AkeyChatUtils.startSelectImageActivity(getIBaseActivity(), null));
        photoSmlButton.setOnClickListener(v -> startActivityForResult(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE), AkeyChatUtils.REQUEST_TAKE_PHOTO));
        stopBtnView.setOnClickListener(v -> showOrHideStopBtn(false));

        // The list is created in code; the id lets it take part in view-state saving like a
        // layout-inflated view.
        messageList = new ChatRecyclerView(this);
        messageList.setId(R.id.chat_message_list);
        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Runs on each scroll, so the jump button appears as soon as the newest row leaves
                // full view and hides once it is back.
                fastDownView.setVisibility(checkIsLastItemCompleteVisible() ? View.GONE : View.VISIBLE);
            }
        });
        pullRefreshLayout = new PullRefreshLayout(this);
        // Pulling down asks for the page before the oldest shown message.
        pullRefreshLayout.setOnRefreshListener(this::loadOlderPage);
        pullRefreshLayout.addView(messageList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout container = findViewById(R.id.chat_list_container);
        // Index 0 puts the list beneath any views the container already holds, so those draw on
        // top of it.
        container.addView(pullRefreshLayout, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View recordView = chatInputBar.findViewById(R.id.voice_record_img);
        // The record button's touches drive recording through onRecordTouch.
        recordView.setOnTouchListener(this::onRecordTouch);
    }

    /** Brings the screen in line with the current state (mode, title, burn switches). */
    protected void initChatView() {
        // Sets the input bar's context and peer again because the peer may only be known by the
        // time the subclass calls this.
        chatInputBar.setActivityContext(this);
        chatInputBar.setActivityWith(getWith() == null ? "" : getWith());
        // The switch images are set before the mode refresh and title redraw so they match
        // burnMode.
        setSwitchImg();
        refreshMessages();
        refreshTitle();
    }

    /** Shows the peer's name or the topic in the title. */
    protected void initTopic() {
        // A topic chat shows "#topic" as its title and does not install the listener that inserts
        // picked topics into the input.
        if (topic != null) {
            titleView.setText("#" + topic);
            titleView.setVisibility(View.VISIBLE);
            return;
        }
        chatInputBar.setTopicClickListener(v -> insertTopic((AKTopic) v.getTag()));
    }

    private void insertTopic(AKTopic picked) {
        String text = chatInputET.getText().toString();
        // Replaces the text after the last '#': "hi #fo" becomes "hi #" plus the topic, e.g. "hi
        // #food "; text without '#' gets one appended, so "hi" becomes "hi#food ".
        int hash = text.lastIndexOf('#');
        String prefix = hash >= 0 ? text.substring(0, hash + 1) : text + "#";
        setInputText(prefix + picked.topic + " ");
    }

    /** The list's "to the newest" button. */
    protected void bindFastDown() {
        fastDownView.setOnClickListener(v -> {
            // Jumps to the newest message and hides the button at once rather than waiting for the
            // next scroll callback.
            recordPresenter.jumpToMessageListBottom();
            fastDownView.setVisibility(View.GONE);
        });
    }

    protected void hideBurnViews() {
        if (!burnEnabled) {
            burnIconView.setVisibility(View.GONE);
            burnImageView.setVisibility(View.GONE);
            burnMode = "never_burn";
        }
    }

    /** antiShotView switches anti-screenshot mode, burnView burn-after-read mode. */
    protected void bindSwipeClicks(View antiShotView, View burnView) {
        antiShotView.setOnClickListener(v -> switchBurnMode("antiShot"));
        burnView.setOnClickListener(v -> switchBurnMode("burn_after_read"));
    }

    private void switchBurnMode(String mode) {
        // The modes exclude each other: tapping the active mode turns it off, tapping the other
        // replaces it; e.g. "antiShot" then a burn tap gives "burn_after_read", and a second burn
        // tap gives "never_burn".
        burnMode = mode.equals(burnMode) ? "never_burn" : mode;
        setSwitchImg();
    }

    protected void setSwitchImg() {
        // The null checks let this run before initViews has found the switch views.
        if (burnIconView != null) burnIconView.setSelected("burn_after_read".equals(burnMode));
        if (burnImageView != null) burnImageView.setSelected("antiShot".equals(burnMode));
    }

    /** "Only read": the input is locked while the switch is on. */
    protected void setupOnlyReadToggle(View toggle) {
        toggle.setOnClickListener(v -> {
            // The toggle's selected state is the on/off value, flipped on each tap.
            boolean on = !v.isSelected();
            v.setSelected(on);
            chatInputET.setEnabled(!on);
            sendButton.setEnabled(!on);
            // Turning the lock on also closes the soft keyboard.
            if (on) getIBaseActivity().closeInput();
        });
    }

    protected void setRecordViewVisibility(int visibility) {
        // The voice button may be missing from a layout, so nothing happens then.
        View voice = findViewById(R.id.chat_voice_btn);
        if (voice != null) voice.setVisibility(visibility);
    }

    protected void refreshTitleColor() {
        // The same non-secure colour is applied to the title, its tip and the right-hand text.
        int color = ContextCompat.getColor(this, R.color.unsec_title_txt_color);
        titleView.setTextColor(color);
        titleTipView.setTextColor(color);
        rightText.setTextColor(color);
    }

    /** The title's right-hand button works only in secure mode. */
    protected void refreshOtherOpIcon() {
        // Half transparency marks the button as inactive outside secure mode.
        attentionImage.setAlpha(AKeyManager.isSecurity() ? 1f : 0.5f);
    }

    protected void updateAKeyIcon() {
        akeyIconView.setImageResource(AKeyManager.isSecurity() ? R.drawable.main_akey_security : R.drawable.main_akey);
    }

    protected void onAKeyIconClick() {
        getIBaseActivity().openOrCloseSecMode(mode -> {
            // Any result other than 3 gets the network-failure toast; the messages are redrawn
            // either way.
            if (mode != 3) getIBaseActivity().showToast(R.string.security_switch_fail_for_net_err);
            refreshMessages();
        });
    }

    /** "● status", the dot grey when offline and green otherwise. */
    protected CharSequence formatStatusText(String status) {
        SpannableString text = new SpannableString("● " + status);
        // Only statuses starting with the localised "offline" string are grey; a null status
        // counts as online.
        boolean offline = status != null && status.startsWith(getString(R.string.offline));
        // The span covers index 0 to 1, so only the dot is coloured and the status text keeps its
        // own colour.
        text.setSpan(new ForegroundColorSpan(offline ? Color.GRAY : Color.rgb(0x2e, 0xb8, 0x5c)), 0, 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }

    public void bindListViewAdapter(ChatMessageAdapter adapter) {
        messageAdapter = adapter;
        messageList.setAdapter(adapter);
    }

    // ---- input, reply anchor, clipboard ----

    /** Shows (with its message as tag) or hides the reply anchor. */
    protected void setMessageViewVisible(boolean visible, ChatMessage message) {
        // The tag is cleared when hidden so a later send does not reply to a message the user
        // dismissed.
        anchorView.setTag(visible ? message : null);
        anchorView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setInputText(String text) {
        chatInputET.setText(text);
        // Puts the cursor after the last character so typing continues at the end.
        chatInputET.setSelection(chatInputET.getText().length());
    }

    /** Replies to message: the anchor shows "name: content" ("quoted" for a quote). */
    protected void bindMessage(ChatMessage message, String displayName, boolean quote) {
        // For example "name: hello" shows as is for a reply and as "「name: hello」" for a quote.
        String body = displayName + ": " + message.getContent();
        ((TextView) anchorView).setText(quote ? "「" + body + "」" : body);
        setMessageViewVisible(true, message);
    }

    protected void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip label is "message"; the toast confirms the copy.
        clipboard.setPrimaryClip(ClipData.newPlainText("message", text));
        getIBaseActivity().showToast(R.string.ui_chat_copied);
    }

    // ---- sending ----

    protected void sendTextMessage(String text, String destroy, boolean toBottom, String attention) {
        // A plain send with no message replied to.
        sendTextMessageInternal(text, null, destroy, toBottom, attention);
    }

    /** Sends text (replying to ref when given): shown at once, then saved and queued for sending. */
    protected void sendTextMessageInternal(String text, ChatMessage ref, String destroy, boolean toBottom, String attention) {
        // The message is built with its destroy mode, the replied-to message and the "@" attention
        // value.
        ChatMessage message = MessageManager.generateOneTextMessage(text, chatType, getWith(), destroy, ref, attention);
        // Shown before it is saved, so the user sees the message at once while the database write
        // happens on an io thread.
        recordPresenter.addMessageIntoMessagePool(message);
        handleMsgPoolAfterSend(message, toBottom);
        Observable.fromCallable(() -> {
            // The database row id returned by saveIMMessage becomes the message id before sending.
            message.setId(String.valueOf(MessageManager.getInstance().saveIMMessage(message)));
            MessageManager.getInstance().handleTopicInText(text, getWith(), chatType);
            return true;
        }).subscribeOn(Schedulers.io())
                .subscribe(saved -> showSavedAndSend(message), AkeyChatUtils::logException);
    }

    /** After a message joined the list: scroll to it and keep the session list in step. */
    protected void handleMsgPoolAfterSend(ChatMessage message, boolean toBottom) {
        if (toBottom) recordPresenter.jumpToMessageListBottom();
        // Posted after every send so the session list shows the new last message; this screen's
        // own handleSessionUpdate receives it too.
        EventBus.getDefault().post(new SessionUpdateEvent(message));
    }

    /** A message built by MessageManager: shown, then saved and queued on an io thread. */
    private void sendGenerated(ChatMessage message) {
        // Nothing is shown or sent when MessageManager returns no message.
        if (message == null) return;
        recordPresenter.addMessageIntoMessagePool(message);
        handleMsgPoolAfterSend(message, true);
        Observable.fromCallable(() -> MessageManager.getInstance().saveIMMessage(message))
                .subscribeOn(Schedulers.io())
                .subscribe(id -> {
                    // The id is set on the io thread before the message is added again and
                    // dispatched.
                    message.setId(Long.toString(id));
                    showSavedAndSend(message);
                }, AkeyChatUtils::logException);
    }

    /** A reload of the list that read the database before this message was saved dropped it: shown again, then sent. */
    private void showSavedAndSend(ChatMessage message) {
        // The list is changed on the UI thread, while dispatchSend runs on the calling io thread.
        runOnUiThread(() -> recordPresenter.addMessageIntoMessagePool(message));
        MessageHelper.dispatchSend(message);
    }

    /** A picture from the camera: stored as a JPEG file, then sent as an image. */
    private void sendPhoto(Bitmap photo) {
        // The millisecond timestamp gives each capture its own file in the cache directory.
        File file = new File(getCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            // JPEG at quality 90.
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) {
            Log.w(TAG, "photo not stored:" + e.getMessage());
            // If the file cannot be written nothing is sent.
            return;
        }
        sendGenerated(MessageManager.generateOneImageMessage(file.getAbsolutePath(), getWith(), chatType, burnMode, "", 0, "", null, null));
    }

    /**
     * Sends a picked file; where DLP is licensed the user first chooses who may open it
     * (DlpSendDialog), or sends it to everyone.
     */
    private void sendPickedFile(Uri uri) {
        // The Uri string is used directly when it is already a valid file path; otherwise FileUtil
        // resolves it, which may give null.
        String path = FileUtil.checkPathValid(uri.toString()) ? uri.toString() : FileUtil.getPath(this, uri);
        // Without DLP support, or without a resolvable path for the dialog, the file is sent
        // straight away.
        if (!AccountManager.getInstance().isSupportDLP() || path == null) {
            sendGenerated(MessageManager.getInstance().generateOneFileMessage(uri, getWith(), chatType, burnMode, "", null, false, false));
            return;
        }
        DlpSendDialog dialog = DlpSendDialog.newInstance(this, getName() == null ? "" : getName(),
                Collections.singletonList(path), true, GroupManager.getInstance().getGroupBySimpleName(getName()));
        // Both dialog choices close the dialog and send the same file message, built only at that
        // moment.
        Runnable send = () -> {
            dialog.dismiss();
            sendGenerated(MessageManager.getInstance().generateOneFileMessage(uri, getWith(), chatType, burnMode, "", null, false, false));
        };
        dialog.setSendDirectlyListener(v -> send.run());
        dialog.setConfirmSendListener(() -> {
            send.run();
            // The confirm listener is a Kotlin function type, so it must return Unit.
            return Unit.INSTANCE;
        });
    }

    private void sendPickedMedia(Intent data) {
        ArrayList<String> images = data.getStringArrayListExtra("imageUrl");
        ArrayList<String> videos = data.getStringArrayListExtra("videoUrl");
        ArrayList<String> thumbs = data.getStringArrayListExtra("videoThumbUrl");
        // Each picked image becomes its own message.
        if (images != null) {
            for (String path : images) {
                sendGenerated(MessageManager.generateOneImageMessage(path, getWith(), chatType, burnMode, "", 0, "", null, null));
            }
        }
        if (videos != null) {
            for (int i = 0; i < videos.size(); i++) {
                // Thumbnails pair with videos by index; a video without one gets "", e.g. with 3
                // videos and 2 thumbnails the third video has "".
                String thumb = thumbs != null && i < thumbs.size() ? thumbs.get(i) : "";
                sendGenerated(MessageManager.generateOneVideoMessage(MessageManager.generateDefaultVideoMessageBuilder(videos.get(i), thumb)
                        .setWith(getWith()).setChatType(chatType).setDestroy(burnMode)));
            }
        }
    }

    /**
     * Sends what was shared into this chat (pendingPath) as a file; runs on the presenter's
     * loading thread.
     */
    public void maybeTransformMessage() {
        String path = pendingPath;
        // Does nothing when no file was shared into the chat.
        if (TextUtils.isEmpty(path)) return;
        // Cleared before the message is built so a second call cannot send the same file twice.
        pendingPath = null;
        ChatMessage file = MessageManager.getInstance().generateOneFileMessage(Uri.fromFile(new File(path)), getWith(), chatType,
                "never_burn", "", null, false, false);
        // sendGenerated touches the list, so it is moved to the UI thread.
        runOnUiThread(() -> sendGenerated(file));
    }

    protected boolean isXmppEffective() {
        return XMPPConnectionManager.Companion.getInstance().isEffective();
    }

    protected void showResendDialog(ChatMessage message) {
        getIBaseActivity().showAlertDialog(getString(R.string.ui_chat_resend_hint), getString(R.string.ok),
                getString(R.string.cancel), v -> resend(message), null);
    }

    private void resend(ChatMessage message) {
        // The message is marked in progress, redrawn through the pool and dispatched again without
        // a new database save.
        message.setStatus("inprogress");
        recordPresenter.addMessageIntoMessagePool(message);
        MessageHelper.dispatchSend(message);
    }

    // ---- long-press menu ----

    /** The operations a long press on message offers (built off the main thread). */
    protected Observable<ArrayList<MsgLongClickMenuItem>> loadMenuItems(ChatMessage message) {
        return Observable.fromCallable(() -> {
            ArrayList<MsgLongClickMenuItem> items = new ArrayList<>();
            // The entries are added in menu order; the second argument of item is the op code that
            // onLongClickMenuItem and checkServerOffModel see.
            String type = message.getType();
            boolean sent = "send_message".equals(message.getDir());
            boolean burn = "burn_after_read".equals(message.getDestroy());
            // Burn-after-read messages offer no reply, copy or forward.
            if (!burn && !isReadOnly) items.add(item(R.string.ui_menu_reply, 0));
            // Copy is offered only for text that is neither burn-after-read nor anti-screenshot.
            if ("text".equals(type) && !burn && !"antiShot".equals(message.getDestroy())) items.add(item(R.string.ui_menu_copy, 2));
            if (!burn) items.add(item(R.string.ui_menu_forward, 5));
            if (sent) items.add(item(R.string.ui_menu_send_again, 14));
            items.add(item(R.string.ui_menu_delete, 6));
            if (sent) {
                // An unparseable timestamp counts as 0, so the age is huge and no withdraw entry
                // appears.
                long age = System.currentTimeMillis() - parseLong(message.getTimestamp());
                // For example a sent text from 2 minutes ago (120000 ms) gets withdraw; one from 6
                // minutes ago does not.
                if ("text".equals(type) && age <= WITHDRAW_LIMIT_MS) items.add(item(R.string.ui_menu_withdraw, 19));
                items.add(item(R.string.ui_menu_destroy, 7));
            } else {
                items.add(item(R.string.ui_menu_report, 12));
            }
            // Classify needs the cloud chat presenter, so it appears only when one is set.
            if (chatPresenter != null) items.add(item(R.string.ui_menu_classify, 13));
            if ("image".equals(type)) {
                items.add(item(R.string.ui_menu_qr, 15));
                items.add(item(R.string.ui_menu_add_emoticon, 18));
            }
            if ("file".equals(type)) items.add(item(R.string.ui_menu_dlp, 17));
            // Every message ends with the select entry; delete is the other entry added for every
            // message.
            items.add(item(R.string.ui_menu_select, 16));
            return items;
        });
    }

    private MsgLongClickMenuItem item(int titleRes, int op) {
        return new MsgLongClickMenuItem(getString(titleRes), op);
    }

    /**
     * Returns 0 for null or non-numeric text rather than throwing.
     */
    private static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** The menu as a column under the pressed view; a pick goes to onLongClickMenuItem. */
    protected void showLongClickPopup(ArrayList<MsgLongClickMenuItem> items, View anchor, ChatMessage message) {
        // An empty list opens no popup.
        if (items.isEmpty()) return;
        if (popupWindow != null) popupWindow.dismiss();
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setBackgroundColor(0xF0333333);
        // 12 dp in pixels, e.g. 24 px at density 2.0; rows get twice that on the left and right.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        for (MsgLongClickMenuItem menuItem : items) {
            TextView row = new TextView(this);
            row.setText(menuItem.getmTitle());
            row.setTextColor(Color.WHITE);
            row.setPadding(pad * 2, pad, pad * 2, pad);
            row.setOnClickListener(v -> onLongClickMenuItem(message, menuItem, anchor));
            column.addView(row);
        }
        // Focusable, so outside touches and the back key dismiss it.
        popupWindow = new PopupWindow(column, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(anchor);
    }

    /** Returns true, after saying so, when the server is off and op needs it. */
    protected boolean checkServerOffModel(int opCode) {
        // These are the forward, destroy, report, classify, send-again and withdraw codes from
        // loadMenuItems; copy, delete, select and the others work without the server.
        boolean needsServer = opCode == 5 || opCode == 7 || opCode == 12 || opCode == 13 || opCode == 14 || opCode == 19;
        if (needsServer && AccountManager.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(this);
            return true;
        }
        return false;
    }

    /** Forward: pick the contacts first (the picker answers REQUEST_TRANSMIT). */
    protected void prepareTransmitMessage(ChatMessage message, Object tag) {
        // A tapped article is turned into its own article message before the picker opens.
        pendingTransmit = articleOrMessage(message, tag);
        Intent intent = new Intent(this, UserListActivity.class);
        intent.putExtra("purpose", "select_users");
        startActivityForResult(intent, REQUEST_TRANSMIT);
    }

    /** Sends the message (or the tapped article) into this chat again. */
    protected void transmitMessage(ChatMessage message, Object tag) {
        ChatMessage source = articleOrMessage(message, tag);
        // The forward goes only to this chat's peer, and only when that peer is found in the
        // contacts; otherwise the send-failure toast shows.
        User peer = UserManager.getInstance().getUserIncontacters(getWith());
        if (peer == null) {
            getIBaseActivity().showToast(R.string.send_message_failure);
            return;
        }
        ArrayList<String> self = new ArrayList<>();
        self.add(getWith());
        forwardTo(source, self);
    }

    private ChatMessage articleOrMessage(ChatMessage message, Object tag) {
        // Only a tag of type ArticleMsgInfo builds a new article message; any other tag forwards
        // the message itself.
        if (tag instanceof IMMessage.ArticleMsgInfo) {
            return MessageManager.generateOneArticleMessage((IMMessage.ArticleMsgInfo) tag, chatType, getWith());
        }
        return message;
    }

    private void forwardTo(ChatMessage message, List<String> jids) {
        // A null message or an empty or null target list forwards nothing.
        if (message == null || jids == null || jids.isEmpty()) return;
        Observable.fromIterable(jids)
                .filter(jid -> UserManager.getInstance().getUserIncontacters(jid) != null)
                .map(jid -> {
                    User user = UserManager.getInstance().getUserIncontacters(jid);
                    if (user == null) throw new IllegalStateException("not a contact: " + jid);
                    return MessageManager.getInstance().generalMsgForward(message, user, true, false, null);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(sent -> {
                    MessageHelper.dispatchSend(sent);
                    // Only a copy forwarded into this same chat is added to the open list and
                    // scrolled to.
                    if (getWith() != null && getWith().equals(sent.getWith())) {
                        recordPresenter.addMessageIntoMessagePool(sent);
                        handleMsgPoolAfterSend(sent, true);
                    }
                }, AkeyChatUtils::logException);
    }

    protected void showDeleteLocalMsgDialog(ChatMessage message) {
        getIBaseActivity().showAlertDialog(getString(R.string.ui_chat_delete_hint), getString(R.string.ok),
                getString(R.string.cancel), v -> deleteLocal(message), null);
    }

    private void deleteLocal(ChatMessage message) {
        // The row leaves the list at once; the database row is deleted afterwards by unique id on
        // an io thread.
        recordPresenter.removeMessage(message);
        Observable.fromCallable(() -> MessageManager.getInstance().deleteByCondition("im_msg_his", "unique_id=?",
                new String[]{message.getUniqueId()}))
                .subscribeOn(Schedulers.io())
                .subscribe(rows -> SessionManager.getInstance().updateSessionLastMsgWhenDelLastMsg(message),
                        AkeyChatUtils::logException);
    }

    /** Destroys the message for everyone (handled by the app's remote-destroy receiver). */
    protected void destroyMessage(ChatMessage message) {
        Intent intent = new Intent(ActionConstants.ACTION_REMOTE_DESTROY_MESSAGE);
        // setPackage keeps the broadcast inside this app.
        intent.setPackage(getPackageName());
        intent.putExtra("immessage.remotedestroy.key.message", message);
        sendBroadcast(intent);
    }

    protected void addToSelection(ChatMessage message) {
        if (!selectedMessages.contains(message)) selectedMessages.add(message);
        // The toast shows the current count, e.g. 3 after three different messages.
        getIBaseActivity().showToast(getString(R.string.ui_chat_selected, selectedMessages.size()));
    }

    /** Shows who may open the file of this message (DLP settings, read-only). */
    protected void openDlpViewMode(ChatMessage message) {
        DLPManger manager = DLPManger.Companion.getInstance();
        // The mode and extra info are set on the shared manager before the settings screen starts.
        manager.setMCurrentMode(DLPModeEnum.VIEW_MODE);
        Attachment att = message.getAttachment();
        // A message without attachment passes "" as the path.
        String path = att == null ? "" : att.getSrcUri();
        manager.setMDLPConfigExtraInfo(new CurrentDLPExtraInfo(path, DLPManger.Companion.getMsgDLPDetailsWrapper(message)));
        DLPSettingActivity.Companion.start(this);
    }

    /** The local picture of an image message (for QR recognition). */
    protected String getQrCodeUri(ChatMessage message) {
        Attachment att = message.getAttachment();
        if (att == null) return null;
        // The original picture is used when its path is valid, otherwise the source path.
        return FileUtil.checkPathValid(att.getOriginUri()) ? att.getOriginUri() : att.getSrcUri();
    }

    protected void onGroupDestroyed() {
        // The session is deleted before the screen finishes.
        SessionManager.getInstance().deleteSession(getWith(), chatType, getIBaseActivity(), true);
        finish();
    }

    // ---- message contents ----

    public void notifyDataChanged() {
        // Does nothing before an adapter is bound.
        if (messageAdapter != null) messageAdapter.notifyDataSetChanged();
    }

    protected void markMessageRead(ChatMessage message) {
        // Only received messages not yet read are updated; sent or already read ones are left
        // alone.
        if (!"recv_message".equals(message.getDir()) || "read".equals(message.getReadStatus())) return;
        // The in-memory status changes at once, the database on an io thread; a failed write is
        // only logged.
        message.setReadStatus("read");
        Observable.fromCallable(() -> {
            MessageManager.getInstance().updateReadStatusByUniqueId(message.getUniqueId(), "read");
            return true;
        }).subscribeOn(Schedulers.io()).subscribe(ok -> { }, AkeyChatUtils::logException);
    }

    protected void openFile(ChatMessage message) {
        Attachment att = message.getAttachment();
        // No attachment or a missing local file opens nothing.
        if (att == null || !FileUtil.checkPathValid(att.getSrcUri())) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The wildcard type lets the chooser offer any app that takes the file.
        intent.setDataAndType(Uri.fromFile(new File(att.getSrcUri())), "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(intent, att.getFilename()));
        } catch (Exception e) {
            // When no app can open the file, the failure is logged and a toast shown.
            Log.w(TAG, "no app opens " + att.getSrcUri() + ": " + e.getMessage());
            getIBaseActivity().showToast(R.string.ui_chat_open_failed);
        }
    }

    protected Iterable<ChatMessage> getAllImageMessage() {
        ArrayList<ChatMessage> images = new ArrayList<>();
        // Only messages currently held by the adapter are searched.
        if (messageAdapter == null) return images;
        for (ChatMessage m : messageAdapter.getMessages()) {
            if ("image".equals(m.getType())) images.add(m);
        }
        return images;
    }

    protected void initCardListener() {
        messageAdapter.setCardClickListener(v -> {
            ChatMessage message = (ChatMessage) v.getTag();
            // Card info is parsed from the content on the first tap and kept on the message.
            if (message.getCardInfo() == null) message.loadsCardInfo(message.getContent());
            if (message.getCardInfo() != null && message.getCardInfo().getString("name") != null) {
                // The card's "name" value is turned into a JID for the user info screen.
                AkeyChatUtils.startUserInfoActivity(this, UserManager.getJidByName(message.getCardInfo().getString("name")));
            }
        });
    }

    protected void initShareWebListener() {
        messageAdapter.setShareWebClickListener(v -> {
            ChatMessage message = (ChatMessage) v.getTag();
            // Share info is parsed on first tap the same way and kept on the message.
            if (message.getShareInfo() == null) message.loadShareInfoFromContent(message.getContent());
            if (message.getShareInfo() != null) AkeyChatUtils.startWebActivity(message.getShareInfo().getWebUrl(), this);
        });
    }

    protected void initArticleListener() {
        messageAdapter.setArticleClickListener(v -> {
            // The message is the tag of the clicked view's parent, not of the view itself.
            ChatMessage message = (ChatMessage) ((View) v.getParent()).getTag();
            Attachment att = message.getAttachment();
            if (att != null && !TextUtils.isEmpty(att.getArticleContentUrl())) {
                AkeyChatUtils.startWebActivity(att.getArticleContentUrl(), this);
            }
        });
    }

    // ---- voice ----

    private void toggleVoicePanel() {
        // Opening the panel closes the keyboard first.
        if (chatInputBar.isVoiceViewVisible()) {
            chatInputBar.hideVoiceView();
        } else {
            getIBaseActivity().closeInput();
            chatInputBar.displayVoiceView();
        }
    }

    private boolean onRecordTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                audioRecorder.setTouchDown(true);
                chatInputBar.displayVoiceHint();
                // Each recording gets a millisecond-named .amr file in this chat's audio folder.
                audioRecorder.start(new File(FileUtil.getAudioPathByWith(getWith()), System.currentTimeMillis() + ".amr"));
                // Returning true from ACTION_DOWN keeps the rest of the gesture, including the UP
                // or CANCEL that ends recording, coming to this listener.
                return true;
            case MotionEvent.ACTION_UP:
                audioRecorder.setTouchDown(false);
                stopRecording(true, false);
                return true;
            case MotionEvent.ACTION_CANCEL:
                audioRecorder.setTouchDown(false);
                // A cancelled gesture drops the recording without sending.
                stopRecording(false, true);
                return true;
            default:
                return true;
        }
    }

    /** Ends recording; send = send it (if long enough), discard = drop the file. */
    protected void stopRecording(boolean send, boolean discard) {
        // The hint is hidden even when nothing was recording.
        stopRecordingUi();
        File file = audioRecorder.stop();
        if (file == null) return;
        int seconds = audioRecorder.lastSeconds();
        // For example an UP after 0.8 s gives 0 s: the short-recording toast shows and the file is
        // deleted; a cancel deletes without a toast.
        if (!send || discard || seconds < 1) {
            if (send && seconds < 1) getIBaseActivity().showToast(R.string.ui_chat_record_short);
            file.delete();
            return;
        }
        // A recording of 1 s or more is sent with its whole seconds as the duration and the
        // current burnMode.
        sendGenerated(MessageManager.generateOneAudioMessage(MessageManager.generateDefaultAudioMessageBuilder(file.getAbsolutePath(), seconds)
                .setWith(getWith()).setChatType(chatType).setDestroy(burnMode)));
    }

    protected void stopRecordingUi() {
        chatInputBar.hideVoiceHint();
    }

    /** Plays an audio message (downloading it first if needed); markRead marks it read. */
    protected void playAudioMessage(ChatMessage message, boolean markRead) {
        Attachment att = message.getAttachment();
        // A message without attachment does nothing.
        if (att == null) return;
        if (!FileUtil.checkPathValid(att.getSrcUri())) {
            // While the file downloads nothing plays and the message is not marked read; the
            // refresh handler calls onMessageChanged when the file is ready.
            pendingAudioUid = message.getUniqueId();
            AudioDownloader.downloadAudio(message);
            return;
        }
        // Stops any clip already playing and clears its highlighted row before the new one starts.
        stopAudioPlayback();
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(att.getSrcUri());
            // When a clip ends, the same stop path clears the playing flag and the highlighted
            // row.
            mediaPlayer.setOnCompletionListener(mp -> stopAudioPlayback());
            mediaPlayer.prepare();
            mediaPlayer.start();
            audioPlaying = true;
            // The adapter's clicked audio id is what onAudioClick compares to decide between
            // playing and stopping.
            if (messageAdapter != null) messageAdapter.setClickAudioMessageId(message.getUniqueId());
        } catch (Exception e) {
            Log.w(TAG, "play failed:" + e.getMessage());
        }
        if (markRead) markMessageRead(message);
    }

    /** A tap on my own audio message: play it, or stop it if it is playing. */
    protected void onAudioClick(View v) {
        ChatMessage message = (ChatMessage) v.getTag();
        // A tap on the row already playing stops it; a tap on any other row starts that one,
        // unmarked.
        if (messageAdapter != null && message.getUniqueId().equals(messageAdapter.getClickAudioMessageId())) {
            stopAudioPlayback();
        } else {
            playAudioMessage(message, false);
        }
    }

    protected void stopAudioPlayback() {
        // The null check covers calls after onDestroy has released the player.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) mediaPlayer.stop();
        audioPlaying = false;
        if (messageAdapter != null && messageAdapter.getClickAudioMessageId() != null) {
            messageAdapter.setClickAudioMessageId(null);
        }
    }

    /** Near the ear, audio goes to the earpiece. */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!audioPlaying || audioManager == null) return;
        // A reading below the sensor's maximum range counts as near.
        boolean near = event.values[0] < event.sensor.getMaximumRange();
        // Near routes audio to the earpiece in communication mode; far restores normal mode with
        // the speaker on.
        audioManager.setMode(near ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(!near);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        Log.d(TAG, "proximity accuracy " + accuracy + ", the near/far test does not depend on it");
    }

    /** Records one voice message to a file. */
    public static class AudioRecorder {
        /**
         * Non-null only while a recording runs; release sets it to null.
         */
        private MediaRecorder recorder;
        private File file;
        private long startedAt;
        private int lastSeconds;
        private boolean touchDown;

        /**
         * onRecordTouch sets it true while the finger is on the record button and false when the
         * gesture ends.
         */
        public boolean isTouchDown() {
            return touchDown;
        }

        public void setTouchDown(boolean touchDown) {
            this.touchDown = touchDown;
        }

        void start(File target) {
            // Any recording still running is ended first so only one recorder exists; its file is
            // left where it is.
            stop();
            // Creates the chat's audio folder if it does not exist.
            target.getParentFile().mkdirs();
            try {
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.setOutputFile(target.getAbsolutePath());
                recorder.prepare();
                recorder.start();
                // file and startedAt are set only after start succeeds, so a failed start leaves
                // stop returning null.
                file = target;
                startedAt = System.currentTimeMillis();
            } catch (Exception e) {
                Log.w(TAG, "record failed:" + e.getMessage());
                // On failure the recorder is freed and cleared, so the next stop returns null and
                // nothing is sent.
                release();
            }
        }

        /** The recorded file, or null when nothing was recording. */
        File stop() {
            if (recorder == null) return null;
            File done = file;
            // Whole seconds, truncated: 1999 ms gives 1 and 999 ms gives 0.
            lastSeconds = (int) ((System.currentTimeMillis() - startedAt) / 1000);
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // MediaRecorder.stop throws when no audio was captured; the duration is set to 0
                // so stopRecording deletes the file.
                Log.w(TAG, "recording too short:" + e.getMessage());
                lastSeconds = 0;
            }
            release();
            // The file is returned even after a failed stop, so the caller can delete it.
            return done;
        }

        int lastSeconds() {
            return lastSeconds;
        }

        void release() {
            if (recorder != null) recorder.release();
            recorder = null;
            file = null;
        }
    }

    // ---- ChatRecordContext: the list ----

    private LinearLayoutManager layoutManager() {
        // The cast assumes the list uses a LinearLayoutManager.
        return (LinearLayoutManager) messageList.getLayoutManager();
    }

    private void loadOlderPage() {
        ChatMessage oldest = messageAdapter == null ? null : messageAdapter.getFirstMessage();
        if (oldest == null) {
            // With nothing shown there is no older page to ask for, so the spinner is stopped at
            // once.
            pullRefreshLayout.setRefreshing(false);
            return;
        }
        recordPresenter.loadOneOlderPage(oldest, null, true);
    }

    @Override
    public boolean checkIsLastItemCompleteVisible() {
        int count = messageAdapter == null ? 0 : messageAdapter.getItemCount();
        // An empty list counts as at the end; with 10 rows the answer is true when row 9 is
        // completely visible and false when only row 8 is.
        return count == 0 || layoutManager().findLastCompletelyVisibleItemPosition() >= count - 1;
    }

    @Override
    public void positioningMessageListView(int position, boolean highlight, int offset) {
        // Scrolls so the row sits offset pixels from the top.
        layoutManager().scrollToPositionWithOffset(position, offset);
        if (highlight) {
            // Posted so the row's view holder exists after layout; if it still does not, no
            // highlight is drawn.
            messageList.post(() -> {
                RecyclerView.ViewHolder holder = messageList.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    holder.itemView.setBackgroundColor(0x33FFC107);
                    // The translucent background is removed after 1500 ms.
                    holder.itemView.postDelayed(() -> holder.itemView.setBackgroundColor(Color.TRANSPARENT), 1500);
                }
            });
        }
    }

    @Override
    public int getFirstVisibleItemPosition() {
        return layoutManager().findFirstVisibleItemPosition();
    }

    @Override
    public int firstMessageItemFromTop() {
        View first = messageList.getChildAt(0);
        // The top edge in pixels of the first shown row, negative when it is partly scrolled off;
        // 0 for an empty list.
        return first == null ? 0 : first.getTop();
    }

    @Override
    public void positioningForAfterLoadOnePage(int index, int offset) {
        // Takes an index and pixel offset in the same form positioningMessageListView uses.
        layoutManager().scrollToPositionWithOffset(index, offset);
    }

    @Override
    public int getAllChildViewsCount() {
        // Counts the row views currently laid out, not all messages.
        return messageList.getChildCount();
    }

    @Override
    public int getLastVisibleItemPosition() {
        return layoutManager().findLastVisibleItemPosition();
    }

    @Override
    public void notifyItemChanged(int position) {
        if (messageAdapter != null) messageAdapter.notifyItemChanged(position);
    }

    /** A new row: shown, and scrolled to when the list was at its end. */
    @Override
    public void notifyItemAdded(int position) {
        if (messageAdapter == null) return;
        // Checked before the insert, because afterwards the new last row is not yet fully visible
        // and the check would be false.
        boolean atEnd = checkIsLastItemCompleteVisible();
        messageAdapter.notifyItemInserted(position);
        // A user scrolled up to older messages stays where they are.
        if (atEnd) messageList.scrollToPosition(messageAdapter.getItemCount() - 1);
    }

    @Override
    public PullRefreshLayout getPullRefreshLayout() {
        return pullRefreshLayout;
    }

    @Override
    public RecyclerView getRecyclerView() {
        return messageList;
    }

    @Override
    public void showOrHideStopBtn(boolean show) {
        // The stop button is shown or hidden on the presenter's request; tapping it hides it
        // again.
        stopBtnView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    // ---- events for this chat ----

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageRefreshEvent event) {
        // Events arriving before initViews has made the presenter are ignored.
        if (recordPresenter == null) return;
        // The presenter updates the list first, so getMessagePosition below sees the new message.
        recordPresenter.handleRefreshEvent(event);
        ChatMessage m = event.message;
        // a message arriving in the chat the user looks at is read
        if (m != null && event.canAdd && getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)
                && "recv_message".equals(m.getDir()) && "unread".equals(m.getReadStatus()) && m.getWith() != null && m.getWith().equals(getWith()) && recordPresenter.getMessagePosition(m) >= 0) {
            // Posted only for an unread received message of this peer that is in the list while
            // the screen is resumed.
            EventBus.getDefault().post(new ReadMessageEvent(m));
        }
        // Ends a download started by playAudioMessage once the event carries the same message with
        // a valid local file.
        if (m != null && m.getUniqueId() != null && m.getUniqueId().equals(pendingAudioUid)
                && m.getAttachment() != null && FileUtil.checkPathValid(m.getAttachment().getSrcUri())) {
            pendingAudioUid = null;
            onMessageChanged(m);
        }
    }

    /** The emoticon panel's "add" cell: the user's emoticons are managed (and added) there. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EmptyEmoticonEvent event) {
        // Only a resumed screen opens the emoticon manager, so a chat in the background does not.
        if (getLifecycle().getCurrentState().isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED)) {
            startActivity(new Intent(this, EmoticonManagerActivity.class));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SyncAllFinishedEvent event) {
        // Ignored until the presenter exists.
        if (recordPresenter != null) reloadChatData();
    }

    /** The newest page of this chat, which the list's own load leaves to the preload, is stored: shown now. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionMessagesPreloadedEvent event) {
        // The event is matched to this chat through its session id.
        AKSessionBean session = SessionManager.getInstance().getAKSession(getWith());
        if (recordPresenter != null && session != null && session.getSessionId().equals(event.sessionId)) {
            // Loads from the database again so the preloaded page is shown.
            recordPresenter.loadMessageFromDatabase(false);
        }
    }

    /** This chat's stored messages changed at once (the owner's clear of a group's messages): shown again. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshChatEvent event) {
        // Only the chat whose peer equals the event's with reloads.
        if (recordPresenter != null && event.with != null && event.with.equals(getWith())) {
            recordPresenter.loadMessageFromDatabase(false);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionUpdateEvent event) {
        handleSessionUpdate(event.with);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionDestroyEvent event) {
        String with = getWith();
        // The "@" stops prefix matches: simple name "team1" matches "team1@host" but not
        // "team10@host".
        if (with != null && event.simpleName != null && with.startsWith(event.simpleName + "@")) {
            showErrorHint(0);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SecurityModeChangedEvent event) {
        // Redraws for the new mode once the presenter exists.
        if (recordPresenter != null) refreshMessages();
    }

    // ---- ActivityBaseApi: handed to the screen helper ----

    @Override
    public Activity getActivity() {
        // The screen is its own activity and context, so callers holding only the ActivityBaseApi
        // reach this activity.
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public int getScreenWidth() {
        // This and the rest of the methods below forward the call unchanged to the helper made in
        // BaseActivity's constructor.
        return getIBaseActivity().getScreenWidth();
    }

    @Override
    public int getScreenHeight() {
        return getIBaseActivity().getScreenHeight();
    }

    @Override
    public void showPGDialog(String msg) {
        getIBaseActivity().showPGDialog(msg);
    }

    @Override
    public void showPGDialog(int resId) {
        getIBaseActivity().showPGDialog(resId);
    }

    @Override
    public void showPGDialog(String title, String msg) {
        getIBaseActivity().showPGDialog(title, msg);
    }

    @Override
    public void showPGDialog(String title, String msg, boolean cancelable) {
        getIBaseActivity().showPGDialog(title, msg, cancelable);
    }

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void showToast(String msg) {
        getIBaseActivity().showToast(msg);
    }

    @Override
    public void showToast(int resId) {
        getIBaseActivity().showToast(resId);
    }

    @Override
    public void showHintMsg(String msg) {
        getIBaseActivity().showHintMsg(msg);
    }

    @Override
    public AKeyDialog showAlertDialog(String msg, View.OnClickListener listener) {
        return getIBaseActivity().showAlertDialog(msg, listener);
    }

    @Override
    public AKeyDialog showAlertDialog(String msg, String btnText, View.OnClickListener listener, boolean cancelable) {
        return getIBaseActivity().showAlertDialog(msg, btnText, listener, cancelable);
    }

    @Override
    public AKeyDialog showAlertDialog(String msg, String posText, String negText, View.OnClickListener onPosClick,
                                      View.OnClickListener onNegClick) {
        return getIBaseActivity().showAlertDialog(msg, posText, negText, onPosClick, onNegClick);
    }

    @Override
    public AKeyDialog showAlertDialog(String msg, String posText, String negText, View.OnClickListener onPosClick,
                                      View.OnClickListener onNegClick, boolean cancelable) {
        return getIBaseActivity().showAlertDialog(msg, posText, negText, onPosClick, onNegClick, cancelable);
    }

    @Override
    public void showTIPAlertDialog(String msg, View.OnClickListener listener) {
        getIBaseActivity().showTIPAlertDialog(msg, listener);
    }

    @Override
    public void dismissAlertDialog() {
        getIBaseActivity().dismissAlertDialog();
    }

    @Override
    public void closeInput() {
        getIBaseActivity().closeInput();
    }

    @Override
    public void closeInput(View view) {
        getIBaseActivity().closeInput(view);
    }

    @Override
    public void registerSoftKeyboardListener(SoftKeyboardListener listener) {
        getIBaseActivity().registerSoftKeyboardListener(listener);
    }

    @Override
    public long defaultClickEventResponseTime() {
        return getIBaseActivity().defaultClickEventResponseTime();
    }

    @Override
    public Observable<Boolean> requestPermission(String permission) {
        return getIBaseActivity().requestPermission(permission);
    }

    @Override
    public boolean isAllowSendNotification() {
        return getIBaseActivity().isAllowSendNotification();
    }

    @Override
    public void registerSecurityChangedListener(SecurityChangedListener listener) {
        getIBaseActivity().registerSecurityChangedListener(listener);
    }

    @Override
    public boolean useSecModeUI() {
        return getIBaseActivity().useSecModeUI();
    }

    @Override
    public void openOrCloseSecMode(SecModeCallback callback) {
        getIBaseActivity().openOrCloseSecMode(callback);
    }

    @Override
    public void requestFullScreenAndLayoutStable(boolean stable) {
        getIBaseActivity().requestFullScreenAndLayoutStable(stable);
    }

    @Override
    public void translucentStatusBar() {
        getIBaseActivity().translucentStatusBar();
    }

    @Override
    public void useAKTextScale(float scale) {
        getIBaseActivity().useAKTextScale(scale);
    }
}
