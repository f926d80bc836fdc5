/*
 * Shows the signed-in user's profile and lets them replace the avatar. onResume rebuilds the body
 * text from UserManager's current user each time the page returns to the front. A picked image
 * arrives in onActivityResult, which copies it into the cache on an io thread and passes that file
 * to upload. upload sends the same file twice and sets each returned URL on the user. After a
 * result whose prefix is not "numorder_1", it posts the change event with a snapshot of the user
 * taken before any URL was set.
 */
package ak.im.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import action.ImageUploader;
import action.UploadCallback;
import ak.im.R;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.AkeyChatUtils;
import ak.im.utils.EventBusHelper;
import events.ChangeMyInfoEvent;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

/**
 * The user's own profile. "Change avatar" takes a picture from the host's picker, uploads it and
 * posts ChangeMyInfoEvent (type 1), which the main screen sends to the server.
 */
public class ProfileActivity extends TitledScreenActivity {
    /**
     * Lets onActivityResult tell the picker's reply apart from any other request this page starts.
     */
    private static final int REQUEST_AVATAR = 1;

    @Override
    protected int titleRes() {
        return R.string.ui_title_profile;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button avatar = new Button(this);
        avatar.setText(R.string.ui_change_avatar);
        avatar.setOnClickListener(v -> startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_AVATAR));
        getContentLayout().addView(avatar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        User me = UserManager.getInstance().getUserMe();
        // nz turns null fields into empty strings, so the text shows blanks instead of "null". The
        // department goes through String.valueOf instead, so a null department does print as
        // "null".
        setBody(getString(R.string.ui_body_profile, me.getDisplayName(), nz(me.getAkeyId()), nz(me.getPhone()), nz(me.getGender()),
                String.valueOf(me.getmDepartment())));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A different request, a cancelled pick or a reply without a URI leaves the profile
        // unchanged.
        if (requestCode != REQUEST_AVATAR || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        Uri picked = data.getData();
        Observable.fromCallable(() -> {
            // The timestamp in the name gives each pick its own file in the cache directory.
            File file = new File(getCacheDir(), "avatar_" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(picked); FileOutputStream out = new FileOutputStream(file)) {
                byte[] buf = new byte[8192];
                // Copies in 8 KB chunks and stops when read returns 0 or -1. upload runs on this
                // io thread, and any exception from the copy or the upload call goes to
                // logException.
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            }
            upload(Uri.fromFile(file));
            return file;
        }).subscribeOn(Schedulers.io()).subscribe(f -> { }, AkeyChatUtils::logException);
    }

    /** Uploads the picture (as itself and as its thumbnail), then asks for the change. */
    private void upload(Uri file) {
        // old is cloned before either URL is set, so the event carries the values from before the
        // change. me is the object UserManager returned, and the setters below change it in place.
        User old = UserManager.getInstance().getUserMe().clone();
        User me = UserManager.getInstance().getUserMe();
        // The same file URI is passed twice. The callback tells the two results apart by their
        // prefix.
        new ImageUploader(this, new Uri[]{file, file}, new UploadCallback() {
            @Override
            public void onSuccess(String prefix, String url) {
                // The "numorder_1" result sets the original image URL. Any other prefix sets the
                // thumbnail and sends the event with type 1.
                if ("numorder_1".equals(prefix)) {
                    me.setHeadImgOrignal(url);
                } else {
                    me.setHeadImgThumb(url);
                    EventBusHelper.sendEvent(new ChangeMyInfoEvent(old, 1));
                }
            }

            @Override
            public void onFailure(Exception e) {
                AkeyChatUtils.logException(e);
            }

            @Override
            public void onProcess(long currentSize, long totalSize) {
            }
        }).exec();
    }

    /**
     * Returns the string as is, or "" for null.
     */
    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
