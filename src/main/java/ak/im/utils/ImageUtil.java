/*
 * Writes a bitmap to a file path, or decodes an image file, scales it and writes it back as JPEG.
 * Missing parent directories are created first, and failures are logged rather than thrown.
 */
package ak.im.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Writing and recompressing images. */
public class ImageUtil {
    private static final String TAG = "ImageUtil";

    public static void saveBitmapFile(Bitmap bitmap, String path, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            Log.w(TAG, "no bitmap for " + path);
            return;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            // The result of mkdirs is ignored; if the directory is still missing, opening the
            // stream fails and the failure is logged.
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 90 applies to lossy formats only.
            bitmap.compress(format, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "save " + path + " failed", e);
        }
    }

    /** Decodes src, scales it by the two factors and writes it to dest as JPEG. */
    public static void compress(String src, double widthScale, double heightScale, String dest) {
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        if (bitmap == null) {
            Log.w(TAG, "cannot decode " + src);
            return;
        }
        // Rounds each side and keeps it at least 1. For example, a 1000-px width at 0.5 gives 500,
        // and at 0.0004 it rounds to 0 and is raised to 1.
        int w = Math.max(1, (int) Math.round(bitmap.getWidth() * widthScale));
        int h = Math.max(1, (int) Math.round(bitmap.getHeight() * heightScale));
        // When the size is unchanged the decoded bitmap is written as is, skipping a scaling copy.
        Bitmap scaled = (w == bitmap.getWidth() && h == bitmap.getHeight())
                ? bitmap : Bitmap.createScaledBitmap(bitmap, w, h, true);
        File file = new File(dest);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // The output is always JPEG at quality 80, whatever format src had.
            scaled.compress(Bitmap.CompressFormat.JPEG, 80, out);
        } catch (IOException e) {
            Log.e(TAG, "compress " + src + " failed", e);
        }
    }
}
