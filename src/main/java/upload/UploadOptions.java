package upload;

import java.util.HashMap;

/** Extra settings of one {@link Uploader#putFile} call; "upload_url" overrides the app server's store. */
public class UploadOptions {
    public HashMap<String, String> extraParams;
}
