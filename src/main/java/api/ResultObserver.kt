package api

import ak.im.ui.activity.ActivityBaseApi
import ak.im.utils.Log
import io.reactivex.Observer
import io.reactivex.disposables.Disposable

/**
 * Observer of an app-server call made from a screen: shows a progress dialog while it runs (when
 * asked), then hands a reply that checkData accepts to onHandleSuccess and any other to
 * onHandleError; network errors end in onFailure (a toast).
 */
abstract class ResultObserver<T : Any> @JvmOverloads constructor(
    private val base: ActivityBaseApi,
    private val showProgress: Boolean = false
) : Observer<T> {

    override fun onSubscribe(d: Disposable) {
        if (showProgress) base.showPGDialog(null as String?)
    }

    override fun onNext(t: T) {
        if (showProgress) base.dismissPGDialog()
        if (t !is BaseResponse || checkData(t)) onHandleSuccess(t) else onHandleError(t)
    }

    override fun onError(e: Throwable) {
        Log.w("ResultObserver", "request failed: $e")
        if (showProgress) base.dismissPGDialog()
        onFailure(e.message)
    }

    override fun onComplete() {
        if (showProgress) base.dismissPGDialog()
    }

    open fun onFailure(errorMsg: String?) {
        base.showToast(errorMsg ?: "")
    }

    /** Whether a reply counts as success (return_code 0). */
    open fun checkData(response: BaseResponse): Boolean = response.returnCode == 0

    abstract fun onHandleSuccess(response: T)

    open fun onHandleError(response: T) {
        onFailure((response as? BaseResponse)?.description)
    }
}
