package ak.im.ui.view;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import ak.im.R;
import ak.im.module.UpdateBean;
import ak.im.sdk.manager.UpdateManager;
import ak.im.ui.activity.ActivityBaseApi;
import ak.im.utils.Log;
import ak.view.AKeyDialog;

/**
 * The app-update prompt of a screen. {@link #startCheckVersion} asks the update service; the
 * screen observes {@code UpdateManager.getUpdateBeanLiveData()} and calls {@link #init()} to show
 * the offer. A forced upgrade (2) cannot be put off.
 */
public class UpdateDialog {
    private static final String TAG = "UpdateDialog";
    private final ActivityBaseApi base;
    private AKeyDialog dialog;

    public UpdateDialog(ActivityBaseApi base) {
        this.base = base;
    }

    public void startCheckVersion(boolean onlyIfNew) {
        startCheckVersion(onlyIfNew, null);
    }

    /** Checks for a new version, for the server {@code serverId} when given. */
    public void startCheckVersion(boolean onlyIfNew, String serverId) {
        Log.i(TAG, "check version, only if new:" + onlyIfNew + ",server:" + serverId);
        UpdateManager.getInstance().checkUpdate(onlyIfNew, serverId);
    }

    /** Shows the offer of the last check, if it found an upgrade. */
    public void init() {
        UpdateBean bean = UpdateManager.getInstance().getUpdateBeanLiveData().getValue();
        if (bean == null || bean.getUpgrade() == 0) {
            Log.i(TAG, "no upgrade to offer");
            return;
        }
        dismissAll();
        boolean forced = bean.getUpgrade() == 2;
        dialog = new AKeyDialog(base.getActivity());
        dialog.setTitle(base.getActivity().getString(R.string.ui_update_title, bean.getTargetVersion() == null ? "" : bean.getTargetVersion()));
        dialog.setMessage(bean.getDescription());
        dialog.setPositiveButton(base.getString(R.string.ui_update_now), v -> openDownload(bean, forced));
        if (forced) {
            dialog.setBack();
        } else {
            dialog.setNegativeButton(base.getString(R.string.ui_update_later), v -> dismissAll());
            dialog.setCanceledOnTouchOutside(false);
        }
        dialog.show();
    }

    public void dismissAll() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private void openDownload(UpdateBean bean, boolean forced) {
        if (!forced) dismissAll();
        if (TextUtils.isEmpty(bean.getUrl())) {
            base.showToast(R.string.ui_update_no_url);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bean.getUrl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        base.getActivity().startActivity(intent);
    }
}
