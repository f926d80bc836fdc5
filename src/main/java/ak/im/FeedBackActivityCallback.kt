package ak.im

import ak.im.utils.Log
import feedback.FileDownloader

/** Logs the progress of a debug download started from the feedback screen. */
class FeedBackActivityCallback : FileDownloader.ProgressListener {
    override fun onProgress(done: Long, total: Long) {
        Log.d("FeedBackActivity", "download $done/$total")
    }

    override fun onFailure(e: Exception) {
        Log.w("FeedBackActivity", "download failed: ${e.message}")
    }
}
