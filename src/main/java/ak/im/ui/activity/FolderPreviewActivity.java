/*
 * Resolves a path from the "folder_path" extra, or else from the attachment srcUri of the message
 * that "message.im.key" names, and turns it into a File. For a directory the body lists its
 * entries; for an existing file it lists that file alone. Each line holds a name and a size. No
 * path, or nothing to list, shows the no-result string.
 */
package ak.im.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;

import ak.im.R;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;

/**
 * The files of a folder: "folder_path", else the local file of the message "message.im.key";
 * "read_only" files are listed, not opened.
 */
public class FolderPreviewActivity extends TitledScreenActivity {
    @Override
    protected int titleRes() {
        return R.string.ui_title_folder_preview;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra("folder_path");
        if (TextUtils.isEmpty(path)) {
            ChatMessage message = MessageManager.getInstance().getOneMessageByUniqueId(getIntent().getStringExtra("message.im.key"));
            path = message == null || message.getAttachment() == null ? null : message.getAttachment().getSrcUri();
        }
        File folder = path == null ? null : new File(path.startsWith("file://") ? path.substring(7) : path);
        // A directory gives its entries, an existing file gives itself, and a missing path gives
        // null; listFiles can also return null.
        File[] files = folder == null ? null : folder.isDirectory() ? folder.listFiles() : folder.exists() ? new File[]{folder} : null;
        if (files == null || files.length == 0) {
            setBody(getString(R.string.ui_no_result));
            return;
        }
        StringBuilder body = new StringBuilder();
        // Directories end in "/", and files show their size in bytes, as in "a.txt  (120 B)".
        for (File f : files) body.append(f.getName()).append(f.isDirectory() ? "/" : "  (" + f.length() + " B)").append('\n');
        // trim drops the final newline.
        setBody(body.toString().trim());
    }
}
