/*
 * Builds and refreshes the personal menu page: the signed-in user's avatar, nickname, gender
 * badge, ID, enterprise and server labels, and entries for settings, devices, broadcast, feedback,
 * box management and box purchase. onCreateView finds every view, wires the click handlers, then
 * calls showReqFromOtherBox and refreshMyInfoView, which fill the views from UserManager,
 * AccountManager, RoleManager and EnterpriseManager. The user field set by refreshMyInfoView is
 * then shared by the role, invite-code, QR and purchase handlers. The public refresh methods and
 * onRoleChangedEvent touch view fields, so they need onCreateView to have run first. Update hints
 * arrive through LiveData tied to the view lifecycle.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.NewManageOnlineDeviceActivity;
import ak.im.module.EnterpriseInfo;
import ak.im.module.OnlineSession;
import ak.im.module.Role;
import ak.im.module.UpdateBean;
import ak.im.module.User;
import ak.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.UpdateManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.ImageLoader;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.ui.activity.settings.SettingsActivity;
import ak.im.ui.view.OnlineSessionAdapter;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.DensityUtils;
import ak.im.utils.ShareHelper;
import ak.im.utils.StringUtils;
import ak.im.utils.EventBusHelper;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.asim.protobuf.Akeychat;

import event.RefreshUserEvent;


import java.util.ArrayList;
import java.util.List;

import app.flavor.FlavorConfigKt;
import ak.im.R;

/**
 * Needs a host activity that is a BaseActivity; onCreate casts to it. The attached flag is set
 * once the first view build has filled its data and is cleared in onDestroy.
 */
public class MineFragment extends BaseFragment {
    private static final String TAG = "MineFragment";
    private LinearLayout enterpriseLayout;
    private TextView enterpriseNameTxt;
    private LinearLayout shareAkchatLayout;
    private LinearLayout headLayout = null;
    private LinearLayout userDeviceLayout = null;
    private ImageView avatarImg = null;
    private ImageView sexIcon = null;
    private TextView nickNameTxt = null;
    private TextView asimIdTxt = null;
    private TextView shareInviteCodeTxt = null;
    private View boxManagerView;
    private TextView hiddenTxt = null;
    private ListView onlineDeviceList = null;
    private OnlineSessionAdapter onlineAdapter = null;
    private List<OnlineSession> onlineSessions = new ArrayList<OnlineSession>();
    private User user = null;
    private ActivityBaseApi baseActivity;
    private TextView boxRequestTxt;
    private TextView paopaoRequestTxt;
    private View contactFeedbackLayout;
    private View feedbackPaopaoTxt;
    private View checkPositionView;
    private View vipSatelliteView;
    private View backgroundView;
    private boolean attached = false;
    private View broadcastView;
    private View caView;
    private ImageView dlpIcon;
    private TextView buyBoxView;

    public MineFragment() {
    }

    private void openProfile(View v) {
        startActivity(new Intent(context, ProfileActivity.class));
    }

    private void openDeviceManage(View v) {
        startActivity(new Intent(context, NewManageOnlineDeviceActivity.class));
    }

    private void openBroadcast(View v) {
        startActivity(new Intent(getContext(), BroadcastMessageActivity.class));
    }

    private void openCertManage(View v) {
        startActivity(new Intent(getContext(), CertManageActivity.class));
    }

    private void openInviteCode(View v) {
        Intent rIntent = new Intent();
        rIntent.setClass(context, InviteCodeActivity.class);
        startActivity(rIntent);
    }

    /**
     * The boxtalk flavor encodes the account's discovery id; every other flavor encodes the
     * enterprise's discoverServerIP, so info is read only outside boxtalk.
     */
    private void openEnterpriseQr(EnterpriseInfo info, View v) {
        String domain = FlavorConfigKt.isFlavor("boxtalk") ?
                AccountManager.getInstance().getDiscoveryId() : info.discoverServerIP;
        AkeyChatUtils.startQRCodeActivity(getActivity(),
                "server", domain, null);
    }

    /**
     * Does nothing until refreshMyInfoView has loaded user. A null or empty id shows the not-set
     * placeholder; any other id is shown as is.
     */
    private void refreshAkeyId() {
        if (user != null) {
            String asimId = user.getAkeyId();
            if (TextUtils.isEmpty(asimId)) {
                asimIdTxt.setText(getString(R.string.asimid_not_set));
            } else {
                if (asimId.length() > 0) {
                    asimIdTxt.setText(asimId);
                }
            }

        }
    }

    private void hideCaView() {
        caView.setVisibility(View.GONE);
    }

    /**
     * A user with no role, or a role not found, gets an enabled entry in the light color; a role
     * without the invite-code permission gets a disabled, grey entry. The click listener is
     * attached in all three cases, but a disabled view does not deliver clicks. isShareEnabled
     * returns true, so this body always runs.
     */
    private void refreshInviteCodeButton() {
        if (isShareEnabled()) {
            Role role = user == null ? null : RoleManager.getInstance().getRoleByIdFromDam(user.getUser_role_id());
            if (role != null) {
                if (role.isShare_invitation_code()) {
                    shareInviteCodeTxt.setEnabled(true);
                    shareInviteCodeTxt.setTextColor(getResources().getColor(R.color.slide_menu_light_txt_color));
                } else {
                    shareInviteCodeTxt.setEnabled(false);
                    shareInviteCodeTxt.setTextColor(getResources().getColor(R.color.grey));
                }
            } else {
                shareInviteCodeTxt.setTextColor(getResources().getColor(R.color.slide_menu_light_txt_color));
                shareInviteCodeTxt.setEnabled(true);
            }
            shareInviteCodeTxt.setOnClickListener(this::openInviteCode);
        }
    }

    /**
     * A null role leaves the broadcast entry as it was instead of hiding it.
     */
    private void updateGroupSendView(Role role) {
        if (null != role) {
            if (role.isAllow_group_send()) {
                broadcastView.setVisibility(View.VISIBLE);
            } else {
                broadcastView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * On a device that is not the master, the entry is hidden and
     * AKApplication.finishDeviceActivity is called as well, so an already open device screen does
     * not stay reachable.
     */
    private void refreshDeviceLayout() {
        if (!AccountManager.getInstance().isMasterDevice()) {
            userDeviceLayout.setVisibility(View.GONE);
            AKApplication.finishDeviceActivity();
        } else {
            userDeviceLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setHeadBackground(int id) {
        this.backgroundView.setBackgroundResource(id);
    }

    /**
     * dlpIcon is found in onCreateView, so before that this does nothing.
     */
    private void updateDlpIcon(boolean choice) {
        if (dlpIcon != null) {
            DLPManger.setUserDLPIcon(dlpIcon, choice);
        }
    }

    private boolean isDlpSupported() {
        return AccountManager.getInstance().isSupportDLP();
    }

    /**
     * Reads the current user from UserManager instead of the cached user field, so the check uses
     * the latest id.
     */
    private void onAsimIdClick(View v) {
        User me = UserManager.getInstance().getUserMe();
        String asimId = null;
        if (me != null) {
            asimId = me.getAkeyId();
        } else {
            Log.e(TAG, "click my AK id but me is null");
            return;
        }

        // Only a missing or empty id opens the editor; an existing id makes the tap do nothing.
        if (asimId == null || asimId.length() <= 0) {
            Intent i = new Intent(context, ModifyAsimIdActivity.class);
            i.putExtra("user_jid", UserManager.getInstance().getUserMe().getJID());
            // through the main screen, whose MODIFY_ASIM_ID_REQUEST answer shares the new ID
            requireActivity().startActivityForResult(i, MainActivity.MODIFY_ASIM_ID_REQUEST);
        }
    }

    private void openSettings(View v) {
        Intent settingsActivityIntent = new Intent();
        settingsActivityIntent.setClass(context, SettingsActivity.class);
        startActivity(settingsActivityIntent);
    }

    /**
     * A null bean or an upgrade value of 0 hides the hint; any other value shows the target's big
     * version with a dot drawable on the left.
     */
    private void showUpdateHint(TextView versionView, UpdateBean updateBean) {
        if (updateBean == null || updateBean.getUpgrade() == 0) {
            versionView.setVisibility(View.GONE);
            return;
        }
        versionView.setVisibility(View.VISIBLE);
        versionView.setText(String.format(getString(R.string.settings_asim_new_version), UpdateManager.getInstance().getBigVersion(updateBean.getTargetVersion())));
        Drawable drawable = getResources().getDrawable(R.drawable.shape_update_dot);
        // 这一步必须要做,否则不会显示.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        // The 8dp gap is turned into pixels for the current screen density.
        versionView.setCompoundDrawablePadding(DensityUtils.dip2px(8.0f));
        versionView.setCompoundDrawables(drawable, null, null, null);
    }

    /**
     * Needs both a loaded user and a non-null ID. It passes the name and the ID to the user-info
     * QR screen; a null ID means no QR opens.
     */
    private void openUserQr(View v) {
        if (user != null) {
            if (user.getAkeyId() != null) {
                AkeyChatUtils.startQRCodeActivity(getActivity(),
                        "userinfo",
                        user.getName(), user.getAkeyId());
            }
        }
    }

    private void openBoxManage(View v) {
        Intent intent = new Intent(getActivity(),
                BoxTalkManageActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * Static, so it uses the application's top activity as the context. It also needs
     * loadFeedBackUser to return a user, whose name is passed as the feedback target.
     */
    private static void openFeedback(View v) {
        User boxUser = UserManager.getInstance().loadFeedBackUser();
        AkeyChatUtils.startFeedBackActivity(AKApplication.getTopActivity(),
                boxUser.getName(), "", null);
    }

    private void openShare(View v) {
        new ShareHelper(getActivity(), context).startShare(true, "");
    }

    private void openModifyProfile(View v) {
        Intent rIntent = new Intent();
        rIntent.setClass(context, ProfileActivity.class);
        startActivity(rIntent);
    }

    /**
     * Reports whether the view has been built and not yet destroyed, so callers can tell when the
     * refresh methods have views to work on.
     */
    public boolean isExist() {
        return attached;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the fragment's life; a host that is not a BaseActivity makes this cast throw.
        baseActivity = ((BaseActivity)getActivity()).getIBaseActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View slideView = inflater.inflate(R.layout.new_slide_menu, container, false);
        slideView.findViewById(R.id.ll_start_settings).setOnClickListener(this::openSettings);
        TextView versionView = (TextView) slideView.findViewById(R.id.tv_mine_asim_version);
        // The observer is tied to the view lifecycle, so updates stop when the view is destroyed
        // and resume with the latest value after it is rebuilt.
        UpdateManager.getInstance().getUpdateBeanLiveData().observe(getViewLifecycleOwner(), updateBean -> showUpdateHint(versionView, updateBean));
        dlpIcon = (ImageView) slideView.findViewById(R.id.iv_user_dlp);
        enterpriseLayout = (LinearLayout) slideView.findViewById(R.id.my_enterprise_layout);
        enterpriseNameTxt = (TextView) slideView.findViewById(R.id.my_enterprise_name_txt);
        TextView buyEnterpriseView = (TextView) slideView.findViewById(R.id.tv_buy_enterprise);
        TextView feedbackView = (TextView) slideView.findViewById(R.id.tv_feedback);
        // This is shown here, but refreshMyInfoView, called below, sets it to GONE, so after the
        // view is built the layout ends up hidden.
        enterpriseLayout.setVisibility(View.VISIBLE);
        ImageView editView = (ImageView)slideView.findViewById(R.id.iv_modify);
        editView.setOnClickListener(this::openModifyProfile);
        this.headLayout = (LinearLayout) slideView.findViewById(R.id.ll_head);
        this.headLayout.setOnClickListener(this::openProfile);
        this.userDeviceLayout = (LinearLayout) slideView.findViewById(R.id.user_device_layout);
        this.userDeviceLayout.setOnClickListener(this::openDeviceManage);
        this.avatarImg = (ImageView) slideView.findViewById(R.id.user_avatar_img);
        this.sexIcon = (ImageView) slideView.findViewById(R.id.sex_icon);
        ImageView qrCodeIv = (ImageView) slideView.findViewById(R.id.qr_code);
        this.nickNameTxt = (TextView) slideView.findViewById(R.id.tv_my_nick);
        this.shareInviteCodeTxt = (TextView) slideView.findViewById(R.id.tv_share_akchat);
        this.shareInviteCodeTxt.setText(getString(R.string.share_invite_code));
        this.asimIdTxt = (TextView) slideView.findViewById(R.id.tv_asimid);
        LinearLayout asimIdLayoutView = (LinearLayout) slideView.findViewById(R.id.user_asimid_layout);
        shareAkchatLayout = (LinearLayout) slideView.findViewById(R.id.ll_share_akchat);
        vipSatelliteView = slideView.findViewById(R.id.tvVipSatellite);
        checkPositionView = slideView.findViewById(R.id.tvCheckMyPosition);
        backgroundView = slideView.findViewById(R.id.rl_bg);
        caView = slideView.findViewById(R.id.tv_ca);
        buyBoxView = (TextView) slideView.findViewById(R.id.buy_boxtalk);
        // The box master is sent to the box invite-code screen; anyone else gets a browser page.
        // For example, a base of B and an enterprise id of E give the URL
        // B/app/mallBoxPurchase?boxid=E&from=1.
        buyBoxView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Any exception while building the URL or starting the activity is caught and
                // logged, including a null user or server and no app able to open the URL, so a
                // tap cannot crash the page.
                try {
                    if(user.getName().equals(AccountManager.getInstance().getBoxMasterName())) {
                        Intent intent = new Intent(MineFragment.this.getActivity(), BoxInviteCodeActivity.class);
                        startActivity(intent);
                    }else {
                        String url = AccountManager.getInstance().getM5MBase() + "/app/mallBoxPurchase?boxid=" + AccountManager.getInstance().getServer().getEnterpriseId() + "&from=1";
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.VIEW")    ;
                        Uri content_url = Uri.parse(url)   ;
                        intent.setData(content_url);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i(MineFragment.TAG,"buyBox error is " +e.getMessage());
                }
            }
        });
        broadcastView = slideView.findViewById(R.id.tv_broadcast_message);
        broadcastView.setOnClickListener(this::openBroadcast);
        // The CA entry starts hidden, yet still gets a click handler.
        hideCaView();
        caView.setOnClickListener(this::openCertManage);

        this.onlineDeviceList = (ListView) slideView.findViewById(R.id.lv_online_device);
        onlineDeviceList.setVisibility(View.GONE);
        // refreshMyInfoView, run below, sets this layout again through refreshDeviceLayout, which
        // shows it on a master device; so under boxtalk this hide only lasts on non-master
        // devices.
        if (FlavorConfigKt.isFlavor("boxtalk")) {
            userDeviceLayout.setVisibility(View.GONE);
        }

        this.onlineAdapter = new OnlineSessionAdapter(context, onlineSessions);
        this.asimIdTxt.setLongClickable(false);
        // asimIdClickListener is a field initializer, so it already exists when this runs. Long
        // clicks are turned off so a long press does not act on the ID text.
        this.asimIdTxt.setOnClickListener(asimIdClickListener);
        qrCodeIv.setOnClickListener(this::openUserQr);
        boxManagerView = slideView.findViewById(R.id.start_manager_boxtalk);
        boxManagerView.setOnClickListener(this::openBoxManage);
        boxRequestTxt = (TextView) slideView.findViewById(R.id.req_box);
        paopaoRequestTxt = (TextView) slideView.findViewById(R.id.req_paopao_txt);
        contactFeedbackLayout = slideView.findViewById(R.id.contact_feedback_layout);
        feedbackPaopaoTxt = slideView.findViewById(R.id.feedback_paopao_txt);
        contactFeedbackLayout.setOnClickListener(MineFragment::openFeedback);
        // Both calls need the views found above, so they must stay after the lookups.
        showReqFromOtherBox();
        refreshMyInfoView();
        // Set after the first data fill, so isExist is false until the view holds user data.
        attached = true;
        refreshInviteCodeButton();
        // isShareEnabled returns true, so the share layout is never hidden here.
        if (!isShareEnabled()) {
            shareAkchatLayout.setVisibility(View.GONE);
        }
        View shareAsim = slideView.findViewById(R.id.ll_share_asim);
        // This share entry stays hidden, so its click handler is not reachable from the page.
        shareAsim.setVisibility(View.GONE);
        shareAsim.setOnClickListener(this::openShare);
        TextView serverIdTxt = (TextView) slideView.findViewById(R.id.server_id_view);
        // With no server configured the label is hidden; otherwise it shows the login-server
        // caption, a space and the enterprise id.
        if (AccountManager.getInstance().getServer() == null) {
            serverIdTxt.setVisibility(View.GONE);
        } else {
            serverIdTxt.setText(
                    getString(R.string.login_server_id) + " " + AccountManager.getInstance().getServer().getEnterpriseId());
        }
        return slideView;
    }

    /**
     * Declared as a field so that one listener instance is reused for the ID text.
     */
    View.OnClickListener asimIdClickListener = this::onAsimIdClick;

    @Override
    public void onDestroy() {
        super.onDestroy();
        attached = false;
    }

    /**
     * Feedback support is checked again on each resume, so a change made on another screen shows
     * up on return.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshFeedbackUi();
    }

    /**
     * Reads user.getUser_role_id() without a null check, so it needs refreshMyInfoView to have
     * loaded a user and onCreateView to have built the views.
     */
    public void onRoleChangedEvent() {
        updateGroupSendView(
                RoleManager.getInstance().getRoleByIdFromDam(user.getUser_role_id()));
        refreshDeviceLayout();
        refreshInviteCodeButton();
    }

    /**
     * Needs contactFeedbackLayout, so it only works after onCreateView. When feedback is
     * supported, the entry is shown, loadFeedBackUser must return a user, and the unread dot stays
     * hidden.
     */
    public void refreshFeedbackUi() {
        Log.debug(TAG, "supportFeedback " + AccountManager.getInstance().supportNormalFeedback());
        if (AccountManager.getInstance().supportNormalFeedback()) {
            contactFeedbackLayout.setVisibility(View.VISIBLE);
            User boxUser = UserManager.getInstance().loadFeedBackUser();
            boxUser.getJID();
            feedbackPaopaoTxt.setVisibility(View.GONE);
        } else {
            contactFeedbackLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Both map views are hidden on each refresh whatever the user data holds.
     */
    public void refreshMyInfoView() {
        vipSatelliteView.setVisibility(View.GONE);
        checkPositionView.setVisibility(View.GONE);
        user = UserManager.getInstance().getUserMe();
        // The user is taken from memory first, then from the local store by account username. If
        // both are null, a RefreshUserEvent is posted and the method returns early, leaving every
        // view below as it was.
        if (user == null) {
            Log.w(TAG, "getUserMe is null so need not update my info.");
            user = UserManager.getInstance().getLocalUserMe(AccountManager.getInstance().getUsername());
            if (user == null) {
                Log.w(TAG, " dbUser is null so need not update my info.");
                EventBusHelper.sendEvent(new RefreshUserEvent());
                return;
            }
        }
        Log.i(TAG, "check my binding id:" + user.getBindingID());

        refreshAkeyId();

        // A null nickname hides the label. Otherwise the name is set and the text color forced to
        // white, and that color call runs even when the view is missing.
        if (user.getNickName() == null) {
            nickNameTxt.setVisibility(View.GONE);
        } else {
            String name = user.getNickName();
            if (nickNameTxt != null) {
                nickNameTxt.setText(name);
            } else {
                Log.w(TAG, "my nick name txt is null ,so pls check your code");
            }
            nickNameTxt.setTextColor(getResources().getColor(R.color.white));
        }
        // Female gets the female icon and background; Male gets the male ones; any other value
        // keeps the male background, hides the icon, and still sets the male image. A null gender
        // changes neither.
        if (user.getGender() != null) {
            int idResGender = R.drawable.ic_male_white;
            if (user.getGender().equals(Akeychat.Sex.Female.toString())) {
                idResGender = R.drawable.ic_female_white;
                setHeadBackground(R.drawable.bg_menu_female);
            } else if (user.getGender().equals(Akeychat.Sex.Male.toString())) {
                setHeadBackground(R.drawable.bg_menu_male);
            } else {
                setHeadBackground(R.drawable.bg_menu_male);
                sexIcon.setVisibility(View.GONE);
            }
            sexIcon.setImageResource(idResGender);
        }

        EnterpriseInfo enterpriseInfo = EnterpriseManager.getInstance().getCurrentEnterpriseInfo();
        // The name and its QR handler are set only for a non-empty enterprise name; otherwise the
        // earlier text and handler stay.
        if (!(enterpriseInfo == null || StringUtils.isEmptyString(enterpriseInfo.enterpriseName))) {
            enterpriseNameTxt.setText(enterpriseInfo.enterpriseName);
            enterpriseNameTxt.setOnClickListener(v -> openEnterpriseQr(enterpriseInfo, v));
        }

        Role role = RoleManager.getInstance().getRoleByIdFromDam(user.getUser_role_id());
        refreshInviteCodeButton();
        updateGroupSendView(role);
        enterpriseLayout.setVisibility(View.GONE);
        ImageLoader.getInstance().displayUserAvatar(user, avatarImg);
        updateDlpIcon(isDlpSupported());
        Log.d("dbg", user.getName() + "master is " + AccountManager.getInstance().getBoxMasterName());
        // The box-management entry is shown only when the user's name equals the box master name
        // from AccountManager, so a null name here would throw.
        if (!user.getName().equals(AccountManager.getInstance().getBoxMasterName())) {
            boxManagerView.setVisibility(View.GONE);
        } else {
            boxManagerView.setVisibility(View.VISIBLE);
        }
        refreshDeviceLayout();
    }

    /**
     * Reads the static request state in AccountManager. With a count of 3, both badges show and
     * the counter reads "3"; the server id of the last request is shown only when one is recorded.
     * A count of 0 or less hides both.
     */
    public void showReqFromOtherBox() {
        if (AccountManager.connectReqCount > 0) {
            boxRequestTxt.setVisibility(View.VISIBLE);
            paopaoRequestTxt.setVisibility(View.VISIBLE);
            if(AccountManager.lastConnectReq != null) {
                boxRequestTxt.setText(AccountManager.lastConnectReq.getNotice().getServerId());
            }
            Log.i(TAG,"last_connect_req_count "+AccountManager.connectReqCount);
            paopaoRequestTxt.setText(""+AccountManager.connectReqCount);
        }else {
            boxRequestTxt.setVisibility(View.GONE);
            paopaoRequestTxt.setVisibility(View.GONE);
        }
    }

    /**
     * Returns true, so every share check in this class passes.
     */
    private boolean isShareEnabled(){
        return true;
    }
}
