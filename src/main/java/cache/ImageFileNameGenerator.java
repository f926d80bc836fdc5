package cache;

import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;

import crypto.Md5Util;

/** Disk cache names for the image loader: the MD5 of the image URI, so one URI maps to one file. */
public class ImageFileNameGenerator implements FileNameGenerator {
    @Override
    public String generate(String imageUri) {
        return Md5Util.MD5Encode(imageUri);
    }
}
