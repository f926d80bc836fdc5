/*
 * Each startDownloadFile call starts its own thread, which fetches url with one OkHttp client
 * shared by all instances and streams the body into dest in chunks of up to 8 KB. It then hands
 * the outcome to the DoneListener. onProgress, onFailure and onDone all run on that background
 * thread, not the main thread.
 */
package feedback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ak.im.utils.Log;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** Downloads one URL to a file on a background thread (debug files such as a test-node list). */
public class FileDownloader {
    /** Progress of the download, and why it failed. */
    public interface ProgressListener {
        void onProgress(long done, long total);

        void onFailure(Exception e);
    }

    /** The download has ended (success false: the file may be missing or old). */
    public interface DoneListener {
        void onDone(File file, boolean success);
    }

    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final String url;
    private final ProgressListener progress;

    public FileDownloader(String url, ProgressListener progress) {
        this.url = url;
        this.progress = progress;
    }

    public void startDownloadFile(File dest, DoneListener done) {
        // The boolean from download becomes the success flag passed to onDone.
        Thread thread = new Thread(() -> done.onDone(dest, download(dest)), "file-downloader");
        // A daemon thread does not keep the process alive while a download is still running.
        thread.setDaemon(true);
        thread.start();
    }

    private boolean download(File dest) {
        Request request;
        try {
            // A malformed or non-HTTP URL makes the builder throw IllegalArgumentException. That
            // is reported through onFailure, and onDone gets false without any request being sent.
            request = new Request.Builder().url(url).build();
        } catch (IllegalArgumentException e) {
            progress.onFailure(e);
            return false;
        }
        try (Response response = CLIENT.newCall(request).execute()) {
            ResponseBody body = response.body();
            // A non-2xx status or a missing body is turned into an IOException, so it takes the
            // same failure path as network errors.
            if (!response.isSuccessful() || body == null) {
                throw new IOException("HTTP " + response.code() + " for " + url);
            }
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            // contentLength is -1 when the server sends no length, so onProgress can see a total
            // of -1. done grows by the count of each read.
            long total = body.contentLength();
            long done = 0;
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(dest)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    progress.onProgress(done, total);
                }
            }
            Log.i("FileDownloader", url + " -> " + dest + " (" + done + " bytes)");
            return true;
        } catch (IOException e) {
            // A failure after dest was opened leaves the bytes written so far in the file.
            progress.onFailure(e);
            return false;
        }
    }
}
