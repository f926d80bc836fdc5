package action;

/** Progress and result of an {@link ImageUploader} run; prefix tells which image ("numorder_1", ...). */
public interface UploadCallback {
    void onSuccess(String prefix, String url);

    void onFailure(Exception e);

    void onProcess(long current, long total);
}
