package presenter

import android.text.SpannableString

/** Choosing the enterprise server: look it up by id, or take one from a scanned code. */
interface ChooseEnterprisePresenter {
    /** "Click here to try the trial server", with the clickable part. */
    val trailServerSpannableString: SpannableString

    fun init()

    fun chooseEnterprise()

    fun chooseEnterpriseAgain()

    fun loadServer(serverData: String)

    fun queryEnterprise(id: String, retry: Boolean)
}
