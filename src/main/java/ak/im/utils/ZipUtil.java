/*
 * Packs a file or a whole folder tree into one zip archive. zipFile creates the target's parent
 * folders, opens the stream and hands it to add. add writes a directory entry and recurses into
 * the children, or copies a file's bytes in 8 KB chunks. On any IOException the partly written
 * archive is deleted.
 */
package ak.im.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Packs a folder before it is sent as one file. */
public class ZipUtil {
    /** Where the zip of a folder called name goes (the user's temp folder). */
    public static String getZipFileName(String name) {
        return FileUtil.getUserTempPath() + name + ".zip";
    }

    public static void zipFile(String src, String destZip) {
        File source = new File(src);
        File dest = new File(destZip);
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dest))) {
            // Entries are rooted at the source's own name, so zipping /a/docs gives the entries
            // docs/ and docs/x.txt.
            add(out, source, source.getName());
        } catch (IOException e) {
            Log.e("ZipUtil", "zip " + src + " failed", e);
            dest.delete();
        }
    }

    private static void add(ZipOutputStream out, File file, String entry) throws IOException {
        File[] children = file.listFiles();
        if (file.isDirectory()) {
            out.putNextEntry(new ZipEntry(entry + "/"));
            out.closeEntry();
            // listFiles gives null for an unreadable folder, which is then stored as an empty
            // directory entry.
            if (children != null) {
                for (File child : children) {
                    add(out, child, entry + "/" + child.getName());
                }
            }
            return;
        }
        out.putNextEntry(new ZipEntry(entry));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        out.closeEntry();
    }
}
