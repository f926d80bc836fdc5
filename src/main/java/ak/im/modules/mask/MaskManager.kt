package ak.im.modules.mask

import android.app.Activity

/**
 * 伪装(计算器)模式: the app can hide behind the bundled calculator; this tells the calculator's
 * screens apart from the app's own.
 */
class MaskManager private constructor() {
    companion object {
        private const val MASK_APP_PACKAGE = "com.darkempire78.opencalculator"
        private val holder by lazy { MaskManager() }

        fun getInstance(): MaskManager = holder
    }

    fun inAppActivities(activity: Activity?): Boolean {
        return activity?.javaClass?.name?.startsWith("$MASK_APP_PACKAGE.") == true
    }
}
