package view;

import ak.im.module.ChatMessage;

/** The group chat's hint of messages that mention me and of the latest blackboard post. */
public interface AtHintView {
    void clearAtMessageHint();

    void generateAtTextView(ChatMessage message);

    void updateUIAttentionAfterModifiedIt(int count);
}
