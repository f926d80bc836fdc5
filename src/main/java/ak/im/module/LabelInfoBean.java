/*
 * Immutable pair of label text and its position in the list, so an edited label keeps its index.
 */
package ak.im.module;

/**
 * 标签编辑界面中的一个标签：文字和它在标签列表中的位置
 */
public class LabelInfoBean {
    private final String content;
    private final int index;

    public LabelInfoBean(String content, int index) {
        this.content = content;
        this.index = index;
    }

    public String getContent() {
        return content;
    }

    public int getIndex() {
        return index;
    }
}
