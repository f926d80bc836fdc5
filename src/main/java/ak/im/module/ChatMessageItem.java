/*
 * Wraps one chat list entry; value is untyped, so readers check its class before casting.
 */
package ak.im.module;

/**
 * 聊天列表中的一项，value 是 ChatMessage 或其他提示对象（如历史消息分隔提示）
 */
public class ChatMessageItem {
    private final Object value;

    public ChatMessageItem(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
