package ak.im

import kotlin.jvm.internal.Ref

/** Shows on the feedback screen what loading the test nodes gave. */
class SetTestNodeUiTask(private val activity: FeedBackActivity, private val url: Ref.ObjectRef<String>) :
    (SetTestNodeCallback) -> Unit {
    override fun invoke(callback: SetTestNodeCallback) {
        val base = activity.iBaseActivity
        base.dismissPGDialog()
        base.showAlertDialog(url.element ?: "") { base.dismissAlertDialog() }
    }
}
