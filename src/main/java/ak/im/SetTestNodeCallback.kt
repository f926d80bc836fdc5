package ak.im

import feedback.FileDownloader
import org.jetbrains.anko.doAsync
import java.io.File
import kotlin.jvm.internal.Ref

/** When the test-node file has been downloaded, loads it (SetTestNodeTask) off the main thread. */
class SetTestNodeCallback(private val file: File, private val activity: FeedBackActivity) : FileDownloader.DoneListener {
    override fun onDone(file: File, success: Boolean) {
        // a failed download must not leave the previous list to be read as this one
        if (!success) this.file.delete()
        val result = Ref.ObjectRef<String>()
        result.element = ""
        doAsync(task = SetTestNodeTask(this.file, result, activity))
    }
}
