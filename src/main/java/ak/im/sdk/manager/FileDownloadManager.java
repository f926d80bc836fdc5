/*
 * Runs attachment downloads on a three-thread pool, with at most one task per message uid, and
 * lets a running download be stopped. download registers a FutureTask in the downloads map before
 * executing it, and stopDownloadingFile removes and cancels that entry. When the fetch returns,
 * runDownload checks whether its own task is still the registered one; that decides between saving
 * the result and deleting the file.
 */
package ak.im.sdk.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.utils.EventBusHelper;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import event.MessageRefreshEvent;

/**
 * 文件下载管理: downloads of message attachments, one at a time per message, that can be
 * stopped (e.g. when the message is destroyed remotely).
 */
public class FileDownloadManager {
    private static final String TAG = "FileDownloadManager";

    private static final class Holder {
        private static final FileDownloadManager INSTANCE = new FileDownloadManager();
    }

    public static FileDownloadManager getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Maps each uid to its current task; an entry exists from registration until the task ends or
     * is stopped.
     */
    private final Map<String, FutureTask<Void>> downloads = new ConcurrentHashMap<>();
    /**
     * Lets runDownload, on the pool thread, know which task it belongs to.
     */
    private final ThreadLocal<FutureTask<Void>> runningTask = new ThreadLocal<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "file-download");
        // Daemon threads do not keep the process alive.
        thread.setDaemon(true);
        return thread;
    });

    private FileDownloadManager() {
    }

    public boolean isDownloading(String uid) {
        return uid != null && downloads.containsKey(uid);
    }

    /**
     * Stops a running download and removes what it wrote.
     */
    public void stopDownloadingFile(String uid) {
        FutureTask<Void> task = uid == null ? null : downloads.remove(uid);
        if (task != null) {
            // cancel(true) interrupts a running task, and a task not yet started will never run.
            task.cancel(true);
            Log.i(TAG, "download stopped:" + uid);
        }
    }

    /**
     * Starts downloading the attachment of a message unless it is already being downloaded. When it
     * is done the message is saved as downloaded and refreshed on screen.
     */
    void download(ChatMessage message, String uid) {
        // The lambda cannot refer to task before it exists, so it reads itself through this
        // reference, which is filled in right after construction.
        AtomicReference<FutureTask<Void>> self = new AtomicReference<>();
        FutureTask<Void> task = new FutureTask<>(() -> {
            runningTask.set(self.get());
            try {
                runDownload(message, uid);
            } finally {
                runningTask.remove();
            }
            return null;
        });
        self.set(task);
        // putIfAbsent makes the check and the registration one step; a second call for the same
        // uid drops its task without running it.
        if (downloads.putIfAbsent(uid, task) != null) {
            Log.i(TAG, "already downloading:" + uid);
            return;
        }
        executor.execute(task);
    }

    private void runDownload(ChatMessage message, String uid) {
        Attachment attachment = message.getAttachment();
        FutureTask<Void> current = runningTask.get();
        try {
            FileUtil.downloadMessageAttachmentSync(message);
            // A stop removes the entry, and a later download registers a new task, so in either
            // case the map no longer holds current.
            boolean stopped = downloads.get(uid) != current;
            if (stopped) {
                FileUtil.deleteFile(attachment.getSrcUri());
                return;
            }
            if ("download".equals(attachment.getFileStatus())) {
                MessageManager.getInstance().updateFileSrcUriOrDownloadStatus(uid, attachment);
            } else {
                Log.w(TAG, "download failed:" + uid);
            }
            EventBusHelper.sendEvent(new MessageRefreshEvent(message, false, false));
        } catch (Exception e) {
            Log.w(TAG, "download error:" + uid + ", " + e);
            EventBusHelper.sendEvent(new MessageRefreshEvent(message, false, false));
        } finally {
            // The two-argument remove drops the entry only while it still maps to this task, so a
            // newer download for the same uid stays registered.
            downloads.remove(uid, current);
        }
    }
}
