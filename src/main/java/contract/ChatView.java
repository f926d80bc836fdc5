package contract;

import android.content.Context;

import java.util.List;

import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.ui.view.ChatMessageAdapter;

/** The chat screen as its presenters see it. */
public interface ChatView {
    void bindListViewAdapter(ChatMessageAdapter adapter);

    void dismissPGDialog();

    Context getContext();

    String getDisplayName();

    void inflateAdapter(List<ChatMessageItem> items);

    void inflateTitle();

    void refreshTitle();

    void showLoading(boolean show);

    void showPGDialog(String title, String message);

    void showPGDialog(String title, String message, boolean cancelable);

    void showToast(int messageId);

    /** The tool bar of multiple selection, for the selected messages. */
    void showToolView(boolean show, List<ChatMessage> messages);

    /** The chat shows the group's blackboard only. */
    boolean isBlackBord();
}
