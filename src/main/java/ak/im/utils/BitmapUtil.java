/*
 * Bitmap helpers for the chat code: writing bytes to a path, reading an image's size without
 * decoding pixels, taking a video frame, recognising images by content, extension or GIF header,
 * and scaling down to fit a box. The methods stand alone except isImage, which builds on
 * readBitmapSize. Most I/O failures are logged or turned into a null or false result.
 */
package ak.im.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import ak.im.module.Attachment;
import app.AppContextProvider;

/** Bitmap files: sizes, thumbnails, saving. */
public class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    /**
     * Parent folders are created first; a null array or a write error is only logged, so callers
     * check the file afterwards.
     */
    public static void saveFile(byte[] data, String path) {
        if (data == null) {
            Log.w(TAG, "nothing to save to " + path);
            return;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            Log.e(TAG, "save " + path + " failed", e);
        }
    }

    public static Drawable bitmapToDrawable(Bitmap bitmap) {
        return new BitmapDrawable(AppContextProvider.get().getResources(), bitmap);
    }

    /** {width, height} of an image file; {-1, -1} when it cannot be read. */
    public static int[] readBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is allocated even for very large images.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    public static Bitmap getVideoThumbnail(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The time is in microseconds, so 1 asks for a frame at the very start; a path the
            // retriever cannot open ends in null.
            return retriever.getFrameAtTime(1);
        } catch (RuntimeException e) {
            Log.w(TAG, "no frame from " + path + ": " + e);
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // released or never opened
            }
        }
    }

    public static void saveImage(Bitmap bitmap, String path) {
        ImageUtil.saveBitmapFile(bitmap, path, Bitmap.CompressFormat.JPEG);
    }

    /** The local file name of a file stored on the server under key. */
    public static String getLocalSrcImageNameByKey(String key) {
        if (key == null) {
            return "";
        }
        // Flattens separators so a server key becomes one file name: "a/b:c" gives "a_b_c".
        return key.replace('/', '_').replace('\\', '_').replace(':', '_');
    }

    /** A file that decodes as an image. */
    public static boolean isImage(String path) {
        if (path == null || !new File(path).isFile()) {
            return false;
        }
        // Checks content, unlike isImageFile: the header must report a positive width and height.
        int[] size = readBitmapSize(path);
        return size[0] > 0 && size[1] > 0;
    }

    /** An attachment whose file name has an image extension. */
    public static boolean isImageFile(Attachment attachment) {
        if (attachment == null || attachment.getFilename() == null) {
            return false;
        }
        String name = attachment.getFilename().toLowerCase(Locale.US);
        return name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                || name.endsWith(".gif") || name.endsWith(".bmp") || name.endsWith(".webp");
    }

    public static boolean isGifImage(File file) {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(file)) {
            // The first four bytes must be "GIF8", the start of both GIF signatures; a short read
            // gives false.
            return in.read(head) == 4 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8';
        } catch (IOException e) {
            return false;
        }
    }

    /** Scales the bitmap down to fit in width x height, keeping its proportions. */
    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        // Example: 400x200 into 100x100 gives min(0.25, 0.5) = 0.25 and a 100x50 result; a bitmap
        // that already fits comes back as the same object, never enlarged.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1f) {
            return bitmap;
        }
        // Each side stays at least 1 pixel: 1000x2 at 0.1 would otherwise round the height to 0.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
