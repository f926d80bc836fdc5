/*
 * Mutable pair of an image resource id and its inserted text, filled through setters; id defaults
 * to 0 and character to null.
 */
package ak.im.module;

/**
 * 表情面板中的一个表情：id 为图片资源id，character 为插入输入框的文字
 */
public class ChatEmoji {
    private int id;
    private String character;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }
}
