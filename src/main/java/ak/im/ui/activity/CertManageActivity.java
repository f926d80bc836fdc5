/*
 * Reads AkeyChatX509PrivateCA.localCertInfo on the io scheduler and sets its result as the page
 * body on the main thread. A failure is only logged, and the body stays as the parent left it.
 */
package ak.im.ui.activity;

import android.os.Bundle;

import ak.im.R;
import ak.im.module.AkeyChatX509PrivateCA;
import ak.im.utils.AkeyChatUtils;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** The user's certificates: the private CA certificates the app trusts, read off the main thread. */
public class CertManageActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_cert_manage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Observable.fromCallable(AkeyChatX509PrivateCA::localCertInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setBody, AkeyChatUtils::logException);
    }
}
