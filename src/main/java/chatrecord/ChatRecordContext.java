package chatrecord;

import androidx.recyclerview.widget.RecyclerView;

import com.baoyz.widget.PullRefreshLayout;

import java.util.List;

import ak.im.module.ChatMessageItem;

/** The message list of a chat screen, as the record presenters drive it. */
public interface ChatRecordContext {
    void inflateAdapter(List<ChatMessageItem> items);

    boolean checkIsLastItemCompleteVisible();

    void notifyDataChanged();

    /** Scrolls to position (highlighting it when asked), offset px from the top. */
    void positioningMessageListView(int position, boolean highlight, int offset);

    int getFirstVisibleItemPosition();

    /** How far the first visible item is from the list's top. */
    int firstMessageItemFromTop();

    void positioningForAfterLoadOnePage(int index, int offset);

    int getAllChildViewsCount();

    int getLastVisibleItemPosition();

    void notifyItemChanged(int position);

    void notifyItemAdded(int position);

    void refreshTitle();

    PullRefreshLayout getPullRefreshLayout();

    RecyclerView getRecyclerView();

    /** The "stop" button of a bot that is still writing its answer. */
    void showOrHideStopBtn(boolean show);
}
