/*
 * Saves a new label list for the current user. A clone of the local user gets the labels as JSON
 * text, the server update runs on an IO thread, and the clone becomes the local user only after
 * the server accepts it. The progress dialog opened first is closed on the main thread on both the
 * success path and the error path.
 */
package addressbook;

import com.alibaba.fastjson.JSONArray;

import ak.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.EventBusHelper;
import contract.LabelView;
import event.UserInfoUpdatedEvent;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import presenter.LabelPresenter;

/** Saves the user's labels on the server (public info of type LABEL_TYPE) and on the local user. */
public class LabelPresenterImpl implements LabelPresenter {
    /** The public-info field of the labels (a JSON array of strings). */
    public static final int LABEL_TYPE = 21;
    private final LabelView view;

    public LabelPresenterImpl(LabelView view) {
        this.view = view;
    }

    @Override
    public void updateLabel(JSONArray labels) {
        view.getIBase().showPGDialog(R.string.please_wait);
        Observable.fromCallable(() -> {
                    // Changes go to a clone, so the local user stays as it was when the server
                    // update fails.
                    User user = UserManager.getInstance().getUserMe().clone();
                    user.setLabel(labels.toJSONString());
                    if (UserManager.getInstance().updateUserPublicInfo(user, LABEL_TYPE, null) == null) {
                        // A null answer from the server update counts as a failure; this message,
                        // the connection hint, is what the error toast then shows.
                        throw new IllegalStateException(view.getIBase().getString(R.string.check_connection));
                    }
                    UserManager.getInstance().setUserMe(user);
                    return user;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> {
                    view.getIBase().dismissPGDialog();
                    // The changed user info is announced before the view hears of the success.
                    EventBusHelper.sendEvent(new UserInfoUpdatedEvent("update.info"));
                    view.handleUpdateSuccess();
                }, e -> {
                    view.getIBase().dismissPGDialog();
                    view.getIBase().showToast(e.getMessage());
                    view.handleUpdateFailed(e);
                });
    }
}
