/*
 * Selection state for one picture. The path is fixed when the item is built, while the checked and
 * send-original flags change through setters, so one instance can follow a picture through
 * selection and preview.
 */
package ak.im.module;

/**
 * 图片选择/预览中的一张图：原图路径、是否选中、是否发送原图
 */
public class PhotoItem {
    private final String originalPath;
    private boolean checked;
    private boolean source;

    public PhotoItem(String originalPath, boolean checked, boolean source) {
        this.originalPath = originalPath;
        this.checked = checked;
        this.source = source;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isSource() {
        return source;
    }

    public void setSource(boolean source) {
        this.source = source;
    }
}
