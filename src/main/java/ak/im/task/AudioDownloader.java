/*
 * Downloads a voice message's attachment on an io thread; if the file then exists at its source
 * uri, it posts a refresh for that message, and otherwise it only logs.
 */
package ak.im.task;

import ak.im.module.ChatMessage;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusHelper;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import event.MessageRefreshEvent;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/** Fetches a voice message's file in the background; the chat refreshes when it is there. */
public class AudioDownloader {
    public static void downloadAudio(ChatMessage message) {
        Observable.fromCallable(() -> {
                    FileUtil.downloadMessageAttachmentSync(message);
                    // Success is judged by the file on disk, not by the download call, so a
                    // download that returns without writing the file counts as a failure.
                    return FileUtil.isFileExist(message.getAttachment().getSrcUri());
                })
                .subscribeOn(Schedulers.io())
                .subscribe(ok -> {
                    if (ok) {
                        EventBusHelper.sendEvent(new MessageRefreshEvent(message, false, false));
                    } else {
                        Log.w("AudioDownloader", "audio not downloaded: " + message.getUniqueId());
                    }
                }, AkeyChatUtils::logException);
    }
}
