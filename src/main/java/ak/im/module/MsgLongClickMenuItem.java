/*
 * Immutable pair of a display label and an int operation code; this class does not interpret the
 * code.
 */
package ak.im.module;

/**
 * 消息长按菜单的一项：显示文字和操作码
 */
public class MsgLongClickMenuItem {
    private final String mTitle;
    private final int mOpType;

    public MsgLongClickMenuItem(String title, int opType) {
        this.mTitle = title;
        this.mOpType = opType;
    }

    public String getmTitle() {
        return mTitle;
    }

    public int getmOpType() {
        return mOpType;
    }
}
