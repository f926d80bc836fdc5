/*
 * Keeps the messages loaded in one chat screen in a concurrent map keyed by uniqueId, so threads
 * can add and read without extra locking. Each query method scans every stored message once and
 * returns null when none qualifies.
 */
package ak.im.module;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 聊天界面已加载的消息，按消息 uniqueId 保存
 */
public class ChatMessagePool {
    private final Map<String, ChatMessage> messages = new ConcurrentHashMap<>();

    /**
     * Null messages and null ids are ignored silently; a message whose id is already present
     * overwrites the earlier entry.
     */
    public void addOneMessage(ChatMessage message) {
        if (message != null && message.getUniqueId() != null) {
            messages.put(message.getUniqueId(), message);
        }
    }

    public ChatMessage getOneMessage(String uniqueId) {
        return uniqueId == null ? null : messages.get(uniqueId);
    }

    /**
     * Returns the live key view of the map, so it reflects later adds and clears and can be
     * iterated while other threads change the pool.
     */
    public Set<String> keySet() {
        return messages.keySet();
    }

    public int size() {
        return messages.size();
    }

    public void clear() {
        messages.clear();
    }

    /**
     * 有服务器序号的消息中序号最大的；没有时为 null
     */
    public ChatMessage getBiggestSeqNOMessage() {
        ChatMessage result = null;
        for (ChatMessage m : messages.values()) {
            // Messages with an invalid seq number are skipped; among equal seq numbers the first
            // one met wins, and ConcurrentHashMap gives no fixed iteration order.
            if (m.isSeqNOValid() && (result == null || m.getmSeqNO() > result.getmSeqNO())) {
                result = m;
            }
        }
        return result;
    }

    /**
     * Same scan as getBiggestSeqNOMessage with the comparison reversed; returns null when no
     * message has a valid seq number.
     */
    public ChatMessage getSmallestSeqNOMessage() {
        ChatMessage result = null;
        for (ChatMessage m : messages.values()) {
            if (m.isSeqNOValid() && (result == null || m.getmSeqNO() < result.getmSeqNO())) {
                result = m;
            }
        }
        return result;
    }

    /**
     * 自己发出的消息中序号最大的
     */
    public ChatMessage getBiggestSendSeqNOMessage() {
        ChatMessage result = null;
        for (ChatMessage m : messages.values()) {
            // Own messages are those whose dir equals send_message; a null dir does not match.
            if ("send_message".equals(m.getDir()) && m.isSeqNOValid()
                    && (result == null || m.getmSeqNO() > result.getmSeqNO())) {
                result = m;
            }
        }
        return result;
    }

    /**
     * 时间戳最新的消息
     */
    public IMMessage getNewestMessage() {
        ChatMessage result = null;
        long newest = Long.MIN_VALUE;
        for (ChatMessage m : messages.values()) {
            long ts = parseTimestamp(m.getTimestamp());
            // The first message is taken whatever its timestamp; each later one must be strictly
            // newer. Example: timestamps 1000, bad text and 2000 become 1000, 0 and 2000, and the
            // 2000 message is returned.
            if (result == null || ts > newest) {
                result = m;
                newest = ts;
            }
        }
        return result;
    }

    /**
     * Null or non-numeric text counts as 0, so such a message ranks below every message with a
     * positive timestamp.
     */
    private static long parseTimestamp(String timestamp) {
        try {
            return timestamp == null ? 0 : Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
