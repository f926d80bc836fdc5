/*
 * putFile resolves the target URL, streams the Uri as the request body and runs the call
 * synchronously. It then passes the parsed JSON to onSuccess, or any exception to onFailure.
 * length() fixes the body size beforehand, and that size serves both as the Content-Length and as
 * the progress total.
 */
package upload;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

import ak.im.module.Server;
import ak.im.sdk.manager.AccountManager;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import callback.UploadCallback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;

/**
 * Puts one file into the file store: {@code POST <upload_url>?token=..&key=..} with the file's raw bytes
 * as body (upload_url from the options, else the app server's {@code /app/upload}). Runs on the calling
 * thread; the callback gets the progress and then the store's JSON answer or the failure.
 */
public final class Uploader {
    private static final String TAG = "Uploader";
    private static final MediaType OCTET = MediaType.parse("application/octet-stream");

    private Uploader() {
    }

    public static void putFile(Context context, String token, String key, Uri uri, UploadOptions options,
                               UploadCallback callback) {
        try {
            // options or its map may be null; a missing or empty upload_url falls back to the
            // account's server.
            String base = options != null && options.extraParams != null ? options.extraParams.get("upload_url") : null;
            if (TextUtils.isEmpty(base)) {
                Server server = AccountManager.getInstance().getServer();
                if (server == null) {
                    throw new IOException("no server to upload to");
                }
                // The URL type is joined directly to the host, so it must carry the scheme and
                // "://" for HttpUrl.parse to accept the result.
                base = server.getSvrUrltype() + server.getAppSrvHost() + ":" + server.getAppSrvPort() + "/app/upload";
            }
            // HttpUrl.parse gives null for anything but an http or https URL; throwing here turns
            // that into an onFailure.
            HttpUrl parsed = HttpUrl.parse(base);
            if (parsed == null) {
                throw new IOException("bad upload url " + base);
            }
            HttpUrl.Builder url = parsed.newBuilder().addQueryParameter("token", token == null ? "" : token);
            if (!TextUtils.isEmpty(key)) {
                url.addQueryParameter("key", key);
            }
            // A total of -1, for an unknown size, makes OkHttp send the body chunked, and progress
            // then reports -1 as the total.
            long total = length(context, uri);
            RequestBody body = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return OCTET;
                }

                @Override
                public long contentLength() {
                    return total;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    // The Uri is reopened on each writeTo call, so a repeated write starts again
                    // from the first byte. Progress is reported after every read of at most 16
                    // KiB.
                    try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                        if (in == null) {
                            throw new IOException("cannot read " + uri);
                        }
                        byte[] buffer = new byte[16 * 1024];
                        long sent = 0;
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            sink.write(buffer, 0, n);
                            sent += n;
                            callback.onProcess(total, sent);
                        }
                    }
                }
            };
            OkHttpClient client = HttpURLTools.getOkHttpClientBuilder(base, null, true).build();
            Request request = new Request.Builder().url(url.build()).post(body).build();
            try (Response response = client.newCall(request).execute()) {
                String text = response.body() == null ? "" : response.body().string();
                // An empty body counts as an empty JSON object, which passes because a missing
                // return_code reads as 0. A body that is not JSON throws and ends in onFailure.
                JSONObject json = TextUtils.isEmpty(text) ? new JSONObject() : new JSONObject(text);
                if (!response.isSuccessful() || json.optInt("return_code", 0) != 0) {
                    throw new IOException("upload of " + key + " refused: " + response.code() + " " + text);
                }
                Log.i(TAG, "uploaded " + json.optString("key", key) + " (" + total + " bytes)");
                callback.onSuccess(json);
            }
        } catch (Exception e) {
            // Any exception in the try lands here, including one thrown by the callback's own
            // onSuccess or onProcess.
            Log.w(TAG, "upload of " + uri + " failed: " + e);
            callback.onFailure(e);
        }
    }

    private static long length(Context context, Uri uri) {
        if ("file".equals(uri.getScheme()) && uri.getPath() != null) {
            return new java.io.File(uri.getPath()).length();
        }
        // Other Uris are sized through an asset file descriptor; a null descriptor or any error
        // gives -1.
        try (android.content.res.AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            return fd == null ? -1 : fd.getLength();
        } catch (Exception e) {
            return -1;
        }
    }
}
