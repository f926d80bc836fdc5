/*
 * Keeps per-conversation drafts in one process-wide instance. The text, the burn mode, the message
 * being replied to and an attention flag each live in their own concurrent map or set, keyed by
 * with. saveMessage rewrites all four entries for a conversation, and removeList drops them
 * together.
 */
package ak.im.module;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 聊天输入框的草稿（按会话 with 保存），离开聊天界面时保存，再次进入时恢复
 */
public class TempSaveMessage {
    private static final TempSaveMessage instance = new TempSaveMessage();

    private final Map<String, CharSequence> tempSaveMapList = new ConcurrentHashMap<>();
    private final Map<String, String> tempSaveForBurnList = new ConcurrentHashMap<>();
    private final Map<String, ChatMessage> tempSaveReplyList = new ConcurrentHashMap<>();
    private final Set<String> tempSaveAttentionList = ConcurrentHashMap.newKeySet();

    public static TempSaveMessage getInstance() {
        return instance;
    }

    /**
     * Returns the live map, not a copy; changes made by callers alter the saved drafts directly.
     */
    public Map<String, CharSequence> getTempSaveMapList() {
        return tempSaveMapList;
    }

    public Map<String, String> getTempSaveForBurnList() {
        return tempSaveForBurnList;
    }

    public Map<String, ChatMessage> getTempSaveReplyList() {
        return tempSaveReplyList;
    }

    public boolean isAttention(String with) {
        // A null with throws here, because the concurrent set does not accept null lookups.
        return tempSaveAttentionList.contains(with);
    }

    /**
     * 保存草稿；burnMode、replyMessage 为空时清掉该会话以前保存的值
     */
    public void saveMessage(String with, CharSequence text, String burnMode, ChatMessage replyMessage, boolean attention) {
        // ConcurrentHashMap rejects null keys and values, so a null with or text is ignored
        // instead of throwing.
        if (with == null || text == null) {
            return;
        }
        tempSaveMapList.put(with, text);
        // A null value is removed rather than put, which clears any stale entry and avoids the
        // null-value exception.
        if (burnMode != null) {
            tempSaveForBurnList.put(with, burnMode);
        } else {
            tempSaveForBurnList.remove(with);
        }
        if (replyMessage != null) {
            tempSaveReplyList.put(with, replyMessage);
        } else {
            tempSaveReplyList.remove(with);
        }
        if (attention) {
            tempSaveAttentionList.add(with);
        } else {
            tempSaveAttentionList.remove(with);
        }
    }

    public void removeList(String with) {
        if (with == null) {
            return;
        }
        tempSaveMapList.remove(with);
        tempSaveForBurnList.remove(with);
        tempSaveReplyList.remove(with);
        tempSaveAttentionList.remove(with);
    }
}
