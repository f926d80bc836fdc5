/*
 * Mutable description of one album folder: its path, first image path, display name and image
 * count. count starts at 0 and holds only what the caller sets; nothing here recounts the folder.
 */
package ak.im.module;

/**
 * 相册中的一个图片目录
 */
public class ImageFolder {
    private String dir;
    private String firstImagePath;
    private String name;
    private int count;

    public String getDir() {
        return dir;
    }

    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getFirstImagePath() {
        return firstImagePath;
    }

    public void setFirstImagePath(String firstImagePath) {
        this.firstImagePath = firstImagePath;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
