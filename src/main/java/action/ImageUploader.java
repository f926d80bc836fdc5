/*
 * Uploads a list of image URIs one at a time, each with its own upload token, and reports
 * progress, each image's URL and errors to one UploadCallback. For image i the store key is
 * "avatar/<millis>_numorder_<i+1>_<last path segment>". A missing token, or an upload that has not
 * reported success by the time putFile returns, ends the whole run.
 */
package action;

import android.content.Context;
import android.net.Uri;

import org.json.JSONObject;

import java.io.File;

import ak.im.sdk.manager.TokenManager;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import upload.UploadOptions;
import upload.Uploader;

/**
 * Uploads images one after another; image i is reported as prefix "numorder_&lt;i+1&gt;" with the URL
 * the file store serves it at. The first failure stops the run.
 */
public class ImageUploader {
    private static final String TAG = "ImageUploader";

    private final Context context;
    private final Uri[] uris;
    private final UploadCallback listener;

    public ImageUploader(Context context, Uri[] uris, UploadCallback callback) {
        this.context = context;
        this.uris = uris;
        this.listener = callback;
    }

    /** Runs the uploads on the calling thread. */
    public void exec() {
        for (int i = 0; i < uris.length; i++) {
            Uri uri = uris[i];
            String prefix = "numorder_" + (i + 1);
            // A URI without a path asks for a token with size 0; a path to a missing file also
            // gives 0, from File.length.
            long size = uri.getPath() == null ? 0 : new File(uri.getPath()).length();
            String token = TokenManager.getSingleton().getUploadToken(null, null, size, -1);
            if (token == null) {
                listener.onFailure(new IllegalStateException("no upload token"));
                return;
            }
            String key = "avatar/" + System.currentTimeMillis() + "_" + prefix + "_" + uri.getLastPathSegment();
            // A one-element array lets the anonymous callback set a flag that the loop reads after
            // putFile.
            boolean[] ok = {false};
            Uploader.putFile(context, token, key, uri, new UploadOptions(), new callback.UploadCallback() {
                @Override
                public void onProcess(long total, long current) {
                    // The inner callback passes (total, current); the order is swapped to match
                    // the listener's (current, total).
                    listener.onProcess(current, total);
                }

                @Override
                public void onSuccess(JSONObject body) {
                    ok[0] = true;
                    // Falls back to the locally built key when the response body has no "key".
                    listener.onSuccess(prefix, FileUtil.getDownloadUrlByKey(body.optString("key", key)));
                }

                @Override
                public void onFailure(Exception e) {
                    listener.onFailure(e);
                }
            });
            // Checked right after putFile returns, so the next image goes up only if onSuccess has
            // already run; a failure has already been reported through onFailure.
            if (!ok[0]) {
                Log.w(TAG, "stop after failed " + prefix);
                return;
            }
        }
    }
}
