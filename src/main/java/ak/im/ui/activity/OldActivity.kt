package ak.im.ui.activity

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.fragment.app.Fragment

/**
 * Base of the launcher, the main screen and the other full-screen pages without swipe-back.
 */
open class OldActivity : BaseActivity() {
    @JvmField
    protected var appContext: Context? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        appContext = this
        super.onCreate(savedInstanceState)
    }

    /** Shows [fragment] over the content, hiding the other fragments this screen shows. */
    fun showFragment(fragment: Fragment?) {
        if (fragment == null) return
        val fm = supportFragmentManager
        val transaction = fm.beginTransaction()
        for (shown in fm.fragments) {
            if (shown !== fragment && shown.isVisible) transaction.hide(shown)
        }
        if (fragment.isAdded) transaction.show(fragment) else transaction.add(android.R.id.content, fragment)
        transaction.commitAllowingStateLoss()
    }

    fun showSoftInput(view: View?) {
        if (view == null) return
        view.requestFocus()
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }
}
