package ak.presenter.impl

import ak.im.utils.Log
import feedback.FileDownloader

/** Logs the progress of a test-node download started from the enterprise chooser. */
class TestNodeCallback : FileDownloader.ProgressListener {
    override fun onProgress(done: Long, total: Long) {
        Log.d("ChooseEnterprisePresenterImpl", "download $done/$total")
    }

    override fun onFailure(e: Exception) {
        Log.w("ChooseEnterprisePresenterImpl", "download failed: ${e.message}")
    }
}
