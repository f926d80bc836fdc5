/*
 * Runs a page activity that, when created, builds its IBaseActivityImpl helper, clears the status
 * bar colour and keeps any Bundle passed under FLUTTER_BUNDLE_EXTRA in extraBundle.
 */
package ak.flutter

import ak.im.ui.activity.IBaseActivityImpl
import ak.im.ui.activity.OldActivity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

class FlutterFragmentPageActivity : OldActivity() {
    /**
     * Stays null when the launching intent carries no bundle under FLUTTER_BUNDLE_EXTRA.
     */
    private var extraBundle: Bundle? = null
    override lateinit var iBaseActivity: IBaseActivityImpl

    companion object {
        val FLUTTER_FRAGMENT_EXTRA = "flutter_fragment_extra"
        val FLUTTER_BUNDLE_EXTRA = "flutter_bundle_extra"
    }

    private fun init() {
        intent.getStringExtra(FLUTTER_FRAGMENT_EXTRA)
        extraBundle = intent.getBundleExtra(FLUTTER_BUNDLE_EXTRA)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, because reading a lateinit property before assignment throws
        // UninitializedPropertyAccessException.
        iBaseActivity = IBaseActivityImpl(this)
        super.onCreate(savedInstanceState)
        // 沉浸式状态栏
        window.statusBarColor = Color.TRANSPARENT
        init()
    }

}
