/*
 * Lists the options of a group vote as rows and decides three things: whether the viewer may still
 * vote, whether ticket counts are shown, and which earlier choices are marked. The constructor
 * sets the permission flags in a fixed order (isOriginator, canViewVoters, then targetHasVoted and
 * canVote). loadOptions then builds the VoteOption list and finds targetUsername's earlier
 * selections. While voting is allowed, clicks toggle VoteOption.checked and call back into the
 * hosting VoteInfoActivity; getSelectedOptions and getSelectedOptionsIndex read the outcome. When
 * voting is not allowed, clicks by a viewer with isOriginator set open VoteDetailActivity for that
 * option's voters. setCheckVoter turns clicks off and changes how the selection icons and ticket
 * counts are shown.
 */
package ak.im.ui.view;

import ak.im.module.Group;
import ak.im.sdk.manager.AccountManager;
import ak.im.ui.activity.VoteDetailActivity;
import ak.im.ui.activity.VoteInfoActivity;
import ak.im.utils.EventBusHelper;
import ak.im.utils.Log;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import event.ToastEventFactory;


import java.util.ArrayList;
import java.util.List;
import ak.im.R;

public class VoteOperationAdapter extends RecyclerView.Adapter<VoteOperationAdapter.VoteViewHolder> {
    private LayoutInflater inflater;
    private List<VoteOption> options;
    private Context context;
    private String targetUsername;
    /**
     * For example, a value of 3 lets up to three options be checked at once.
     */
    private int voteType;//1为单选，其余为最多可选的选项数量
    private Akeychat.MucVoteInfo voteInfo;
    private Akeychat.MucVoteResult voteResult;
    //本次是否有资格投票
    private boolean canVote;
    //原投票的选项/数量
    private List<Integer> optionCounts;
    //我是否有权查看投票结果
    private boolean canViewVoters;
    //操作者是否有权查看选项的投票人
    private boolean isOriginator;
    //目标用户是否已投票
    private boolean targetHasVoted;
    //是否是进入查看投票人的界面
    private boolean checkVoter=false;
    //原已投票结果
    private List<Integer> selectedIndexes;
    //是否全部未投票
    private boolean noSelection;
    private String logTag="VoteOperationAdapter";
    private Group group;

    public VoteOperationAdapter(Context context, Akeychat.MucVoteInfo voteInfo, int voteType, String targetUsername
            , Group g) {
        this.context=context;
        this.voteType=voteType;
        this.voteInfo=voteInfo;
        this.targetUsername=targetUsername;
        this.voteResult=voteInfo.getResult();
        this.group = g;
        String username = AccountManager.getInstance().getUsername();
        Akeychat.VisiblePersonnel visiblePersonnel = voteInfo.getVisiblePersonnel();
        // Owner or manager rights count only when the vote's visibility is
        // MUCOWNER_AND_ADMINISTRATOR.
        boolean isOwnerOrAdmin = group != null && group.isOwnerOrManager(username);
        isOwnerOrAdmin = isOwnerOrAdmin && (visiblePersonnel == Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR);
        isOriginator=AccountManager.getInstance().getUsername().equals(voteInfo.getOriginator());
        // isOriginator ends up true for the real originator, for a qualifying owner or admin, or
        // for any viewer when visibility is ALL; the non-short-circuit | evaluates every operand
        // but gives the same result as ||.
        isOriginator=isOwnerOrAdmin | isOriginator | Akeychat.VisiblePersonnel.ALL==visiblePersonnel;
        // Having already voted also grants sight of the voters.
        canViewVoters=isOriginator | voteInfo.getResult().hasMyVotedResult();
        // For a closed vote both canVote and targetHasVoted stay false.
        if (Akeychat.TaskStatus.Closed==this.voteInfo.getStatus()) {
            this.canVote=false;
        } else {
            // hasVotedBy reads canViewVoters, so canViewVoters must be set before this call.
            this.targetHasVoted=hasVotedBy(targetUsername);
            if (canViewVoters) {
                this.canVote=!targetHasVoted;
            } else if (voteResult!=null) {
                this.canVote=!this.voteResult.hasMyVotedResult();
            }
        }
        // loadOptions also creates the inflater, so onCreateViewHolder depends on this call having
        // run.
        loadOptions(voteInfo.getOptionListList());
    }

    private void clearSelection() {
        for (VoteOption option : options) {
            option.checked=false;
        }
    }

    private int countSelected() {
        int count=0;
        for (VoteOption option : options) {
            if (option.checked) {
                count++;
            }
        }
        return count;
    }

    private void loadOptions(List<String> opList) {
        int size=opList.size();
        options=new ArrayList<>(size);
        for (int i=0;i<size;i++) {
            VoteOption op=new VoteOption();
            op.checked=false;
            op.text=opList.get(i);
            options.add(op);
        }
        inflater=LayoutInflater.from(context);
        Akeychat.MucVoteResult result=voteInfo.getResult();
        // Without a result, optionCounts and selectedIndexes stay null and noSelection stays
        // false.
        if (result==null) {
            return;
        }
        optionCounts=result.getOptionCountList();
        // For another user the earlier choices come from the voter list; for the current user they
        // come from getMyVotedResult.
        if (!AccountManager.getInstance().getUsername().equals(this.targetUsername)) {
            List<Akeychat.UserMucVoteResult> voterResultList = result.getUserVoteResultListList();
            for (Akeychat.UserMucVoteResult voterResult : voterResultList) {
                if (voterResult.getVoter().equals(this.targetUsername)) {
                    this.selectedIndexes = voterResult.getOptionIndexList();
                    break;
                }
            }
        } else {
            this.selectedIndexes = result.getMyVotedResult().getOptionIndexList();
        }
        // True when no earlier choice was found, for example when the target is absent from the
        // voter list.
        this.noSelection = this.selectedIndexes == null || this.selectedIndexes.size() == 0;
    }

    private boolean isOptionSelected(int index) {
        if (selectedIndexes==null) {
            return false;
        }
        boolean isContain = this.selectedIndexes.contains(index);
        Log.i(logTag, "is list contain:"+index+isContain+",list size:"+ this.selectedIndexes.size());
        return isContain;
    }

    private boolean hasVotedBy(String u) {
        if (voteResult==null) {
            return false;
        }
        // Without the right to see voters, the answer is whether the current user has voted,
        // whatever u is.
        if (!canViewVoters) {
            return voteInfo.getResult().hasMyVotedResult();
        }
        if(AccountManager.getInstance().getUsername().equals(u)){
            return voteInfo.getResult().hasMyVotedResult();
        }
        List<Akeychat.UserMucVoteResult> voterResultList=voteResult.getUserVoteResultListList();
        if (voterResultList==null) {
            return false;
        }
        for (Akeychat.UserMucVoteResult voterResult : voterResultList) {
            if (voterResult.getVoter().equals(u)) {
                return true;
            }
        }
        return false;
    }

    private void onItemClick(View view) {
        // In the voter-checking view, taps on options do nothing.
        if (checkVoter) {
            return;
        }
        VoteOption option= (VoteOption) view.getTag();
        // When voting is not possible, only a viewer with isOriginator set opens the voter list
        // for the option; everyone else's tap is ignored.
        if (!canVote) {
            if (isOriginator) {
                Intent itt=new Intent(context, VoteDetailActivity.class);
                // optionIndex was set when the row was bound.
                itt.putExtra("vote_op_index",option.optionIndex);
                itt.putExtra("purpose","view_option_voter");
                itt.putExtra("aim_group",voteInfo.getMucroomname());
                itt.putExtra("vote_id",voteInfo.getMucVoteId());
                context.startActivity(itt);
            }
            return;
        }
        // The casts below require the adapter's context to be a VoteInfoActivity; any other
        // context throws ClassCastException here. In single-choice mode a tap always leaves
        // exactly one option checked, so the vote button is always enabled.
        if (voteType==1) {
            clearSelection();
            option.checked=true;
            ((VoteInfoActivity)context).enableVoteFeedbackBtn();
            ((VoteInfoActivity)context).displayFeedbackVisibleRangeHint();
        } else {
            int selectedCount=countSelected();
            // Example: with voteType 3 and three options checked, tapping a fourth unchecked
            // option shows a toast and changes nothing, while tapping a checked one unchecks it.
            if (!option.checked && selectedCount==voteType) {
                EventBusHelper.sendEvent(ToastEventFactory
                        .newToastEvent(String.format(context.getString(R.string.vote_op_too_much_x),voteType)));
                return;
            }
            option.checked=!option.checked;
            // The count is taken again after the toggle, so unchecking the last option disables
            // the button and hides the hint.
            if (countSelected()>0) {
                ((VoteInfoActivity)context).enableVoteFeedbackBtn();
                ((VoteInfoActivity)context).displayFeedbackVisibleRangeHint();
            } else {
                ((VoteInfoActivity)context).disableVoteFeedbackBtn();
                ((VoteInfoActivity)context).hideFeedbackVisibleRangeHint();
            }
        }
        // Every row is rebound because single choice can uncheck other rows too.
        notifyDataSetChanged();
    }

    /**
     * One listener instance is shared by all rows; the row's option is read from the view tag.
     */
    private View.OnClickListener itemClickListener=view -> onItemClick(view);

    @Override
    public int getItemCount() {
        return null==options?0:options.size();
    }

    public List<VoteOption> getSelectedOptions() {
        List<VoteOption> option=new ArrayList<>();
        for (VoteOption op : options) {
            if (op.checked) {
                option.add(op);
            }
        }
        return option;
    }
    /**
     * Indexes are list positions, which match the optionIndex values set during binding.
     */
    public List<Integer> getSelectedOptionsIndex() {
        int size=this.getItemCount();
        List<Integer> optionList=new ArrayList<>();
        for (int i=0;i<size;i++) {
            if(options.get(i).checked){
                optionList.add(Integer.valueOf(i));
            }
        }
        return optionList;
    }

    /**
     * No notify is made here, so this should be set before binding or followed by a refresh.
     */
    public void setCheckVoter(boolean v) {
        checkVoter=v;
    }

    public static class VoteViewHolder extends RecyclerView.ViewHolder {
        TextView descView,ticketView;
        ImageView selectIcon;
        View itemView;
        public VoteViewHolder(View itemView) {
            super(itemView);
            descView=itemView.findViewById(R.id.tv_vote_type_des);
            ticketView=itemView.findViewById(R.id.tv_vote_x_ticket);
            selectIcon=itemView.findViewById(R.id.iv_vote_type_select);
            this.itemView=itemView;
        }
    }

    @Override
    public void onBindViewHolder(VoteViewHolder holder, int position) {
        VoteOption option=options.get(position);
        // The index is refreshed on every bind so that onItemClick can send it.
        option.optionIndex=position;
        holder.descView.setText(option.text);
        if (canVote) {
            holder.selectIcon.setVisibility(View.VISIBLE);
            if (canViewVoters) {
                holder.ticketView.setVisibility(View.VISIBLE);//展示当前选项票数
            } else {
                holder.ticketView.setVisibility(View.INVISIBLE);
            }
            if (option.checked) {
                holder.selectIcon.setImageResource(R.drawable.content_checkbox_focused);
            } else if (this.checkVoter) {
                if (noSelection){
                    holder.selectIcon.setVisibility(View.GONE);
                }else {
                    holder.selectIcon.setVisibility(View.INVISIBLE);
                }
                holder.ticketView.setVisibility(View.GONE);
            }else {
                holder.ticketView.setVisibility(View.VISIBLE);
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.selectIcon.setImageResource(R.drawable.content_checkbox_empty);
            }
        } else {
            // Read-only mode marks earlier choices; other icons collapse when nothing was chosen,
            // and otherwise stay invisible to keep rows aligned.
            if(isOptionSelected(position)){
                holder.selectIcon.setVisibility(View.VISIBLE);
                holder.selectIcon.setImageResource(R.drawable.ic_had_select);
            }else if(noSelection){
                holder.selectIcon.setVisibility(View.GONE);
            }else {
                holder.selectIcon.setVisibility(View.INVISIBLE);
            }
        }
        // This overrides the ticket visibility set above. Counts are shown, outside voter
        // checking, when the target has voted and isOriginator is set, or when the viewer is the
        // real originator.
        if (!this.checkVoter && ((targetHasVoted && isOriginator) || voteInfo.getOriginator()
                .equals(AccountManager.getInstance().getUsername()))) {
            holder.ticketView.setVisibility(View.VISIBLE);
            // A missing count shows as 0; for example, position 2 with only two counts recorded
            // shows 0 tickets.
            if (optionCounts!=null && optionCounts.size()>position){
                holder.ticketView.setText(String.format(
                        context.getString(R.string.x_ticket),optionCounts.get(position)));
            }else {
                holder.ticketView.setText(String.format(
                        context.getString(R.string.x_ticket),0));
            }
        } else {
            holder.ticketView.setVisibility(View.GONE);
        }
        holder.itemView.setTag(option);
        holder.itemView.setOnClickListener(itemClickListener);
    }

    @Override
    public VoteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The item is inflated with a null root, so the layout params declared on its root view
        // are not applied.
        return new VoteViewHolder(inflater.inflate(R.layout.vote_type_item,null));
    }

    /**
     * checked and optionIndex are package-private, so only code in this package reads or sets
     * them; other callers see just text.
     */
    public static class VoteOption {
        boolean checked;
        public String text;
        int optionIndex;
    }
}
