package callback;

import org.json.JSONObject;

/** Progress and result of an upload.Uploader upload. */
public interface UploadCallback {
    void onProcess(long total, long current);

    void onSuccess(JSONObject body);

    void onFailure(Exception e);
}
