package ak.im.ui.activity;

import android.os.Bundle;
import android.view.View;

import addressbook.ChatBasePresenter;
import addressbook.GroupChatRecordPresenterImpl;
import ak.im.R;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.sdk.manager.GroupManager;
import view.AtHintView;

/**
 * The group chat: the chat screen over the group of extra "aim_group" (its JID), whose messages
 * GroupChatRecordPresenterImpl loads and pages; the title tip shows the latest message that mentions me, and
 * the title's attention switch the pinned (blackboard) messages alone.
 */
public class GroupChatActivity extends ChatActivity implements AtHintView {
    private Group group;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        GroupManager groups = GroupManager.getInstance();
        group = groups.getGroupBySimpleName(groups.getSimpleNameByGroupname(getIntent().getStringExtra("aim_group")));
        super.onCreate(savedInstanceState);
        if (attentionImage != null) {
            attentionImage.setImageResource(R.drawable.group_blackboard);
            attentionImage.setVisibility(View.VISIBLE);
            attentionImage.setOnClickListener(v -> toggleBlackboard());
        }
    }

    /** The title's attention switch shows only the group's pinned (blackboard) messages, or all of them again. */
    private void toggleBlackboard() {
        attentionImage.setSelected(!attentionImage.isSelected());
        GroupChatRecordPresenterImpl presenter = (GroupChatRecordPresenterImpl) recordPresenter;
        presenter.setmBlackboardSwitch(attentionImage.isSelected() ? "attention" : null);
        presenter.loadMessageFromDatabase(true, false);
    }

    @Override
    public boolean isBlackBord() {
        return attentionImage != null && attentionImage.isSelected();
    }

    /** A finished sync drops the messages of members no longer in the group and rebuilds the list. */
    @Override
    protected void reloadChatData() {
        recordPresenter.handleSyncAllFinishEvent();
    }

    @Override
    protected ChatBasePresenter groupRecordPresenter() {
        return new GroupChatRecordPresenterImpl(this, this, this, group);
    }

    @Override
    protected String getWith() {
        return group == null ? null : group.getName();
    }

    @Override
    protected String getName() {
        return group == null ? null : group.getSimpleName();
    }

    @Override
    public String getDisplayName() {
        return group == null ? "" : group.getNickName();
    }

    @Override
    public void inflateTitle() {
        rightText.setText(getDisplayName());
    }

    @Override
    public void clearAtMessageHint() {
        titleTipView.setVisibility(View.GONE);
    }

    @Override
    public void generateAtTextView(ChatMessage message) {
        titleTipView.setText("@ " + message.getContent());
        titleTipView.setVisibility(View.VISIBLE);
    }

    @Override
    public void updateUIAttentionAfterModifiedIt(int position) {
        notifyItemChanged(position);
    }
}
