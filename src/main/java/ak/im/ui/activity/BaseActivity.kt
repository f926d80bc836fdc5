package ak.im.ui.activity

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import io.reactivex.Observable
import io.reactivex.ObservableConverter
import io.reactivex.subjects.BehaviorSubject

/**
 * Root of the app's screens (OldActivity, SwipeBackActivity, SlideBaseActivity, ActivitySupport,
 * BaseChatActivity). Holds the screen helper [iBaseActivity], made in the constructor so field
 * initialisers of subclasses can already use it.
 */
open class BaseActivity : AppCompatActivity() {
    open lateinit var iBaseActivity: IBaseActivityImpl

    @JvmField
    protected var context: Context = this

    private val destroyed = BehaviorSubject.create<Boolean>()

    init {
        iBaseActivity = IBaseActivityImpl(this)
    }

    /** `.as(bindAutoDispose())`: the stream ends when this screen is destroyed. */
    fun <T> bindAutoDispose(): ObservableConverter<T, Observable<T>> =
        ObservableConverter { upstream -> upstream.takeUntil(destroyed) }

    override fun onDestroy() {
        destroyed.onNext(true)
        super.onDestroy()
    }
}
