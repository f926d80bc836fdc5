/*
 * Shows pictures in ImageViews: the placeholder is set at once, then the image is loaded on the IO
 * scheduler from a cache file named by the MD5 of the URL or key, downloaded first if absent, and
 * set on the main thread. The requested map records each view's latest request, and a result is
 * applied only if it still matches, so a reused view never shows an older request's picture.
 * fullImages maps a thumbnail to its full picture, used in its place once the full one is already
 * cached.
 */
package ak.im.sdk.manager;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import ak.im.R;
import ak.im.module.User;
import ak.im.utils.BitmapUtil;
import ak.im.utils.FileUtil;
import ak.im.utils.HttpURLTools;
import ak.im.utils.Log;
import app.AppContextProvider;
import crypto.Md5Util;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's image loader: shows a placeholder at once, then the picture of a URL or file key,
 * fetched in the background and kept in the app's cache. A view shows only the picture it was
 * last asked for.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    private static final ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }

    /** The picture each view was last asked for. */
    private final Map<ImageView, String> requested = Collections.synchronizedMap(new WeakHashMap<>());
    /** The full picture of each thumbnail URL or key. */
    private final Map<String, String> fullImages = new ConcurrentHashMap<>();

    private ImageLoader() {
    }

    public void displayUserAvatar(User user, ImageView view) {
        displayImage(user == null ? null : user.getHeadImgThumb(), R.drawable.ic_user_avatar, view);
    }

    public void displayUserAvatar(String userName, ImageView view) {
        displayUserAvatar(userName == null ? null : UserManager.getInstance().getUserInfoByName(userName), view);
    }

    /** placeholder: a drawable or color resource, or -1 for none. */
    public void displayImage(String url, int placeholder, ImageView view) {
        displayImage(url, placeholder, view, null);
    }

    public void displayImage(String url, int placeholder, ImageView view, ImageView.ScaleType scaleType) {
        if (view == null) {
            return;
        }
        if (scaleType != null) {
            view.setScaleType(scaleType);
        }
        // Recorded before anything else, so a pending load for an earlier request on this view
        // fails the match; an empty URL is recorded too, which cancels earlier loads.
        requested.put(view, url);
        if (placeholder != -1) {
            view.setImageResource(placeholder);
        }
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String full = fullImages.get(url);
        // The full picture is used only when its file is already cached, otherwise the thumbnail
        // is loaded; this path never downloads the full one.
        String source = full != null && new File(cachePath(full)).isFile() ? full : url;
        Observable.fromCallable(() -> load(source))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(bitmap -> {
                    // Compared with url, not source, so a swap to the full picture still counts as
                    // the same request.
                    if (url.equals(requested.get(view))) {
                        view.setImageBitmap(bitmap);
                    }
                }, e -> Log.w(TAG, "no image for " + url + ": " + e.getMessage()));
    }

    public void displayLogoImage(String url, int placeholder, ImageView view) {
        displayImage(url, placeholder, view);
    }

    public void displayResourceImage(ImageView view, int resId) {
        if (view != null) {
            // Removing the entry makes any pending load for this view fail its match, so it cannot
            // overwrite the resource.
            requested.remove(view);
            view.setImageResource(resId);
        }
    }

    public void loadImageFromResource(ImageView view, int resId) {
        displayResourceImage(view, resId);
    }

    public void displayChannel(String avatarKey, ImageView view) {
        displayImage(avatarKey, R.drawable.ic_channel_info, view);
    }

    public void displayBot(String avatarKey, ImageView view, int defaultRes) {
        displayImage(avatarKey, defaultRes, view);
    }

    /** Remembers the full picture of a thumbnail; once it is cached it is shown instead. */
    public void addIntoMap(String thumb, String full) {
        if (!TextUtils.isEmpty(thumb) && !TextUtils.isEmpty(full)) {
            fullImages.put(thumb, full);
        }
    }

    private static String cachePath(String urlOrKey) {
        // The MD5 of the string is the file name, so the same URL or key always maps to the same
        // cache file.
        return FileUtil.getAKCachePath(AppContextProvider.get()) + Md5Util.MD5Encode(urlOrKey);
    }

    private static Bitmap load(String urlOrKey) {
        String path = cachePath(urlOrKey);
        if (!new File(path).isFile()) {
            // Strings containing :// are taken as URLs, anything else as a file key resolved by
            // FileUtil; a null URL counts as a failed download.
            String url = urlOrKey.contains("://") ? urlOrKey : FileUtil.getDownloadUrlByKey(urlOrKey);
            byte[] data = url == null ? null : HttpURLTools.getBytesFromHttpsUrl(url, 30000,
                    AccountManager.getInstance().getAccessToken(), null);
            if (data == null) {
                throw new IllegalStateException("not downloaded");
            }
            // Writes to a temp name unique to the thread and then renames, so two threads loading
            // the same picture never write one file together and a decode never reads a
            // half-written one; if the rename fails the temp is deleted and whatever is at the
            // path is decoded.
            String tmp = path + "." + Thread.currentThread().getId();
            BitmapUtil.saveFile(data, tmp);
            if (!new File(tmp).renameTo(new File(path))) {
                new File(tmp).delete();
            }
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // A file that does not decode is deleted, so the next request downloads again instead of
        // failing on the same file.
        if (bitmap == null) {
            new File(path).delete();
            throw new IllegalStateException("not a picture");
        }
        return bitmap;
    }
}
