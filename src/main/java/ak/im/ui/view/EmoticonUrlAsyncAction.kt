/*
 * Background step that prepares a picked emoticon file before sending, writing the result into the
 * global cache directory. Larger images go through EmoticonManager.dealEmoticon into a gif_ file,
 * and others are copied as-is to an emoticon_ file. The shared url ref is then pointed at the new
 * path, and EmoticonSentUiAction is queued on the UI thread.
 */
package ak.im.ui.view

import ak.im.sdk.manager.EmoticonManager
import ak.im.utils.BitmapUtil
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.TimeUtils
import java.io.File
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class EmoticonUrlAsyncAction(
    private val url: Ref.ObjectRef<String>,
    private val layout: FaceRelativeLayout,
    private val emoticonId: String
) : (AnkoAsyncContext<FaceRelativeLayout>) -> Unit {

    override fun invoke(it: AnkoAsyncContext<FaceRelativeLayout>) {
        try {
            val sourceFile = File(url.element!!)
            val size = BitmapUtil.readBitmapSize(File(url.element!!).absolutePath)
            Log.i("FaceRelativeLayout", "lwxsize is " + size[0] + "*" + size[1])
            // Only the larger of the two sizes counts: 200×100 gives 200 > 150 and goes to
            // dealEmoticon, while 150×150 is copied.
            if (maxOf(size[0], size[1]) > 150) {
                val json = FileUtil.getGlobalCachePath() + "gif_" + TimeUtils.getRightTime() + "_" +
                        sourceFile.name
                EmoticonManager.instance.dealEmoticon(url.element!!, json)
                url.element = json
            } else {
                val jsonDestination =
                    FileUtil.getGlobalCachePath() + "emoticon_" + TimeUtils.getRightTime() + "_" +
                            sourceFile.name
                FileUtil.copyFile(sourceFile, jsonDestination)
                url.element = jsonDestination
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // This is reached on both success and failure, so the progress dialog is always dismissed.
        it.uiThread(EmoticonSentUiAction(layout, url, emoticonId))
    }
}
