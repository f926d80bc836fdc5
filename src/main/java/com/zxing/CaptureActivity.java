/*
 * Runs a QR-code scanning screen that opens the camera, animates a scan line, and turns decoded
 * text into account, server or user actions. Each onResume asks for the camera permission, then
 * opens the camera through initCamera, either at once when the preview surface already exists or
 * later from surfaceCreated. Once the camera is open, a CaptureActivityHandler is created, the
 * crop rectangle is measured, and a photo picked earlier is queued for decoding. Results arrive as
 * ScanEvent posts on EventBus: handleScannedContent turns share links or raw JSON into an object,
 * and handleDecode then passes it to handleScanPayload, which picks the version 2 or the typed
 * path. The fields cameraManager, captureHandler and surfaceReady are shared by these callbacks,
 * and onPause clears or closes them.
 */
package com.zxing;

import ak.application.AKApplication;
import ak.im.module.UpdateBean;
import ak.im.sdk.manager.UpdateManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.view.UpdateDialog;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.Log;
import ak.im.utils.QrCodeUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.ScreenInfoUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.ScreenUtil;
import ak.im.utils.DensityUtils;
import ak.view.AKeyDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.zxing.camera.CameraManager;
import com.zxing.utils.CaptureActivityHandler;

import codec.Base64Codec;
import ak.im.utils.StringUtils;

import io.reactivex.ObservableEmitter;
import io.reactivex.Observable;

import event.NetChangeEvent;
import event.ServerIdEvent;
import event.ScanEvent;
import event.RestartPreviewEvent;
import event.CheckUpdateEvent;
import event.PhotoScanEvent;

import io.reactivex.schedulers.Schedulers;
import io.reactivex.android.schedulers.AndroidSchedulers;


import network.NetworkUtils;

import observer.SimpleObserver;

import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import scanner.BeepManager;
import scanner.InactivityTimer;
import ak.im.R;

public final class CaptureActivity extends ActivitySupport implements SurfaceHolder.Callback {
    /**
     * Holds the image chosen in onActivityResult until initCamera's completion callback sends it
     * for decoding and resets it to null. Because it is static, the value is shared by every
     * instance of this activity.
     */
    protected static Uri selectedImageUri;
    private RelativeLayout container;
    private CameraManager cameraManager;
    private RelativeLayout cropView;
    private ImageView scanLineView;
    private TextView networkUnavailableView;
    private CaptureActivityHandler captureHandler;
    /**
     * Set true in surfaceCreated and false in surfaceDestroyed. It decides whether a granted
     * permission opens the camera at once or waits for the surface callback.
     */
    private boolean surfaceReady = false;
    private SurfaceView previewView = null;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;
    private TranslateAnimation scanLineAnimation;
    /**
     * Delay in milliseconds before the error dialogs send decode_failed to captureHandler.
     */
    private long restartDelay = 1000;
    private TextView titleBackView;
    /**
     * Read from the "purpose" intent extra and compared with "scan_server", "for_sign_up" and
     * "scan_from_main_activity". Every comparison calls equals on the literal, so a missing extra
     * (null) simply matches none of them.
     */
    private String purpose;
    /**
     * Stays null until computeCropRect runs after the camera opens, so getCropRect returns null
     * before that point.
     */
    private Rect cropRect = null;
    private ImageView selectImageView;
    /**
     * Built on first use in showOtherDomainInviteDialog and then reused on later calls.
     */
    AKeyDialog otherServerDialog = null;
    /**
     * Set by ServerIdEvent and read by CheckUpdateEvent to choose the server whose update is
     * checked.
     */
    private String updateId;
    private boolean hasUpdateId=false;

    /**
     * Runs from the 80 ms delayed post in handleDecode, on the thread that owns captureHandler.
     */
    private void dispatchScanResult(@NonNull JSONObject result) {
        handleScanPayload(result);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onSelectImageClick(View view) {
        AkeyChatUtils.startSelectImageActivity(getIBaseActivity(), "select_a_qr_code_img");
    }

    /**
     * Source of the Observable in initCamera, so it runs on an io thread. If cameraManager is
     * null, nothing is opened but the stream still completes. On IOException it emits onError;
     * RxJava's create emitter ignores the later onComplete, so the observer sees only the error
     * and shows the framework-bug dialog. Other exceptions leave through the throws clause and
     * also reach onError.
     */
    private void openCamera(@NonNull SurfaceHolder holder, @NonNull ObservableEmitter<String> e) throws Exception {
        try {
            if (cameraManager != null) {
                cameraManager.openDriver(holder);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
            e.onError(e1);
        }
        e.onComplete();
    }

    private void onSecurityChanged() {
        refreshPickImageStyle();
    }

    /**
     * Runs on every onResume with the camera permission result. A new CameraManager is created on
     * each grant, because onPause closes the previous driver.
     */
    private void onCameraPermissionResult(Boolean b) throws Exception {
        if (b) {
            cameraManager = new CameraManager(getApplication());
            //判断是否加载过surfaceView，加载过则直接初始化相机，没有加载则设置callback，等待surfaceCreated回调
            if (surfaceReady) {
                // The surface already exists, so surfaceCreated will not fire again; the camera
                // has to be opened here.
                initCamera(previewView.getHolder());
            } else {
                SurfaceHolder surfaceHolder = previewView.getHolder();
                // With no surface yet, this activity waits for surfaceCreated. onPause removes
                // this callback if the surface never became ready.
                surfaceHolder.addCallback(this);

            }
            inactivityTimer.onResume();
        } else {
            // Without the camera permission the screen cannot work, so it reports the denial and
            // closes.
            AkeyChatUtils.handleCameraDenied(getIBaseActivity());
            finish();
        }
    }

    /**
     * 编写显示其它域名邀请码的提示框，此邀请码为其它域名空间的
     */
    private void showOtherDomainInviteDialog(String event) {
        // The positive button posts RestartPreviewEvent, which the matching subscriber turns into
        // restart_preview on captureHandler, so scanning resumes once the dialog closes. Outside
        // touches do not cancel the dialog, so the button is the only way out.
        if (otherServerDialog == null) {
            otherServerDialog = new AKeyDialog(this);
            otherServerDialog.setTip(getString(R.string.other_server_invite_code));
            otherServerDialog.setPositiveButton(getString(R.string.know), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventBusHelper.sendEvent(new RestartPreviewEvent());
                    otherServerDialog.dismiss();
                }
            });
            otherServerDialog.setCanceledOnTouchOutside(false);
        }
        otherServerDialog.show();
    }

    /**
     * Shows the expiry alert and schedules decode_failed after restartDelay so the handler goes
     * back to decoding. This needs captureHandler to be non-null, which holds only between the
     * camera opening and onPause.
     */
    private void showInviteCodeExpired() {
        getIBaseActivity().showAlertDialog(getString(R.string.invite_code_expired), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getIBaseActivity().dismissAlertDialog();
            }
        });
        captureHandler.sendEmptyMessageDelayed(R.id.decode_failed, restartDelay);
    }

    private void showQrCodeError() {

        String str = "scan_server".equals(purpose) ? getString(R.string.error_qr_code_type) : getString(R.string.error_qr_code_type);
        // Dismissing the alert only closes it; the delayed decode_failed below restarts scanning
        // whether or not the user has dismissed it.
        getIBaseActivity().showAlertDialog(str, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getIBaseActivity().dismissAlertDialog();

            }
        });
        captureHandler.sendEmptyMessageDelayed(R.id.decode_failed, restartDelay);
    }

    /**
     * Accepts two formats. A string that does not start with "http", or does not contain
     * "shareinfo", is parsed directly as JSON. A share link instead has the text after "shareinfo"
     * plus one separator character Base64-decoded into a QRCodeShareInfo protobuf. That protobuf
     * is rewritten into JSON content according to purpose, and the result is then parsed like the
     * first format.
     */
    private void handleScannedContent(String result) {
        Log.d("ScanDebug", "scan is " + result);
        String decodeInfoStr;
        if (result.indexOf("http") != 0 || !result.contains("shareinfo")) {
            try {
                JSONObject object = JSON.parseObject(result);
                if (object != null) {
                    handleDecode(object);

                } else {
                    EventBus.getDefault().post(new ScanEvent("scan_failed"));
                }
            } catch (Exception e) {
                AkeyChatUtils.logException(e);
                EventBus.getDefault().post(new ScanEvent("scan_failed"));
            }
            return;
        }
        int start = result.indexOf("shareinfo", 0);
        if (start + 9 + 1 > result.length()) {
            EventBus.getDefault().post(new ScanEvent("scan_failed"));
            return;
        }
        decodeInfoStr = result.substring(start + 9 + 1);
        Log.d("CaptureActivity", "the encode info is " + decodeInfoStr);
        try {
            // A Base64 or protobuf parse error falls into the catch below and posts scan_failed.
            byte[] qrCodeShareInfoArr = Base64Codec.decode(decodeInfoStr);
            Akeychat.QRCodeShareInfo qrCodeShareInfo = Akeychat.QRCodeShareInfo.parseFrom(qrCodeShareInfoArr);
            Log.i("CaptureActivity", "qrCodeShareInfo is " + qrCodeShareInfo.toString());
            long qrExpiredTime = qrCodeShareInfo.getExpiredtime();
            long serverTime = DateUtils.getRightTime();
            //判断过期时间
            if (qrExpiredTime != -1 && serverTime > qrExpiredTime) {
                EventBus.getDefault().post(new ScanEvent("invite_code_expired"));
                return;
            }
            if ("scan_from_main_activity".equals(purpose)) {
                // With no share user, result is still the raw link when it reaches the JSON parse
                // below.
                if (qrCodeShareInfo.hasShareuser()) {
                    String shareUser = qrCodeShareInfo.getShareuser();
                    int atIndex = shareUser.indexOf("@");
                    // indexOf returns -1 when there is no "@" and 0 when the user part is empty;
                    // both are rejected. For "alice@x", atIndex is 5, the user is "alice" and the
                    // domain is "x".
                    if (atIndex <= 0) {
                        EventBus.getDefault().post(new ScanEvent("scan_failed"));
                        return;
                    }
                    //判断是否是本域名邀请码,如果不是，则不直接显示结果
                    String userName = shareUser.substring(0, atIndex);
                    String domain = shareUser.substring(atIndex + 1);
                    AccountManager instance = AccountManager.getInstance();
                    String sid = instance.getServerIdByJid(shareUser);
                    // A foreign domain is refused when no other servers are bound. It is also
                    // refused when the domain maps to a bound server that is missing or does not
                    // allow adding friends from other servers. If the domain maps to no server id
                    // at all, the decision falls to the check after this block.
                    if (!instance.getServer().getXmppDomain().equalsIgnoreCase(domain)) {//非当前服务器，则检测策略
                        if (instance.getBundServers().size() <= 0) {//无其它服则提示
                            EventBus.getDefault().post(new ScanEvent("other_domain_invite_code"));
                            return;
                        } else {//有别的服,还需要判断是否允许添加好友

                            String serverId = instance.getServerIdByDomain(domain);
                            if (!TextUtils.isEmpty(serverId)) {
                                Akeychat.ServerSyncResponseV2 serverSyncResponseV2 = instance.getBundServers().get(serverId);
                                if (serverSyncResponseV2 != null && serverSyncResponseV2.getAllowOtherAddFriend()) {
                                    //可以添加
                                } else {
                                    //不可以添加
                                    EventBus.getDefault().post(new ScanEvent("other_domain_invite_code"));
                                    return;
                                }
                            }
                        }
                    }
                    // Any foreign domain that passed the checks above still needs a server id for
                    // the full jid; without one, the code is treated as a foreign invite.
                    if (!instance.getServer().getXmppDomain().equalsIgnoreCase(domain) && TextUtils.isEmpty(sid)) {
                        EventBus.getDefault().post(new ScanEvent("other_domain_invite_code"));
                        return;
                    }
                    // Builds the local user name, adding "#" and the server id when one exists;
                    // for example, "alice" with sid "s1" becomes "alice#s1". It is re-encoded as
                    // "userinfo" QR content so it follows the same JSON path as a scanned user
                    // code.
                    String jid = TextUtils.isEmpty(sid) ? userName : userName + "#" + sid;
                    result = QrCodeUtils.getQRCodeEncrypedContent(jid, "userinfo");
                }
            } else if ("scan_server".equals(purpose) || "for_sign_up".equals(purpose)) {
                // Stores the share info on AccountManager, then encodes the discover id, or the
                // discover host when the id is empty, as "server" content.
                AccountManager.getInstance().setLastQrCodeShareInfo(qrCodeShareInfo);
                String discoveryId = qrCodeShareInfo.getDiscoverId();
                String serverWebapiUrl = qrCodeShareInfo.getDiscoverhost();
                String serverInfo = TextUtils.isEmpty(discoveryId) ? serverWebapiUrl : discoveryId;
                result = QrCodeUtils.getQRCodeEncrypedContent(serverInfo, "server");
            }
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
            EventBus.getDefault().post(new ScanEvent("scan_failed"));
            return;
        }
        try {
            // Parses either the rewritten content or, when no branch above changed it, the
            // original link; a null object or a parse failure both report scan_failed.
            JSONObject object = JSON.parseObject(result);
            if (object != null) {
                handleDecode(object);

            } else {
                EventBus.getDefault().post(new ScanEvent("scan_failed"));
            }
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
            EventBus.getDefault().post(new ScanEvent("scan_failed"));
        }
    }

    /**
     * Picks the secure-mode or normal drawables for the image picker button. It runs from init and
     * again whenever the security mode changes.
     */
    private void refreshPickImageStyle() {
        selectImageView.setBackgroundResource(getIBaseActivity().useSecModeUI() ? R.drawable.sec_title_selector : R.drawable.unsec_title_selector);
        selectImageView.setImageResource(getIBaseActivity().useSecModeUI() ? R.drawable.ic_img_pick_black : R.drawable.ic_img_pick_white);
    }

    /**
     * 编写初始化控件的代码
     */
    private void init() {
        titleBackView = findViewById(R.id.tv_title_back);
        titleBackView.setOnClickListener(v -> onBackClick(v));
        previewView = findViewById(R.id.capture_preview);
        container = findViewById(R.id.capture_container);
        cropView = findViewById(R.id.capture_crop_view);
        scanLineView = findViewById(R.id.capture_scan_line);
        networkUnavailableView = findViewById(R.id.tv_network_unavailable);
        selectImageView = findViewById(R.id.select_qr_code_img);
        selectImageView.setOnClickListener(v -> onSelectImageClick(v));

        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager(this);
        // Moves the scan line down from 0 to 90% of its parent's height over 5 seconds, restarting
        // from the top forever. It is started only once the network is found to be available.
        scanLineAnimation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
                TranslateAnimation.RELATIVE_TO_PARENT, 0.0f, TranslateAnimation.RELATIVE_TO_PARENT, 0.9f);
        scanLineAnimation.setDuration(5 * 1000);
        scanLineAnimation.setRepeatCount(TranslateAnimation.INFINITE);
        scanLineAnimation.setRepeatMode(TranslateAnimation.RESTART);
        refreshPickImageStyle();
    }

    /**
     * Both the OK button and any dismissal finish the activity, so the user cannot stay on a
     * screen with no camera.
     */
    private void showCameraFrameworkBugDialog() {
        AKeyDialog dialog = new AKeyDialog(this);
        dialog.setTitle(AKApplication.getAppName());
        dialog.setMessage(getString(R.string.msg_camera_framework_bug));
        dialog.setPositiveButton(getString(R.string.ok), v -> onDialogOk(v));
        dialog.setOnDismissListener(dialog1 -> onDialogDismiss(dialog1));
        ScreenInfoUtils.cancelAutoSize(this);
        dialog.show();
    }

    /**
     * The "bi" field is hex text that decodes to Base64, and the Base64 decodes to a JSON string.
     * If the Base64 step throws, temp stays null and the parse result is checked below before
     * handleTypedScan is reached.
     */
    private void handleVersion2Scan(@NonNull JSONObject data) {
        String temp = null;
        String afStr = StringUtils.hexToString(data.getString("bi"));
        try {
            temp = new String(Base64Codec.decode(afStr.getBytes("utf-8")));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.i("CaptureActivity", "get qr-code all info:" + data.toString());
        Log.i("CaptureActivity", "get qr-code to-base64:" + afStr);
        Log.i("CaptureActivity", "get qr-code to-str:" + temp);
        JSONObject js = JSON.parseObject(temp);
        if (js == null) {
            showQrCodeError();
            return;
        }
        handleTypedScan(js);
    }

    /**
     * Rejects unknown types; before login, it accepts only "server". Otherwise it shows a progress
     * dialog and resolves the data on an io thread, then hands the outcome to the subscriber from
     * AkeyChatUtils on the main thread, together with purpose.
     */
    private void handleTypedScan(@NonNull JSONObject data) {
        String type = data.getString("type");
        String info = data.getString("info");
        if (!AkeyChatUtils.isKnownType(type) || (!AKApplication.isAppHadLogin() && !"server".equals(type))) {
            showQrCodeError();
            return;
        }
        getIBaseActivity().showPGDialog(null, getString(R.string.searching_akey_id_is_x), false);
        AkeyChatUtils.handleQRCodeData(data)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(AkeyChatUtils.generateUGCHandleSubscriber(getIBaseActivity(), this, true, purpose));
        Log.i("CaptureActivity", "scan result,type:" + type + ",value:" + info);
    }

    /**
     * Routes on the "ver" field: only 2 takes the nested version 2 path, and any other value goes
     * straight to handleTypedScan. If reading the field throws, version stays 1.
     */
    private void handleScanPayload(@NonNull JSONObject data) {
        Log.d("ScanDebug", "scan data is " + data);
        int version = 1;
        try {
            version = data.getIntValue("ver");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (version == 2) {
            handleVersion2Scan(data);
        } else {
            handleTypedScan(data);
        }
    }

    /**
     * 获取裁剪的布局，用于截图
     */
    private void computeCropRect() {
        // Measures the crop view in window coordinates, moving y up by the status bar height, then
        // widens the box by a 50 dp margin on each side. Left and top are clamped at 0. Right and
        // bottom are limited by the preview size (its height for x and its width minus the margin
        // for y) or, with no preview size, by the screen. At a density where 50 dp is 150 px, a
        // view at x = 100 gives a left edge of max(100 - 150, 0) = 0.
        int[] loc = new int[2];
        cropView.getLocationInWindow(loc);
        int x = loc[0];
        int y = loc[1] - ScreenUtil.getStatusBarHeight(this);
        int cWidth = ScreenInfoUtils.getScreenWidth(this);
        int cHeight = ScreenInfoUtils.getScreenHeight(this);
        int comp = DensityUtils.dip2px(50);
        Camera.Size cSize = null;
        if (cameraManager != null) {
            cSize = cameraManager.getPreviewSize();
        }
        cropRect = new Rect(Math.max(x - comp, 0),
                Math.max(y - comp, 0),
                cSize == null ? Math.min(x + cWidth + comp, ScreenUtil.screenWidth()) : Math.min(x + cWidth + comp, cSize.height),
                cSize == null ? Math.min(y + cHeight + comp, ScreenUtil.screenHeight() - comp) : Math.min(y + cHeight + comp, cSize.width - comp));
    }

    private void onDialogOk(View view) {
        finish();
    }

    private void onDialogDismiss(DialogInterface dialog) {
        finish();
    }

    /**
     * Starts a version check for the given server. Observers this activity added earlier are
     * removed first, so repeated CheckUpdateEvents do not stack callbacks. The dialog is shown
     * only when a non-null UpdateBean reports a non-zero upgrade, and the auto-shown flag is then
     * set.
     */
    public void checkUpdateForId(String serverId) {
        UpdateDialog updateDialog = new UpdateDialog(getIBaseActivity());
        //只有有新版本才显示操作界面
        updateDialog.startCheckVersion(true, serverId);
        UpdateManager.getInstance().getUpdateBeanLiveData().removeObservers(this);
        UpdateManager.getInstance().getUpdateBeanLiveData().observe(this, new androidx.lifecycle.Observer<UpdateBean>() {
            @Override
            public void onChanged(UpdateBean updateBean) {
                if (updateBean == null)
                    return;
                if (updateBean.getUpgrade() == 0)
                    return;
                updateDialog.init();
                UpdateManager.getInstance().setHasShownAuto(true);
            }
        });
    }

    /**
     * Becomes non-null after the camera permission is granted and is replaced on each new grant.
     */
    public CameraManager getCameraManager() {
        return cameraManager;
    }

    public Rect getCropRect() {
        return cropRect;
    }

    /**
     * Returns null before the camera opens and after onPause.
     */
    public Handler getHandler() {
        return captureHandler;
    }

    /**
     * A valid barcode has been found, so give an indication of success and show
     * the results.
     *
     * @param result The content of the barcode.
     */
    public void handleDecode(final JSONObject result) {
        inactivityTimer.onActivity();
        beepManager.playBeepSoundAndVibrate();
        captureHandler.postDelayed(() -> dispatchScanResult(result), 80);
    }

    /**
     * Initializes the camera and starts the handler to begin encoding.
     *
     * @param surfaceHolder The surface object which the camera will draw preview
     *                      frames into.
     */
    public void initCamera(final SurfaceHolder surfaceHolder) {
        // A null holder is a programming error, so this throws instead of returning quietly.
        if (surfaceHolder == null) {
            throw new IllegalStateException("No SurfaceHolder provided");
        }
        if (cameraManager != null) {
            // Both the onResume path and surfaceCreated can call this method; an already open
            // camera is left alone.
            if (cameraManager.isOpen()) {
                Log.w("CaptureActivity", "initCa while already open -- late SurfaceView callback?");
                return;
            }
        }
        // Opens the driver on an io thread and handles the outcome on the main thread, because the
        // completion step touches views.
        Observable.<String>create(e -> openCamera(surfaceHolder, e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SimpleObserver<String>() {
                    @Override
                    public void onNext(@NonNull String string) {

                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        AkeyChatUtils.logException(e);
                        showCameraFrameworkBugDialog();
                    }

                    @Override
                    public void onComplete() {
                        // onResume and onPause both null captureHandler, so one handler is created
                        // per resume after a successful open.
                        if (captureHandler == null && cameraManager != null) {
                            captureHandler = new CaptureActivityHandler(CaptureActivity.this, cameraManager, 768, purpose);
                        }
                        // 扫服务器或注册时，物理网络可用也算可用
                        boolean netAvailable = XMPPConnectionManager.Companion.getInstance().isEffective();
                        if ("scan_server".equals(purpose) || "for_sign_up".equals(purpose)) {
                            netAvailable |= NetworkUtils.isNetWorkAvailableInPhysical();
                        }
                        if (!netAvailable) {
                            container.setBackgroundColor(0x88000000);
                            networkUnavailableView.setVisibility(View.VISIBLE);
                            scanLineView.clearAnimation();
                            scanLineView.setVisibility(View.GONE);
                            // Without a network, decoding is stopped and the dim overlay with a
                            // notice is shown in place of the moving line.
                            captureHandler.stop();
                        } else {
                            scanLineView.startAnimation(scanLineAnimation);
                        }
                        // Measured here because the preview size exists only once the driver is
                        // open.
                        computeCropRect();
                        if (selectedImageUri != null) {
                            // A photo picked before this resume is decoded now through the async
                            // PhotoScanEvent subscriber. It is then cleared so that it is scanned
                            // only once.
                            EventBusHelper.sendEvent(new PhotoScanEvent(selectedImageUri.toString()));
                            selectedImageUri = null;
                        }
                    }

                });


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the first returned path is used, and the loop breaks after it. "%3A" is turned into
        // "/" before the path is parsed as a Uri. The Uri is stored instead of scanned here,
        // because the camera is reopened in the onResume that follows.
        if (RESULT_OK == resultCode && requestCode == AkeyChatUtils.REQUEST_SELECT_IMAGE) {
            ArrayList<String> images = data.getStringArrayListExtra("imageUrl");
            for (String path : images) {
                path = path.replaceAll("%3A", "/");
                selectedImageUri = Uri.parse(path);
                Log.i("CaptureActivity", "select image from local: " + selectedImageUri.toString());
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();

        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_capture);
        // Paired with the unregister in onDestroy; every @Subscribe method below depends on it.
        EventBus.getDefault().register(this);
        purpose = getIntent().getStringExtra("purpose");
        init();
        getIBaseActivity().registerSecurityChangedListener(()->onSecurityChanged());

    }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on an EventBus background thread because decoding an image from a file is slow. The
     * outcome is posted as a ScanEvent, which is handled on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(PhotoScanEvent event) {
        if (event.path != null) {
            String result = QrCodeUtils.handleQRCodeFormPhoto(event.path);
            Log.d("CaptureActivity", "handleQRCodeFormPhoto result " + result);
            if (result == null) {
                EventBus.getDefault().post(new ScanEvent("scan_failed"));
            } else {
                EventBus.getDefault().post(new ScanEvent("scan_success", result));
            }
        } else {
            EventBus.getDefault().post(new ScanEvent("scan_failed"));
        }
    }

    /**
     * Maps each ScanEvent type to its handler; unknown types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ScanEvent event) {
        Log.d("ScanDebug", "result is ," + "," + event.type);
        if ("scan_success".equals(event.type)) {
            handleScannedContent(event.content);
        } else if ("scan_failed".equals(event.type)) {
            Log.d("CaptureActivity", "scan failed");
            showQrCodeError();
        } else if ("invite_code_expired".equals(event.type)) {
            showInviteCodeExpired();
        } else if ("other_domain_invite_code".equals(event.type)) {
            showOtherDomainInviteDialog(event.type);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Consuming these keys keeps the system camera app from opening over the scanner.
            case KeyEvent.KEYCODE_FOCUS:
            case KeyEvent.KEYCODE_CAMERA:
                // Handle these events so they don't launch the Camera app
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Stops the handler's decoding before the camera driver below is closed, and drops the
        // handler so that the next resume builds a new one.
        if (captureHandler != null) {
            captureHandler.quitSynchronously();
            captureHandler = null;
            scanLineView.clearAnimation();
        }
        inactivityTimer.onPause();
        beepManager.close();
        if (cameraManager != null) {
            cameraManager.closeDriver();
        }
        // If the surface never appeared, the callback added in onCameraPermissionResult is
        // removed; the next resume adds it again.
        if (!surfaceReady) {
            SurfaceHolder surfaceHolder = previewView.getHolder();
            surfaceHolder.removeCallback(this);

        }
        super.onPause();
    }

    @SuppressLint("CheckResult")
    @Override
    protected void onResume() {
        super.onResume();
        // Clears the handler so that initCamera's completion builds a new one after the permission
        // result.
        captureHandler = null;
        getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA).subscribe(b -> onCameraPermissionResult(b));

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (holder == null) {
            Log.w("CaptureActivity", "*** WARNING *** surfaceCreated() gave us a null surface!");
        }
        // Only the first creation since the last destruction requests the permission and opens the
        // camera.
        if (!surfaceReady) {
            surfaceReady = true;
            getIBaseActivity().requestPermission(Manifest.permission.CAMERA).subscribe(new SimpleObserver<Boolean>() {
                @Override
                public void onNext(@NonNull Boolean aBoolean) {
                    if (aBoolean) {
                        initCamera(holder);
                    } else {
                        AkeyChatUtils.handleCameraDenied(getIBaseActivity());
                        finish();
                    }
                }
            });

        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Resetting this makes the next resume wait for surfaceCreated instead of using a surface
        // that no longer exists.
        surfaceReady = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NetChangeEvent event) {

        // Shows or hides the dimmed overlay and notice, and starts or stops captureHandler, each
        // time connectivity changes; the handler is skipped while it is null.
        boolean netAvailable = XMPPConnectionManager.Companion.getInstance().isEffective();
        if ("scan_server".equals(purpose) || "for_sign_up".equals(purpose)) {
            netAvailable = NetworkUtils.isNetWorkAvailableInPhysical();
        }
        if (event != null) {
            Log.i("CaptureActivity", "check event src:" + event.source + ",eff:" + netAvailable);
        }
        if (netAvailable) {
            container.setBackgroundColor(0x00000000);
            networkUnavailableView.setVisibility(View.GONE);
            scanLineView.setVisibility(View.VISIBLE);
            scanLineView.startAnimation(scanLineAnimation);
            if (captureHandler != null) {
                captureHandler.start();
            }
        } else {
            container.setBackgroundColor(0x88000000);
            networkUnavailableView.setVisibility(View.VISIBLE);
            scanLineView.clearAnimation();
            scanLineView.setVisibility(View.GONE);
            if (captureHandler != null) {
                captureHandler.stop();
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RestartPreviewEvent event) {
        // Sent when the foreign-invite dialog is closed, to make the handler start previewing and
        // decoding again.
        captureHandler.sendEmptyMessage(R.id.restart_preview);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ServerIdEvent event) {
        // Empty ids are ignored, so an earlier valid id is kept.
        if(!TextUtils.isEmpty(event.getId())){
            //保存数据判断更新
            updateId = event.getId();
            hasUpdateId = true;
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CheckUpdateEvent event) {
        // Checks for updates only if a ServerIdEvent has already supplied an id.
        if(!TextUtils.isEmpty(updateId))
            checkUpdateForId(updateId);
    }
}
