/*
 * Shows a list of group users followed by feedback rows in one RecyclerView. Positions below
 * groupUsers.size() are user rows (view type 1). The remaining positions are feedback rows (view
 * type 2), which index feedbackItems by subtracting the user count. The first feedback row gets a
 * 48dp hint spacer above it, and the spacer is collapsed on every other feedback row. The listener
 * given to setClickListener is attached only to user rows, and each of those rows carries its
 * GroupUser as the view tag.
 */
package ak.im.ui.view;

import ak.im.module.GroupUser;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.sdk.manager.ImageLoader;
import ak.im.utils.DensityUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ms.square.android.expandabletextview.ExpandableTextView;


import display.DisplayNameUtils;

import java.util.ArrayList;
import java.util.List;
import ak.im.R;

public class UserFeedbackAdapter extends RecyclerView.Adapter {
    private List<GroupUser> groupUsers;
    private List<FeedbackItem> feedbackItems;
    private LayoutInflater inflater;
    private View.OnClickListener clickListener;

    public UserFeedbackAdapter(Context context, ArrayList<GroupUser> groupUsers, ArrayList<FeedbackItem> items) {
        this.groupUsers = groupUsers;
        this.feedbackItems = items;
        inflater=LayoutInflater.from(context);
    }

    @Override
    public int getItemCount() {
        // A null user list yields zero rows even when feedback items exist; a null feedback list
        // counts as zero. For example, 3 users and 2 items give 5 rows.
        return null == this.groupUsers ? 0 : this.groupUsers.size() + (null == this.feedbackItems ? 0 : this.feedbackItems.size());
    }

    @Override
    public int getItemViewType(int position) {
        // RecyclerView calls this only for positions below getItemCount, which is zero when
        // groupUsers is null, so the missing null check is not reached on that path.
        return position < this.groupUsers.size() ? 1 : 2;
    }

    public static class UserViewHolder extends RecyclerView.ViewHolder {
        TextView orgView,nickView;
        ImageView avatarView;
        View itemView;
        public UserViewHolder(View itemView) {
            super(itemView);
            nickView=itemView.findViewById(R.id.tv_nick);
            orgView=itemView.findViewById(R.id.tv_org);
            avatarView=itemView.findViewById(R.id.iv_avatar);
            this.itemView=itemView;
        }
    }

    public static class FeedbackViewHolder extends RecyclerView.ViewHolder {
        ExpandableTextView feedbackView;
        View itemView;
        View hintView;
        public FeedbackViewHolder(View itemView) {
            super(itemView);
            feedbackView=itemView.findViewById(R.id.tv_feedback);
            hintView=itemView.findViewById(R.id.tv_hint);
            this.itemView=itemView;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position)==1) {
            UserViewHolder uHolder= (UserViewHolder) holder;

            // User rows come first, so the adapter position is the index into groupUsers.
            GroupUser user=this.groupUsers.get(position);
            uHolder.nickView.setText(DisplayNameUtils.getGroupUserDisplayNameWithoutOrgGroup(user));
            uHolder.orgView.setText(OrgDepartmentManger.getGroupUserSimpleOrgName(user));

            // Users no longer in the group get the default avatar drawable instead of their own.
            if (!user.isInGroup()) {
                ImageLoader.getInstance().displayResourceImage(uHolder.avatarView, R.drawable.ic_user_avatar);
            } else {
                ImageLoader.getInstance().displayUserAvatar(user.getName(), uHolder.avatarView);
            }
            // The tag lets the single shared listener tell which user was clicked.
            uHolder.itemView.setTag(user);
            // The listener is read at bind time, so calling setClickListener later only affects
            // rows bound after that call.
            uHolder.itemView.setOnClickListener(clickListener);
        } else {
            FeedbackViewHolder fHolder= (FeedbackViewHolder) holder;
            // Only the first feedback row gets the spacer; with 3 users that is position 3. The
            // else branch resets the height to zero because holders are recycled, and a recycled
            // first-row holder would otherwise keep its 48dp.
            if (position==this.groupUsers.size()) {
                // The cast requires the hint view's parent in the layout to be a LinearLayout.
                LinearLayout.LayoutParams param= (LinearLayout.LayoutParams) fHolder.hintView.getLayoutParams();
                param.height= DensityUtils.dip2px(48.0F);
                fHolder.hintView.setLayoutParams(param);
            } else {
                LinearLayout.LayoutParams param= (LinearLayout.LayoutParams) fHolder.hintView.getLayoutParams();
                param.height=0;
                fHolder.hintView.setLayoutParams(param);
            }
            // Subtracting the user count maps the position to a feedback index; with 3 users,
            // position 4 reads feedbackItems[1].
            FeedbackItem feedbackItem=this.feedbackItems.get(position-this.groupUsers.size());
            String text=feedbackItem.title + " : " + feedbackItem.value;
            fHolder.feedbackView.setText(text);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType==1) {
            // Inflating with a null root means the layout params declared on the item's root view
            // are not applied.
            return new UserViewHolder(inflater.inflate(R.layout.simple_user_item,null));
        }
        return new FeedbackViewHolder(inflater.inflate(R.layout.vote_op_detail_feedback_item,null));
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * A plain holder for one feedback row; only title and value are read by this adapter.
     */
    public static class FeedbackItem {
        public String key;
        public String title;
        public String value;
    }
}
