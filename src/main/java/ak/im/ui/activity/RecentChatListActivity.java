/*
 * Lists the recent sessions as a share target and hands the incoming share to the one tapped.
 * onCreate fills chats and the adapter's names in the same order, so a list position indexes both.
 * shareTo reads the intent that opened this page. A stream is turned into a local path and passed
 * to the chat as "pending_path". Otherwise, text is saved as a message on an io thread and
 * dispatched once the save succeeds. In both cases the chat opens and this page finishes.
 */
package ak.im.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import ak.im.R;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.MessageHelper;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * The share target: the recent chats; the picked one gets what was shared ("share_from_outside":
 * the text of a SEND, or its file through the chat's "pending_path"; "ak_share_action": the
 * third-party app's "ak_share_data") and opens.
 */
public class RecentChatListActivity extends TitledScreenActivity {
    /**
     * Kept parallel to the adapter's names: row i is chats.get(i).
     */
    private final List<ChatHisBean> chats = new ArrayList<>();

    @Override
    protected int titleRes() {
        return R.string.ui_title_recent_chats;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> names = new ArrayList<>();
        for (ChatHisBean bean : SessionManager.getInstance().getRecentSession()) {
            chats.add(bean);
            // Group sessions never look up a user. A single chat whose peer is unknown falls back
            // to the raw getWith value as its label.
            Object peer = "group".equals(bean.getChatType()) ? null : UserManager.getInstance().getUserInfoByName(bean.getWith());
            names.add(peer == null ? bean.getWith() : UserManager.getInstance().getUserSelectedNickName(peer));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener((p, v, position, id) -> shareTo(chats.get(position)));
        // The list gets a fixed height of 400 dp in pixels; at density 2 that is 800 px.
        getContentLayout().addView(list, new android.widget.LinearLayout.LayoutParams(-1, (int) (400 * getResources().getDisplayMetrics().density)));
    }

    private void shareTo(ChatHisBean chat) {
        Intent in = getIntent();
        // When the boolean flag is set, the text comes from "ak_share_data"; otherwise it comes
        // from EXTRA_TEXT.
        String text = in.getBooleanExtra("com.view.asim.enterprise.ak_share_action", false)
                ? in.getStringExtra("ak_share_data") : in.getStringExtra(Intent.EXTRA_TEXT);
        Uri stream = in.getParcelableExtra(Intent.EXTRA_STREAM);
        Bundle extras = new Bundle();
        // A stream takes precedence, so when both a stream and text are present only the file is
        // passed on. If copyToCache fails, "pending_path" is stored as null.
        if (stream != null) {
            extras.putString("pending_path", copyToCache(stream));
        } else if (text != null) {
            ChatMessage message = MessageManager.generateOneTextMessage(text, chat.getChatType(), chat.getWith(), "", null, "");
            // The save runs on an io thread and dispatchSend runs only after it succeeds. A failed
            // save is logged and the message is not sent.
            Observable.fromCallable(() -> MessageManager.getInstance().saveIMMessage(message))
                    .subscribeOn(Schedulers.io())
                    .subscribe(id -> MessageHelper.dispatchSend(message), AkeyChatUtils::logException);
        }
        // The chat opens straight away, without waiting for the text message to be saved.
        AkeyChatUtils.startChatActivity(this, chat.getWith(), null, chat.getChatType(), extras);
        finish();
    }

    /** The shared file as a file of this app (a content URI can be read only while the share lasts). */
    private String copyToCache(Uri uri) {
        // file URIs are not copied. The canonical path resolves ".." and links before the prefix
        // test. A path under the app's own data directory returns null; any other path is returned
        // as is.
        if ("file".equals(uri.getScheme())) {
            try {
                String path = new File(uri.getPath()).getCanonicalPath();
                String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                // The appended separator stops a sibling directory from matching. For example,
                // with dataDir "/data/data/app", the path "/data/data/appx/f" is returned, while
                // "/data/data/app/f" gives null.
                return path.startsWith(dataDir + File.separator) ? null : path;
            } catch (Exception e) {
                AkeyChatUtils.logException(e);
                return null;
            }
        }
        // Only the final name component is kept, so the copy always lands directly in the cache
        // directory. A URI with no last segment uses "shared", and a later share with the same
        // name overwrites the earlier copy.
        String name = uri.getLastPathSegment() == null ? "shared" : new File(uri.getLastPathSegment()).getName();
        File out = new File(getCacheDir(), name);
        try (InputStream is = getContentResolver().openInputStream(uri); FileOutputStream os = new FileOutputStream(out)) {
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) os.write(buf, 0, n);
        } catch (Exception e) {
            AkeyChatUtils.logException(e);
            // The partial copy is removed so a failed share leaves no half-written file behind.
            out.delete();
            return null;
        }
        return out.getAbsolutePath();
    }
}
