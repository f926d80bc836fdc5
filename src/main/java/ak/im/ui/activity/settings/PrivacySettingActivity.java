/*
 * Shows the user's privacy switches, fills each one from the account and user managers, and sends
 * every change to the server. There are three ways a change is sent. The receipt switches are
 * written locally through PrivateInfoManager and then synced by a PropertySyncThread, which
 * restores the switch if the sync fails. The show-phone and screenshot switches go through
 * UpdateUserMeTask, which flips the User field and the switch back on failure. The two search
 * switches go through PrivacySwitchTask. EventBus events and a security-changed broadcast refresh
 * the switches and the title colours.
 */
package ak.im.ui.activity.settings;

import ak.im.module.AppAction;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.PrivateInfoManager;
import ak.im.task.PrivacySwitchTask;
import ak.im.ui.activity.SwipeBackActivity;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.EventBusHelper;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;

import event.AkeyIdSwitchEvent;
import event.PhoneNumberChangedEvent;
import event.ToastEventFactory;
import event.RoleChangedEvent;
import event.UserInfoUpdatedEvent;
import event.SearchPhoneChangedEvent;
import event.SwitchOptionEvent;

import constant.ActionConstants;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import ak.im.R;

/**
 * All view fields are assigned in init(), and the event handlers and refresh methods use them, so
 * none of those may run before init() has finished.
 */
public class PrivacySettingActivity extends SwipeBackActivity {
    private AKSwitchBtn readReceiptSwitch, showReceiptsSwitch;
    private AKSwitchBtn readBurnSwitch;
    private AKSwitchBtn showPhoneSwitch;
    private AKSwitchBtn searchAsimIdSwitch;
    private AKSwitchBtn searchPhoneSwitch;
    private AKSwitchBtn screenShotSwitch;
    private SharedPreferences settingsPrefs;
    private AKeyDialog dialog = null;
    private User userMe;
    private LinearLayout showPhoneLayout;
    private TextView showPhoneText, readReceiptText, searchPhoneText, searchAsimStatusText, akeyStatusText;
    private TextView titleBackView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before any content is set, so this call
        // must stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_settings);
        // EventBus stays registered from here until onDestroy. This pairing keeps events from
        // reaching the activity after it is destroyed.
        EventBusHelper.register(PrivacySettingActivity.this);
        init();
    }

    @Override
    public void onDestroy() {
        if (dialog != null) {
            dialog.dismiss();
        }
        EventBusHelper.unregister(PrivacySettingActivity.this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PhoneNumberChangedEvent event) {
        refreshShowPhoneSwitch();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is registered in onResume and unregistered here, so security broadcasts are
        // handled only while the activity is in the foreground.
        unregisterReceiver(uiRefreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(ActionConstants.ACTION_SECURITY_CHANGED);
        registerReceiver(uiRefreshReceiver, mIntentFilter);
        // The title is recoloured on every resume, because the security state may have changed
        // while the activity was paused and its receiver was unregistered.
        refreshTitleColor();
    }

    private BroadcastReceiver uiRefreshReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ActionConstants.ACTION_SECURITY_CHANGED.equals(action)) {
                refreshTitleColor();
            }
        }
    };

  @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AkeyIdSwitchEvent event){
        refreshAkeyIdStatus();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RoleChangedEvent event){
        Log.d("SettingsActivity","role is changed,update the UI");
        refreshReadReceiptSwitch();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SearchPhoneChangedEvent event){
        refreshSearchPhoneSwitch();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SwitchOptionEvent event){
        // The option number picks which switch takes the event's state: 1 read receipt, 2
        // read-burn, 3 show phone, 4 show receipts, 5 search by ID, 6 search by phone, 7
        // screenshot. Any other number is ignored.
        switch (event.getmOption()) {
            case 1:
                readReceiptSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 2:
                readBurnSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 3:
                showPhoneSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 4:
                showReceiptsSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 5:
                searchAsimIdSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 6:
                searchPhoneSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 7:
                screenShotSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            default:
                break;
        }
    }

    private void sendSearchAsimIdSwitch(CompoundButton compoundButton, boolean b) {
        // The state is read from the switch itself and sent as "on" or "off". The third argument
        // is false here and true for the search-by-phone switch, and that flag is the only
        // difference between the two tasks.
        String state = searchAsimIdSwitch.isChecked()?"on":"off";
        PrivacySwitchTask task = new PrivacySwitchTask(UserManager.getInstance().getUserMe().getJID(),state,false,context);
        // The task is handed the switch it came from, so it can act on that switch once the
        // request finishes.
        task.setCurrBtn(searchAsimIdSwitch);
        task.execute();
    }

    private void sendSearchPhoneSwitch(CompoundButton compoundButton, boolean b) {
        String state = searchPhoneSwitch.isChecked()?"on":"off";
        PrivacySwitchTask task = new PrivacySwitchTask(UserManager.getInstance().getUserMe().getJID(),state,true,context);
        task.setCurrBtn(searchPhoneSwitch);
        task.execute();
        // The action log records the listener's boolean, which is the new checked state.
        AkeyChatUtils.logNormalAppAction(false,"", AppAction.APP_ACTION_41,""+b,0L);
    }

    private void refreshTitleColor() {
        View headerv = findViewById(R.id.main_head); // 背景色
        // The header background and the back-button selector both follow AKeyManager.isSecurity(),
        // so both must be switched together to keep the colours matching.
        if (AKeyManager.isSecurity()) {
            headerv.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headerv.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void refreshAkeyIdStatus(){
        AccountManager am = AccountManager.getInstance();
        // The status text starts as the first of two fixed strings and is replaced by the second
        // whenever the ID search counts as off.
        String strAkeyStatus = "盒主已开启";
        // A null flag means no server value is known, so the locally stored search-by-ID setting
        // decides both texts. Example: null with getSearchAsimId() false gives the server_close
        // text and the second status string.
        if (am.isAkeyIdSwitch() == null){
            searchAsimStatusText.setText(getString(am.getSearchAsimId() ? R.string.server_open : R.string.server_close));
            if (!am.getSearchAsimId())
                strAkeyStatus = "盒主已关闭";
        }else if(!am.isAkeyIdSwitch().equals("true")){
            strAkeyStatus = "盒主已关闭";
        }
        // When the flag is non-null it overrides the search text set above. This uses the same
        // exact-"true" test, so the two texts always agree.
        if (am.isAkeyIdSwitch() != null){
            searchAsimStatusText.setText(getString(am.isAkeyIdSwitch().equals("true") ? R.string.server_open : R.string.server_close));
        }

        akeyStatusText.setText(strAkeyStatus);
    }

    private void refreshReadReceiptSwitch(){
        userMe = UserManager.getInstance().getUserMe();
        Role role = RoleManager.getInstance().getRoleById(userMe.getUser_role_id());
        // With no role found, nothing locks the switch: it shows the stored choice.
        if (role != null){
            Log.d("SettingsActivity","switch is "+role.isAllow_close_receipt());
            // A role that forbids closing receipts forces the switch on and locks it. A role that
            // allows closing shows the stored choice and unlocks it.
            if (role.isAllow_close_receipt()){
                readReceiptSwitch.setCheckedImmediatelyNoEvent(AccountManager.getInstance().getPrivacyRecvAndReadSwitch());
                readReceiptSwitch.setEnabled(true);
            }else{
                readReceiptSwitch.setCheckedImmediatelyNoEvent(true);
                readReceiptSwitch.setEnabled(false);
            }
        }else{
            Log.d("SettingsActivity","role is null ,id is "+userMe.getUser_role_id());
            readReceiptSwitch.setCheckedImmediatelyNoEvent(AccountManager.getInstance().getPrivacyRecvAndReadSwitch());
        }
        // The label colour follows the switch's enabled state rather than the role. In the no-role
        // branch, the switch therefore keeps whatever enabled state it already had.
        if (readReceiptSwitch.isEnabled()){
            readReceiptText.setTextColor(getResources().getColor(R.color.darkgray));
        }else{
            readReceiptText.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    private void refreshSearchPhoneSwitch(){
        boolean searchUser = AccountManager.getInstance().isSearchUserByPhoneSystem(),allowSearch =
                AccountManager.getInstance().isAllowSearchUserByPhoneDefined();
        Log.d("SettingsActivity","searchUser:"+searchUser+"   allowSearch:"+allowSearch);
        // The user may change the switch only when the system enables phone search and the user is
        // allowed to define it. Otherwise the switch mirrors the system flag and is locked.
        // Example: system true with allowSearch false gives a checked, disabled switch and a grey
        // label.
        if (searchUser && allowSearch){
            searchPhoneSwitch.setCheckedImmediatelyNoEvent(AccountManager.getInstance().getSearchPhoneNum());
            searchPhoneSwitch.setEnabled(true);
        }else{
            searchPhoneSwitch.setCheckedImmediatelyNoEvent(searchUser);
            searchPhoneSwitch.setEnabled(false);
        }

        if (searchPhoneSwitch.isEnabled()){
            searchPhoneText.setTextColor(getResources().getColor(R.color.darkgray));
        }else{
            searchPhoneText.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    private void init() {
        TextView companyNameTV = (TextView) findViewById(R.id.title_by_oem);
        // The title string depends only on AccountManager.isAsim().
        companyNameTV.setText(AccountManager.isAsim() ? R.string.add_asim_me : R.string
                .add_count_me);
        settingsPrefs = getSharedPreferences("asim_im_settings_pref", MODE_PRIVATE);
        titleBackView = (TextView) findViewById(R.id.tv_title_back);
        titleBackView.setOnClickListener(view -> onBackClicked(view));

        searchAsimStatusText = (TextView)findViewById(R.id.search_asim_btn_me_box);
        akeyStatusText = (TextView)findViewById(R.id.content);
        // Each refresh runs right after its views are found, because the refresh methods write to
        // those views.
        refreshAkeyIdStatus();

        readReceiptSwitch = (AKSwitchBtn) findViewById(R.id.common_msg_recepits_toggle_btn);
        readReceiptText = (TextView)findViewById(R.id.txtMsg);
        // Each switch gets its starting state before its listener is attached. That way, filling
        // in the stored value can never run a change handler and send a request.
        refreshReadReceiptSwitch();
        readReceiptSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onReadReceiptChanged(buttonView,isChecked));
        // 阅后即焚
        readBurnSwitch = (AKSwitchBtn) findViewById(R.id.read_burn_msg_recepits_toggle_btn);
        readBurnSwitch.setCheckedImmediatelyNoEvent(AccountManager.getInstance().getPrivacyDestroySwitch());
        readBurnSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onReadBurnChanged(buttonView, isChecked));
        // 显示回执
        showReceiptsSwitch = (AKSwitchBtn) findViewById(R.id.show_recepits_toggle_btn);
        showReceiptsSwitch.setCheckedImmediatelyNoEvent(AccountManager.getInstance().getPrivacyShowSwitch());
        showReceiptsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onShowReceiptsChanged(buttonView, isChecked));
        // 显示手机号
        showPhoneLayout = (LinearLayout) findViewById(R.id.show_phone_switch_layout);
        showPhoneSwitch = (AKSwitchBtn) findViewById(R.id.show_phone_switch_btn);
        showPhoneText = (TextView)findViewById(R.id.show_phone_switch_txt);
        searchPhoneText = (TextView) findViewById(R.id.search_user_phone_txt);
        refreshShowPhoneSwitch();
        showPhoneSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onShowPhoneChanged(buttonView,isChecked));
        // AsimId
        searchAsimIdSwitch = (AKSwitchBtn) findViewById(R.id.search_asim_btn_me);
        searchAsimIdSwitch.setCheckedImmediatelyNoEvent(AccountManager.getInstance().getSearchAsimId());
        searchAsimIdSwitch.setOnCheckedChangeListener((buttonView,isChecked) -> sendSearchAsimIdSwitch
                (buttonView,isChecked));
        //search phone switch
        searchPhoneSwitch = (AKSwitchBtn) findViewById(R.id.search_phone_btn_me);
        refreshSearchPhoneSwitch();
        searchPhoneSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> sendSearchPhoneSwitch(buttonView,
                isChecked));

        screenShotSwitch = (AKSwitchBtn)findViewById(R.id.signalchat_screenshot_toggle_btn);
        screenShotSwitch.setCheckedImmediatelyNoEvent(UserManager.getInstance().getUserMe().isScreenShotPunish());
        screenShotSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onScreenShotChanged(buttonView,isChecked));

        findViewById(R.id.msgReceipts).setVisibility(View.VISIBLE);
        View punishView = findViewById(R.id.llScreenPunish);
        // The screenshot-punishment row is shown only when isOldServer returns true for the
        // version constant it is given.
        if (AccountManager.getInstance().isOldServer(ActionConstants.SCREEN_PUNISH_SERVER_VERSION)){
            punishView.setVisibility(View.VISIBLE);
        }else{
            punishView.setVisibility(View.GONE);
        }
    }

    private void refreshShowPhoneSwitch(){      // 判断是否使能显示手机号switch
        boolean showNumber = AccountManager.getInstance().isShowNumberToFriendBySystem(),allowShow =
                AccountManager.getInstance().isAllowShowNumberToFriendByUser();
        Log.d("SettingsActivity","showNumber:"+showNumber+"   allowShow:"+allowShow);
        // This works like the search-phone rule. The stored per-user choice is shown and editable
        // only when the system shows numbers and the user is allowed to choose. Otherwise the
        // switch shows the system flag and is locked.
        if (showNumber && allowShow){
            showPhoneSwitch.setCheckedImmediatelyNoEvent(UserManager.getInstance().getUserMe().isShowPhoneNumber());
            showPhoneSwitch.setEnabled(true);
        }else{
            showPhoneSwitch.setCheckedImmediatelyNoEvent(showNumber);
            showPhoneSwitch.setEnabled(false);
        }

        if (showPhoneSwitch.isEnabled()){
            showPhoneText.setTextColor(getResources().getColor(R.color.darkgray));
        }else{
            showPhoneText.setTextColor(getResources().getColor(R.color.grey));
        }
    }

    private void onBackClicked(View v) {
        finish();
    }

    //同步失败时还原已读回执开关
    private void restoreReadReceiptSwitch() {
        // The switch is set to the opposite of the value AccountManager now reports, and that
        // state is then written back under the same key. Example: if the manager reports true
        // after the failed toggle, the switch becomes false and false is stored.
        readReceiptSwitch.setCheckedImmediatelyNoEvent(!AccountManager.getInstance().getPrivacyRecvAndReadSwitch());
        PrivateInfoManager.Companion.getInstance().setPrivacySwitch(readReceiptSwitch.isChecked(), "sendRecvReadReceipts");
    }

    //截屏处罚
    private void onScreenShotChanged(CompoundButton buttonView, boolean isChecked){
        User user = UserManager.getInstance().getUserMe();
        // The flag is copied from the switch into the shared User object before the task runs. The
        // task sends that object, and on failure it flips the same field back.
        if (screenShotSwitch.isChecked())
            user.setScreenShotPunish(true);
        else
            user.setScreenShotPunish(false);
        new UpdateUserMeTask(user,2).execute("update.info");
        AkeyChatUtils.logNormalAppAction(false,"", AppAction.APP_ACTION_42,""+user.isScreenShotPunish(),0L);
    }

    // 已读回执
    private void onReadReceiptChanged(CompoundButton buttonView, boolean isChecked) {
        // The new state is stored locally first and only then synced. If the sync fails, the
        // thread's callback runs restoreReadReceiptSwitch on the UI thread to undo the change.
        PrivateInfoManager.Companion.getInstance().setPrivacySwitch(isChecked, "sendRecvReadReceipts");
        PostSwitchAction action = () -> restoreReadReceiptSwitch();
        new PropertySyncThread(action, "sendRecvReadReceipts").start();
    }

    private void restoreReadBurnSwitch() {
        // This follows the same restore pattern as the read-receipt switch, but uses the read-burn
        // key and its AccountManager value.
        readBurnSwitch.setCheckedImmediatelyNoEvent(!AccountManager.getInstance().getPrivacyDestroySwitch());
        PrivateInfoManager.Companion.getInstance().setPrivacySwitch(readBurnSwitch.isChecked(), "sendDestroyReceipts");
    }

    // 阅后即焚
    private void onReadBurnChanged(CompoundButton buttonView, boolean isChecked) {
        PrivateInfoManager.Companion.getInstance().setPrivacySwitch(isChecked, "sendDestroyReceipts");
        PostSwitchAction action = () -> restoreReadBurnSwitch();
        new PropertySyncThread(action, "sendDestroyReceipts").start();
    }

    private void restoreShowReceiptsSwitch() {
        // This follows the same restore pattern, but uses the show-receipts key and its
        // AccountManager value.
        showReceiptsSwitch.setCheckedImmediatelyNoEvent(!AccountManager.getInstance().getPrivacyShowSwitch());
        PrivateInfoManager.Companion.getInstance().setPrivacySwitch(showReceiptsSwitch.isChecked(), "showReceiptsLabel");
    }

    // 显示回执
    private void onShowReceiptsChanged(CompoundButton buttonView, boolean isChecked) {
        // The value is read from the switch rather than the listener argument. In the normal case,
        // where the listener is reporting this switch's own change, the two are the same.
        PrivateInfoManager.Companion.getInstance().setPrivacySwitch(showReceiptsSwitch.isChecked(), "showReceiptsLabel");
        PostSwitchAction action = () -> restoreShowReceiptsSwitch();
        new PropertySyncThread(action, "showReceiptsLabel").start();
    }

    private void onShowPhoneChanged(CompoundButton buttonView, boolean isChecked) {
        // In off-server mode nothing is sent. A dialog is shown and the switch is set back to the
        // opposite of the requested state.
        if (AccountManager.getInstance().isOffServerModel()) {
            AkeyChatUtils.showServerOffDialog(PrivacySettingActivity.this);
            showPhoneSwitch.setCheckedImmediatelyNoEvent(!isChecked);
            return;
        }
        userMe = UserManager.getInstance().getUserMe();
        // The flag is stored on the User as the string "true" or "false", not as a boolean.
        if (showPhoneSwitch.isChecked())
            userMe.setShowPhoneNumber("true");
        else
            userMe.setShowPhoneNumber("false");
        // The server update and the action log run only when the user may choose to show the
        // number. Otherwise only the in-memory User object is changed.
        if (AccountManager.getInstance().isAllowShowNumberToFriendByUser()) {
            new UpdateUserMeTask(userMe, 1).execute("update.info");
            AkeyChatUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_40, "" + showPhoneSwitch.isChecked(), 0L);


        }

    }

    /**
     * Sends one property to the server off the UI thread. If that fails, it shows the server's
     * error and runs the callback on the UI thread so the caller can restore its switch.
     */
    public class PropertySyncThread extends Thread {
        private PostSwitchAction callback;
        private String action;

        public PropertySyncThread(PostSwitchAction callback, String action) {
            this.callback = callback;
            this.action = action;
        }

        @Override
        public void run() {
            super.run();
            String message = null;
            // A null action skips the request. The message then stays null, no toast is shown, and
            // the callback still runs.
            if (action != null) {
                message = UserManager.getInstance().setMyPropertiesToServer(action);
                // Only the exact reply "success" ends the thread early. Every other reply,
                // including an empty one, leads to the restore callback.
                if ("success".equals(message)) {
                    return;
                }
            }
            if (!TextUtils.isEmpty(message)) {
                JSONObject jsonMessage = null;
                // A reply that fastjson cannot parse as an object is caught here and leaves
                // jsonMessage null. The raw reply is then shown as the toast instead.
                try {
                    jsonMessage = JSON.parseObject(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (jsonMessage != null) {
                    // A reply that parses but has no description shows no toast at all, though the
                    // switch is still restored.
                    String description = jsonMessage.getString("description");
                    if (!TextUtils.isEmpty(description)) {
                        EventBusHelper.sendEvent(new ToastEventFactory(description));
                    }
                } else {
                    EventBusHelper.sendEvent(new ToastEventFactory(message));
                }
            }
            // The callback changes views, so it is posted to the UI thread instead of running on
            // this worker thread.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    callback.doSomething();
                }
            });
        }
    }

    /**
     * Implemented by the restore lambdas. It is called only after a failed or skipped sync.
     */
    public interface PostSwitchAction {
        void doSomething();
    }

    /**
     * Sends the changed User to the server in the background. It saves the User on success and
     * rolls back the field and switch on failure. Option 1 is the show-phone flag and option 2 is
     * the screenshot flag.
     */
    public class UpdateUserMeTask extends AsyncTask<String, Void, Boolean> {

        private User user;
        private int option;

        public UpdateUserMeTask(User user, int option) {
            this.user = user;
            this.option = option;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Boolean doInBackground(String... strings) {
            Thread.currentThread().setName("update-user-me");
            Akeychat.UserPublicSetResponse response = null;
            // The option picks the numeric code passed to updateUserPublicInfo. Any option other
            // than 1 or 2 sends nothing, leaves the response null and reports failure.
            if (1 == option) {
                response = UserManager.getInstance().updateUserPublicInfo(user, 16, null);
            } else if(2 == option){
                response = UserManager.getInstance().updateUserPublicInfo(user,19,null);
            }
            // A null response is treated as failure, and the shared User is not saved through
            // setUserMe.
            if (response == null) {//服务器还原失败
                Log.w("SettingsActivity", "set failed return");
                return false;
            }
            // The updated User is saved before the event is posted, so subscribers that read the
            // current user see the new value.
            UserManager.getInstance().setUserMe(user);
            Log.i("SettingsActivity", "user me :" + user.toString());
            try {
                // Both callers pass "update.info" as the only argument, and that value becomes the
                // event's payload. If posting throws, the exception is swallowed and the update
                // still counts as done.
                EventBus.getDefault().post(new UserInfoUpdatedEvent(strings[0]));
            } catch (Exception e) {
                return true;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // On failure, the field matching the option is inverted on the User and the same
            // inverted value goes to its switch. Example: show-phone turned on gives
            // isShowPhoneNumber() true, so the field becomes "false" and the switch is unchecked.
            if (!aBoolean) {
                getIBaseActivity().showToast(R.string.add_new_user_failure);
                if (1 == option) {
                    boolean result = user.isShowPhoneNumber();
                    user.setShowPhoneNumber("" + !result);
                    showPhoneSwitch.setCheckedImmediatelyNoEvent(!result);
                }else if(2 == option){
                    boolean punish = user.isScreenShotPunish();
                    user.setScreenShotPunish(!punish);
                    screenShotSwitch.setCheckedImmediatelyNoEvent(!punish);
                }
            } else {
                // On success, nothing but a log line happens here, because the switch already
                // shows the new state.
                Log.w("SettingsActivity", "other br,type:" + option);
            }

        }
    }
}
