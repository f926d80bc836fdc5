/*
 * Lays out the app's storage and moves files through it. Path getters join
 * ActionConstants.rootPath and asimDirectory for shared folders, and add the current username from
 * AccountManager for per-account folders; only some of them create folders. File helpers copy,
 * read, list and delete, mostly logging failures instead of throwing. Log upload runs zipLogs,
 * then upload, which blocks on a latch until the Uploader callback fires, and reports through
 * EventBus events. Attachment downloads skip files already on disk, fetch by server key, decrypt
 * with the attachment's file key when one is given, and save through BitmapUtil.saveFile.
 */
package ak.im.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Server;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AccountManager;
import ak.im.sdk.manager.TokenManager;
import callback.UploadCallback;
import codec.Base64Codec;
import constant.ActionConstants;
import crypto.Md5Util;
import events.UploadFailedEvent;
import events.UploadSuccessEvent;
import upload.UploadOptions;
import upload.Uploader;

/**
 * The app's folders and files. Global folders live under rootPath + asimDirectory; each account
 * has its own folder there, named after the user.
 */
public class FileUtil {
    private static final String TAG = "FileUtil";
    /**
     * Seven days in milliseconds (7 × 24 × 60 × 60 × 1000 = 604,800,000), the age past which
     * clearOutTimeFile deletes cache files.
     */
    private static final long CACHE_KEEP_MS = 7L * 24 * 60 * 60 * 1000;

    // ---- paths ----

    public static String getSDCardRootDirectory() {
        // Null unless external storage is mounted read-write, so callers must handle a missing
        // root.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        return Environment.getExternalStorageDirectory().getPath();
    }

    /**
     * Null when either constant is unset, and every global path then becomes null too. No
     * separator is inserted between the two, so rootPath must end with one: "/x/" plus "asim"
     * gives "/x/asim/".
     */
    private static String getAsimRoot() {
        if (ActionConstants.rootPath == null || ActionConstants.asimDirectory == null) {
            return null;
        }
        return ActionConstants.rootPath + ActionConstants.asimDirectory + "/";
    }

    private static String global(String name) {
        String root = getAsimRoot();
        return root == null ? null : root + name + "/";
    }

    public static String getGlobalCachePath() {
        return global("cache");
    }

    public static String getGlobalLogPath() {
        return global("log");
    }

    public static String getGlobalZTPath() {
        return global("zt");
    }

    public static String getGlobalCacheVftPath() {
        String cache = getGlobalCachePath();
        return cache == null ? null : cache + "vft/";
    }

    /** Where account backups are kept (read by {@link #searchRestoreFile()}). */
    public static String getRestorePath() {
        return global("restore");
    }

    public static String getTestNodeFilePath() {
        return getGlobalCachePath() + "test_nodes.json";
    }

    /**
     * A folder in the app-private cache, created if missing on every call; zipLogs writes its
     * archives here.
     */
    public static String getAKCachePath(Context context) {
        File dir = new File(context.getCacheDir(), "ak");
        dir.mkdirs();
        return dir.getPath() + "/";
    }

    /**
     * Keys are flattened by getLocalSrcImageNameByKey, so "u/1/s.png" is stored as
     * stamp/u_1_s.png.
     */
    public static String getStampPath(Context context, String key) {
        File dir = new File(context.getFilesDir(), "stamp");
        dir.mkdirs();
        return new File(dir, BitmapUtil.getLocalSrcImageNameByKey(key)).getPath();
    }

    /**
     * Every per-account path below starts here, so they follow whichever account AccountManager
     * reports at call time; these getters build strings only and create nothing.
     */
    public static String getUserRootPath() {
        return getAsimRoot() + AccountManager.getInstance().getUsername() + "/";
    }

    public static String getUserFilePath() {
        return getUserRootPath() + "file/";
    }

    public static String getUserVideoPath() {
        return getUserRootPath() + "video/";
    }

    public static String getUserImagePath() {
        return getUserRootPath() + "image/";
    }

    public static String getUserAudioPath() {
        return getUserRootPath() + "audio/";
    }

    public static String getUserTempPath() {
        return getUserRootPath() + "temp/";
    }

    private static String getVaultPath() {
        return getUserRootPath() + "vault/";
    }

    public static String getEmoticonPath(String name) {
        return getUserRootPath() + "emoticon/" + name;
    }

    /**
     * One folder per peer, named by StringUtils.getUserNameByJid, with an optional readonly
     * subfolder; unlike the plain getters, it is created before being returned, e.g.
     * image/<peer>/readonly/.
     */
    private static String byWith(String base, String with, boolean readOnly) {
        String folder = base + StringUtils.getUserNameByJid(with) + "/" + (readOnly ? "readonly/" : "");
        new File(folder).mkdirs();
        return folder;
    }

    public static String getVideoPathByWith(String with) {
        return byWith(getUserVideoPath(), with, false);
    }

    public static String getVideoPathByWith(String with, boolean readOnly) {
        return byWith(getUserVideoPath(), with, readOnly);
    }

    public static String getImagePathByWith(String with) {
        return byWith(getUserImagePath(), with, false);
    }

    public static String getImagePathByWith(String with, boolean readOnly) {
        return byWith(getUserImagePath(), with, readOnly);
    }

    public static String getAudioPathByWith(String with) {
        return byWith(getUserAudioPath(), with, false);
    }

    /** The thumbnail path of a picked video: its own thumbnail when it has one, else one in the cache. */
    public static String getVideoThumbById(String thumbPath, String filePath) {
        if (!TextUtils.isEmpty(thumbPath)) {
            return thumbPath;
        }
        // Without its own thumbnail, the name is the MD5 of the video path, so the same video
        // always maps to the same cached file.
        return getGlobalCachePath() + "vthumb_" + Md5Util.MD5Encode(filePath) + ".jpg";
    }

    public static String getAvatarTempImageNameBeforeSignUp() {
        return getGlobalCachePath() + "signup_avatar.jpg";
    }

    public static String getAvatarTempImageNameForThumbBeforeSignUp() {
        return getGlobalCachePath() + "signup_avatar_thumb.jpg";
    }

    /** The URL the file server serves the file stored under key at. */
    public static String getDownloadUrlByKey(String key) {
        // With no server known the result is null, which download treats as failure; otherwise the
        // key is appended after host:port/app/file/.
        Server server = AccountManager.getInstance().getServer();
        if (server == null) {
            return null;
        }
        return server.getSvrUrltype() + server.getAppSrvHost() + ":" + server.getAppSrvPort() + "/app/file/" + key;
    }

    /** A local path for a content or file URI; content without a path is copied to the temp folder. */
    public static String getPath(Context context, Uri uri) {
        // Resolves in order: a null URI gives null; a file URI or one without a scheme gives its
        // path; a content URI gives its _data column when set; otherwise the content is copied
        // into the temp folder under its display name.
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) || uri.getScheme() == null) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        String name = null;
        // A failing query is only logged; the code then falls through to copying the stream.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int data = cursor.getColumnIndex("_data");
                if (data >= 0 && !TextUtils.isEmpty(cursor.getString(data))) {
                    return cursor.getString(data);
                }
                int display = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (display >= 0) {
                    name = cursor.getString(display);
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "query " + uri + " failed: " + e);
        }
        // Without a display name, the last path segment is used, and failing that the current
        // milliseconds.
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment() == null ? String.valueOf(System.currentTimeMillis()) : uri.getLastPathSegment();
        }
        // getName keeps only the last name component, so a name containing slashes still lands
        // directly in the temp folder; an earlier copy with the same name is overwritten.
        String dest = getUserTempPath() + new File(name).getName();
        try {
            // copyFile closes the stream, accepts a null one and swallows errors, so the existence
            // check alone decides between the path and null.
            copyFile(resolver.openInputStream(uri), dest);
            return isFileExist(dest) ? dest : null;
        } catch (FileNotFoundException e) {
            Log.w(TAG, "cannot open " + uri);
            return null;
        }
    }

    public static String getImgPath(ChatMessage message) {
        Attachment attachment = message.getAttachment();
        return attachment == null ? null : attachment.getSrcUri();
    }

    // ---- files ----

    public static boolean checkPathValid(String path) {
        // Accepts folders as well, while isFileExist below accepts only regular files.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    public static boolean isVaultPath(String path) {
        // A prefix match against the current account's vault folder, so another account's vault
        // paths do not count.
        return path != null && path.startsWith(getVaultPath());
    }

    public static void createDir(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
        }
    }

    /**
     * Closes the stream it is given, creates missing parent folders and copies in 8 KB chunks;
     * failures are logged, not thrown.
     */
    public static void copyFile(InputStream in, String destPath) {
        if (in == null) {
            Log.w(TAG, "nothing to copy to " + destPath);
            return;
        }
        File dest = new File(destPath);
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        // opened turns true only after the output file is open, so when opening fails an existing
        // file at destPath is left alone, while a failure during copying deletes the partial file.
        boolean opened = false;
        try (InputStream input = in; OutputStream out = new FileOutputStream(dest)) {
            opened = true;
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.e(TAG, "copy to " + destPath + " failed", e);
            if (opened && dest.exists() && !dest.delete()) {
                Log.w(TAG, "cannot delete " + dest);
            }
        }
    }

    /**
     * Throws only when src cannot be opened, since the stream overload swallows its own errors.
     */
    public static void copyFile(File src, String destPath) throws IOException {
        copyFile(new FileInputStream(src), destPath);
    }

    /** Copies a vault file to the temp folder and returns the copy. */
    public static File copyVaultFileToTemp(String path) {
        // The copy keeps the source name in the temp folder, overwriting any earlier copy; the
        // result is null on any failure, checked by existence because copyFile does not throw.
        File src = new File(path);
        String dest = getUserTempPath() + src.getName();
        try {
            copyFile(src, dest);
        } catch (IOException e) {
            Log.e(TAG, "copy vault file failed", e);
            return null;
        }
        return isFileExist(dest) ? new File(dest) : null;
    }

    public static void deleteFile(String path) {
        if (path == null) {
            return;
        }
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        // Children go first because a folder must be empty to delete; listFiles is null for plain
        // files, which ends the recursion. Failures are logged and the walk continues.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "cannot delete " + file);
        }
    }

    /** Deletes global cache files older than a week. */
    public static void clearOutTimeFile() {
        String cache = getGlobalCachePath();
        File[] files = cache == null ? null : new File(cache).listFiles();
        if (files == null) {
            return;
        }
        // Uses the server-corrected time: with now at T, top-level files modified before T −
        // 604,800,000 ms are deleted; subfolders such as vft/ are left untouched.
        long limit = DateUtils.getRightTime() - CACHE_KEEP_MS;
        for (File f : files) {
            if (f.isFile() && f.lastModified() < limit && !f.delete()) {
                Log.w(TAG, "cannot delete old cache file " + f);
            }
        }
    }

    public static String readFile(File file) {
        try (InputStream in = new FileInputStream(file)) {
            // Sized from file.length() and filled until full or until the stream ends; only the
            // bytes actually read are decoded as UTF-8. On error the result is empty text.
            byte[] data = new byte[(int) file.length()];
            int off = 0;
            int n;
            while (off < data.length && (n = in.read(data, off, data.length - off)) > 0) {
                off += n;
            }
            return new String(data, 0, off, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "read " + file + " failed", e);
            return "";
        }
    }

    /** The decoded image; throws when the file is missing or not an image. */
    public static Bitmap readBitmapFromLocalFile(String path) {
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            // Unchecked, so callers must catch it for a missing or undecodable file.
            throw new IllegalStateException("no image at " + path);
        }
        return bitmap;
    }

    /** The account backups (one JSON object per file in the restore folder). */
    public static ArrayList<JSONObject> searchRestoreFile() {
        ArrayList<JSONObject> list = new ArrayList<>();
        String dir = getRestorePath();
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return list;
        }
        // Each regular file is parsed as one JSON object; a file that fails to parse or yields
        // null is skipped, and the list follows listFiles order, which is unspecified.
        for (File f : files) {
            if (!f.isFile()) {
                continue;
            }
            try {
                JSONObject o = JSON.parseObject(readFile(f));
                if (o != null) {
                    list.add(o);
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "skip backup " + f.getName() + ": " + e.getMessage());
            }
        }
        return list;
    }

    /** At least 10 MB free under the root path. */
    public static boolean checkSdcardCapability() {
        // Prefers rootPath and falls back to the external storage root; free space must exceed 10
        // × 1024 × 1024 = 10,485,760 bytes, and a path StatFs rejects gives false.
        String root = ActionConstants.rootPath != null ? ActionConstants.rootPath : getSDCardRootDirectory();
        if (root == null) {
            return false;
        }
        try {
            return new StatFs(root).getAvailableBytes() > 10L * 1024 * 1024;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Packs the logs and uploads them; the result arrives as UploadSuccessEvent (its key) or UploadFailedEvent. */
    public static void compressLogs(Context context) {
        // Runs on the calling thread and can block it for up to five minutes in upload; every
        // failure, including a timeout or an interruption, becomes an UploadFailedEvent.
        File zip = zipLogs(context);
        if (zip == null) {
            EventBusHelper.sendEvent(new UploadFailedEvent());
            return;
        }
        try {
            String key = upload(context, zip);
            EventBusHelper.sendEvent(new UploadSuccessEvent(key));
        } catch (Exception e) {
            Log.e(TAG, "log upload failed", e);
            EventBusHelper.sendEvent(new UploadFailedEvent());
        }
    }

    /** Packs the logs and uploads them under a key that names the reason; waits for the upload. */
    public static void uploadLogFile(String reason) throws Exception {
        Context context = app.AppContextProvider.get();
        File zip = zipLogs(context);
        if (zip == null) {
            throw new IOException("no logs to upload");
        }
        // The reason appears only in this log line; the key comes from upload, built from the
        // username and the zip name.
        String key = upload(context, zip);
        Log.i(TAG, "logs uploaded (" + reason + ") as " + key);
    }

    private static File zipLogs(Context context) {
        String logDir = getGlobalLogPath();
        File[] logs = logDir == null ? null : new File(logDir).listFiles();
        if (logs == null || logs.length == 0) {
            Log.w(TAG, "no log files in " + logDir);
            return null;
        }
        // The archive goes to the app cache, named by the server-corrected time in milliseconds.
        File zip = new File(getAKCachePath(context), "logs_" + DateUtils.getRightTime() + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            byte[] buffer = new byte[8192];
            // Regular files only, as flat entries named by file name; one unreadable log fails the
            // whole archive and returns null.
            for (File log : logs) {
                if (!log.isFile()) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(log.getName()));
                try (InputStream in = new FileInputStream(log)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "zip logs failed", e);
            return null;
        }
        return zip;
    }

    private static String upload(Context context, File file) throws Exception {
        String name = AccountManager.getInstance().getUsername();
        // The key is the username, or "anonymous" when there is none, joined to the zip name, e.g.
        // "user_logs_123.zip"; callers get this locally built key back, and the success body is
        // ignored.
        String key = (TextUtils.isEmpty(name) ? "anonymous" : name) + "_" + file.getName();
        String token = TokenManager.getSingleton().getUploadToken(null, null, file.length(), -1);
        // The latch lets this thread wait for the callback; the AtomicReference carries the
        // failure across threads, and a null exception is replaced so a failure is still detected.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Exception> failure = new AtomicReference<>();
        Uploader.putFile(context, token, key, Uri.fromFile(file), new UploadOptions(), new UploadCallback() {
            @Override
            public void onProcess(long total, long current) {
                Log.d(TAG, "log upload " + current + "/" + total);
            }

            @Override
            public void onSuccess(org.json.JSONObject body) {
                done.countDown();
            }

            @Override
            public void onFailure(Exception e) {
                failure.set(e == null ? new IOException("upload failed") : e);
                done.countDown();
            }
        });
        // Waits at most five minutes; a timeout throws, and an interrupt propagates as
        // InterruptedException.
        if (!done.await(5, TimeUnit.MINUTES)) {
            throw new IOException("log upload timed out");
        }
        if (failure.get() != null) {
            throw failure.get();
        }
        return key;
    }

    // ---- downloads ----

    /** Downloads the message's source image to its local path when it is not there yet. */
    public static boolean downloadImageSource(ChatMessage message) {
        Attachment attachment = message.getAttachment();
        if (attachment == null || TextUtils.isEmpty(attachment.getSrcUri())) {
            return false;
        }
        // The attachment's srcUri is the local destination; the result is true when the file is
        // already there or was saved.
        return download(attachment.getKey(), attachment.getSrcUri(), fileKey(attachment));
    }

    /** Downloads the thumbnail and the file of a received attachment to their local paths. */
    public static void downloadMessageAttachmentSync(ChatMessage message) {
        Attachment attachment = message.getAttachment();
        if (attachment == null) {
            return;
        }
        byte[] fileKey = fileKey(attachment);
        // The thumbnail goes first, only when it has both a key and a path, and its result is
        // ignored; the same file key serves both downloads.
        if (!TextUtils.isEmpty(attachment.getThumbKey()) && !TextUtils.isEmpty(attachment.getThumbUri())) {
            download(attachment.getThumbKey(), attachment.getThumbUri(), fileKey);
        }
        if (!TextUtils.isEmpty(attachment.getKey()) && !TextUtils.isEmpty(attachment.getSrcUri())
                && download(attachment.getKey(), attachment.getSrcUri(), fileKey)) {
            // Marked downloaded only when the source file is on disk.
            attachment.setFileStatus("download");
        }
    }

    /** The key of a file sent under its file key (encryptVer 2): it is decrypted after the download. */
    private static byte[] fileKey(Attachment attachment) {
        try {
            // Null when no key is attached, so bytes are saved as received; a key that fails to
            // decode is logged and also treated as none.
            return TextUtils.isEmpty(attachment.getFileKeyBase64()) ? null : Base64Codec.decode(attachment.getFileKeyBase64());
        } catch (IOException e) {
            Log.w(TAG, "bad file key: " + e.getMessage());
            return null;
        }
    }

    private static boolean download(String key, String localPath, byte[] fileKey) {
        // An existing local file wins before anything else, even with an empty key, so nothing is
        // fetched again.
        if (isFileExist(localPath)) {
            return true;
        }
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        String url = getDownloadUrlByKey(key);
        if (url == null) {
            return false;
        }
        // Sends the account's access token; a null result counts as a failed fetch.
        byte[] data = HttpURLTools.getBytesFromHttpsUrl(url, 60000,
                AccountManager.getInstance().getAccessToken(), null);
        // Decrypts only when there are both bytes and a key; a null from decryptFile is treated as
        // a failed download.
        if (data != null && fileKey != null) {
            data = AKeyManager.getInstance().decryptFile(fileKey, data);
        }
        if (data == null) {
            return false;
        }
        // saveFile swallows write errors, so the file's presence is the result.
        BitmapUtil.saveFile(data, localPath);
        return isFileExist(localPath);
    }

    // ---- language and types ----

    /** 0 follows the system, 1 Chinese, 2 English. */
    public static void initAppLanguage(Context context, int type) {
        Locale locale;
        // Any type other than 1 or 2 follows the first system locale.
        if (type == 1) {
            locale = Locale.SIMPLIFIED_CHINESE;
        } else if (type == 2) {
            locale = Locale.ENGLISH;
        } else {
            locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        }
        Resources res = context.getResources();
        // The change is made on a copy of the current configuration and pushed back into this
        // context's Resources only.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    public static boolean currentLanguageIsChinese(Context context) {
        // Only the language code is compared, so any Chinese region or script counts.
        return "zh".equals(context.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /** A file of a type the viewer can show; a folder always passes. */
    public static boolean judgeCanReviewByFileName(String fileName, boolean isDir) {
        if (isDir) {
            return true;
        }
        // The types zip, apk and other are rejected.
        switch (getFileType(fileName, false)) {
            case "word":
            case "excel":
            case "ppt":
            case "pdf":
            case "txt":
            case "epub":
            case "xps":
            case "picture":
            case "audio":
            case "video":
                return true;
            default:
                return false;
        }
    }

    public static String getFileType(String path, boolean isDir) {
        if (isDir) {
            return "folder";
        }
        if (path == null) {
            return "other";
        }
        // The extension is the text after the last dot, lowercased with Locale.US: "Report.DOCX"
        // gives word, "a.tar.gz" gives zip, and "/a.b/file" yields "b/file" and so other.
        String name = path.toLowerCase(Locale.US);
        int dot = name.lastIndexOf('.');
        String ext = dot < 0 ? "" : name.substring(dot + 1);
        switch (ext) {
            case "doc":
            case "docx":
            case "wps":
                return "word";
            case "xls":
            case "xlsx":
            case "csv":
                return "excel";
            case "ppt":
            case "pptx":
                return "ppt";
            case "pdf":
                return "pdf";
            case "txt":
            case "log":
                return "txt";
            case "epub":
                return "epub";
            case "xps":
                return "xps";
            case "zip":
            case "rar":
            case "7z":
            case "gz":
            case "tar":
                return "zip";
            case "jpg":
            case "jpeg":
            case "png":
            case "gif":
            case "bmp":
            case "webp":
                return "picture";
            case "mp3":
            case "amr":
            case "aac":
            case "wav":
            case "m4a":
            case "ogg":
                return "audio";
            case "mp4":
            case "3gp":
            case "mov":
            case "avi":
            case "mkv":
                return "video";
            case "apk":
                return "apk";
            default:
                return "other";
        }
    }

    /** An icon for a file type (framework icons). */
    public static int getImageResId(String fileType) {
        // fileType must not be null, since a switch on a null String throws; folder, apk and other
        // fall through to the help icon.
        switch (fileType) {
            case "picture":
                return android.R.drawable.ic_menu_gallery;
            case "audio":
            case "video":
                return android.R.drawable.ic_media_play;
            case "word":
            case "excel":
            case "ppt":
            case "pdf":
            case "txt":
            case "epub":
            case "xps":
                return android.R.drawable.ic_menu_agenda;
            case "zip":
                return android.R.drawable.ic_menu_save;
            default:
                return android.R.drawable.ic_menu_help;
        }
    }
}
