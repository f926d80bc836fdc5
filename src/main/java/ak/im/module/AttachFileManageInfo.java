/*
 * Bean pairing a total count with one page of messages; mChatMsgs stays null until set, while
 * totalCount defaults to 0.
 */
package ak.im.module;

import java.util.List;

/**
 * 文件管理/容量管理查询的一页结果：总条数和这一页的消息
 */
public class AttachFileManageInfo {
    private long totalCount;
    private List<ChatMessage> mChatMsgs;

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public List<ChatMessage> getmChatMsgs() {
        return mChatMsgs;
    }

    public void setmChatMsgs(List<ChatMessage> mChatMsgs) {
        this.mChatMsgs = mChatMsgs;
    }
}
