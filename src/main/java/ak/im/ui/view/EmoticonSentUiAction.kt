/*
 * Runs on the UI thread after the emoticon file is prepared: it closes the activity's progress
 * dialog when the activity is an ActivityBaseApi, then posts an EmoticonSentEvent.
 */
package ak.im.ui.view

import ak.im.ui.activity.ActivityBaseApi
import ak.im.utils.EventBusHelper
import g.EmoticonSentEvent
import kotlin.jvm.internal.Ref

class EmoticonSentUiAction(
    private val layout: FaceRelativeLayout,
    private val ref: Ref.ObjectRef<String>,
    private val emoticonId: String
) : (FaceRelativeLayout) -> Unit {

    override fun invoke(p1: FaceRelativeLayout) {
        if (layout.activity is ActivityBaseApi) {
            (layout.activity as ActivityBaseApi).dismissPGDialog()
        }
        // The ref is read only now, so the event carries whatever path the background step last
        // stored in it.
        EventBusHelper.sendEvent(EmoticonSentEvent(ref.element!!, emoticonId))

    }
}
