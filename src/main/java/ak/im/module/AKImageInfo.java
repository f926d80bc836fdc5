/*
 * Plain holder filled through the constructor; all three fields stay public and can be changed
 * afterwards.
 */
package ak.im.module;

/**
 * 生成图片缩略图的结果：原图尺寸和缩略图路径
 */
public class AKImageInfo {
    public int width;
    public int height;
    public String thumbnailPath;

    public AKImageInfo(int width, int height, String thumbnailPath) {
        this.width = width;
        this.height = height;
        this.thumbnailPath = thumbnailPath;
    }
}
