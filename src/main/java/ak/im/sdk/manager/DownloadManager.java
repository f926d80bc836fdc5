package ak.im.sdk.manager;

import android.content.Context;

import ak.im.module.ChatMessage;
import ak.im.utils.Log;

/**
 * 下载管理: file downloads started from the chat screen; they run in FileDownloadManager, so a
 * remote destroy can stop them.
 */
public class DownloadManager {

    private static final class Holder {
        private static final DownloadManager INSTANCE = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        return Holder.INSTANCE;
    }

    private DownloadManager() {
    }

    public boolean isDownloading(String uid) {
        return FileDownloadManager.getInstance().isDownloading(uid);
    }

    public void addDownloadFileRunnable(ChatMessage message, String uid, Context context) {
        if (message == null || message.getAttachment() == null) {
            Log.w("DownloadManager", "nothing to download:" + uid);
            return;
        }
        FileDownloadManager.getInstance().download(message, uid);
    }
}
