/*
 * Renders group votes as list rows, each showing the originator's avatar and name, the subject, an
 * open or closed icon, up to three options with optional per-option tallies, a total count and a
 * status link. The adapter keeps its own list of votes. The constructor fills it, refreshData
 * replaces it, deleteOneItem trims it, and onBindViewHolder reads it by position. Each bound row
 * tags its option views and status view with its vote and attaches one shared click listener. That
 * listener routes by view id: option taps go to a per-option voter screen, and the status view
 * goes to a vote info screen.
 */
package app.selroza

import ak.im.module.Group
import ak.im.module.User
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.ImageLoader
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.VoteDetailActivity
import ak.im.ui.activity.VoteInfoActivity
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Akeychat
import extensions.gone
import extensions.visible
import kotlin.math.min
import display.DisplayNameUtils
import ak.im.R

class SelroZaAdapter constructor(private val context: Context, private val group : Group, list: List<Akeychat.MucVoteInfo>) : RecyclerView.Adapter<SelroZaAdapter.VoteViewHolder>() {
    /**
     * Votes shown in display order; the positions given to onBindViewHolder index directly into
     * this list, and it is filled from the constructor argument rather than holding the caller's
     * list.
     */
    private val voteList: ArrayList<Akeychat.MucVoteInfo>? = arrayListOf()
    /**
     * A single listener instance serves every row; it learns which vote was tapped from the view's
     * tag, which onBindViewHolder sets.
     */
    private val onClickListener = View.OnClickListener {
        onVoteItemClick(this, it)
    }

    init {
        voteList!!.addAll(list)
    }

    /**
     * Decides whether per-option tallies are hidden from the current user. With
     * MUCOWNER_AND_ADMINISTRATOR they are hidden unless the user owns or manages this group. With
     * ONESELF they are hidden unless the user started the vote. Any other visibility value shows
     * them.
     */
    private fun isOptionHidden(voteInfo: Akeychat.MucVoteInfo): Boolean {
        val originator = voteInfo.originator
        val self = AccountManager.getInstance().username
        val showLimit = voteInfo.visiblePersonnel
        val isOwnerOrAdmin = group.isOwnerOrManager(self)
        val isOriginator = self == originator
        return when (showLimit) {
            Akeychat.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR -> !isOwnerOrAdmin
            Akeychat.VisiblePersonnel.ONESELF -> !isOriginator
            else -> false
        }
    }

    /**
     * Maps the three option views to indexes 0, 1 and 2; taps on views whose tag is not a
     * MucVoteInfo do nothing.
     */
    private fun onVoteItemClick(adapter: SelroZaAdapter, view: View) {
        val tag = view.tag
        when (view.id) {
            R.id.tv_vote_op1 -> {
                if (tag is Akeychat.MucVoteInfo) {
                    val withVal = tag
                    handleOptionClick(0, withVal)
                }
            }
            R.id.tv_vote_op2 -> {
                if (tag is Akeychat.MucVoteInfo) {
                    handleOptionClick(1, tag)
                }
            }
            R.id.tv_vote_op3 -> {
                if (tag is Akeychat.MucVoteInfo) {
                    handleOptionClick(2, tag)
                }
            }
            // The status view opens VoteInfoActivity for any user, passing the vote id and the
            // group's simple name.
            R.id.tv_check_vote_status -> {
                if (tag is Akeychat.MucVoteInfo) {
                    val intent = Intent(adapter.context, VoteInfoActivity::class.java)
                    intent.putExtra("vote_id", tag.mucVoteId)
                    intent.putExtra("aim_group", adapter.group.getSimpleName())
                    adapter.context.startActivity(intent)
                }
            }
        }
    }

    /**
     * Only the originator can open the voter list for an option; taps from anyone else return
     * without effect.
     */
    private fun handleOptionClick(optionIndex: Int, voteInfo: Akeychat.MucVoteInfo) {
        if (AccountManager.getInstance().username != voteInfo.originator) {
            return
        }
        val intent = Intent(context, VoteDetailActivity::class.java)
        intent.putExtra("vote_op_index", optionIndex)
        intent.putExtra("purpose", "view_option_voter")
        intent.putExtra("aim_group", group.getSimpleName())
        intent.putExtra("vote_id", voteInfo.mucVoteId)
        context.startActivity(intent)
    }

    /**
     * Removes every entry whose mucVoteId matches and notifies each removal. The index is looked
     * up before iterator.remove so it still points at the row's current position.
     */
    fun deleteOneItem(voteId: Long) {
        if (voteList == null || voteList.isEmpty()) return
        val iterator = voteList.iterator()
        while (iterator.hasNext()) {
            val vote = iterator.next()
            if (voteId == vote.mucVoteId) {
                val index = voteList.indexOf(vote)
                iterator.remove()
                notifyItemRemoved(index)
            }
        }
    }

    override fun getItemCount(): Int {
        return if (null != voteList) voteList.size else 0
    }

    /**
     * Caches the child views of group_vote_item; runningTxtView is an ImageView that shows the
     * open or closed icon.
     */
    class VoteViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarImg: ImageView = itemView.findViewById(R.id.iv_avatar)
        val nicknameTxtView: TextView = itemView.findViewById(R.id.tv_nickname)
        val runningTxtView: ImageView = itemView.findViewById(R.id.iv_vote_running_status)
        val subjectTxtView: TextView = itemView.findViewById(R.id.tv_vote_subject)

        val totalCountTxtView: TextView = itemView.findViewById(R.id.tv_vote_total)

        val tvOp1:TextView = itemView.findViewById(R.id.tv_vote_op1)
        val tvOp2:TextView = itemView.findViewById(R.id.tv_vote_op2)
        val tvOp3:TextView = itemView.findViewById(R.id.tv_vote_op3)

        val checkVoteTxtView: TextView = itemView.findViewById(R.id.tv_check_vote_status)
    }

    @SuppressLint("SetTextI18n")
    fun refreshData(list: List<Akeychat.MucVoteInfo>) {
        // Replaces the whole list and redraws every row, since no finer change information is
        // available.
        voteList!!.clear()
        voteList.addAll(list)
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: VoteViewHolder, position: Int) {
        val vote = voteList!![position]
        var isOriginator = false
        val self = AccountManager.getInstance().username
        // The user is null if the originator's info cannot be found; the nickname and avatar calls
        // below receive that null.
        val user: User?
        if (self == vote.originator) {
            user = UserManager.getInstance().userMe
            isOriginator = true
        } else {
            user = UserManager.getInstance().getUserInfoByName(vote.originator)
        }
        holder.subjectTxtView.text = vote.subject
        if (vote.status == Akeychat.TaskStatus.Closed) {
            holder.runningTxtView.setImageResource(R.drawable.ic_task_stop)
        } else {
            holder.runningTxtView.setImageResource(R.drawable.ic_task_running)
        }
        val result = vote.result
        var hadVoted = false
        var option_count : List<Int>? = null
        // Checkmarks are cleared first because holders are recycled; otherwise a mark from a
        // previously bound vote would stay on these views.
        holder.tvOp1.setCompoundDrawables(null, null, null, null)
        holder.tvOp2.setCompoundDrawables(null, null, null, null)
        holder.tvOp3.setCompoundDrawables(null, null, null, null)
        // Without any result the row offers to vote now, and only the originator sees a total,
        // fixed at 0.
        if (result == null) {
            holder.checkVoteTxtView.text = context.getString(R.string.vote_right_now)
            if (isOriginator) {
                holder.totalCountTxtView.text =
                    String.format(context.getString(R.string.vote_total_x), 0)
                holder.totalCountTxtView.visible()
            } else {
                holder.totalCountTxtView.gone()
            }
            hadVoted = false
        } else {
            if (!result.hasMyVotedResult()) {//自己未投票时，仅发起人显示总票数
                if (isOriginator) {
                    holder.totalCountTxtView.visible()
                } else
                    holder.totalCountTxtView.gone()
                holder.checkVoteTxtView.text = context.getString(R.string.vote_right_now)
            } else {
                // Puts the ic_had_select mark at the right end of each option the user chose,
                // checking at most the first three indexes and stopping at the first index of 3 or
                // more. For example, [2, 0] marks options 3 and 1, while [1, 4, 0] marks only
                // option 2 because the loop breaks at 4.
                val optionIndexs = result.myVotedResult.optionIndexList
                if (optionIndexs != null) {
                    val fin = optionIndexs.size
                    for (i in 0 until min(3, fin)) {
                        val v = optionIndexs[i]
                        if (v >= 3) break
                        val drawable = context.resources.getDrawable(R.drawable.ic_had_select, null)
                        drawable.setBounds(0, 0, drawable.minimumWidth, drawable.minimumHeight)
                        when (v) {
                            0 -> {
                                holder.tvOp1.setCompoundDrawables(null, null, drawable, null)
                            }
                            1 -> {
                                holder.tvOp2.setCompoundDrawables(null, null, drawable, null)
                            }
                            2 -> {
                                holder.tvOp3.setCompoundDrawables(null, null, drawable, null)
                            }
                        }

                    }
                }
                holder.checkVoteTxtView.text = context.getString(R.string.had_vote_check_result)
                hadVoted = true
            }
            // The total text is set even when the view was just hidden, so it is ready if the view
            // is shown again.
            holder.totalCountTxtView.text =
                String.format(context.getString(R.string.vote_total_x), result.totalCount)
            option_count = result.optionCountList
        }
        val options = vote.optionListList
        val count = options.size
        for (i in 0 until count) {
            var show_count = ""
            // A tally is appended only when visibility allows it and the user is the originator or
            // has voted. A missing count shows 0; for example, counts [5, 2] with three options
            // give the third option 0.
            if (!isOptionHidden(vote) && (isOriginator || hadVoted)) {
                show_count = if (option_count != null && option_count.size > i)
                    String.format(context.getString(R.string.x_ticket_x), option_count[i])
                else
                    String.format(context.getString(R.string.x_ticket_x), 0)
            }
            // Only the first three options are rendered. The third view is hidden when there are
            // exactly two options and made visible again when a third exists, because recycled
            // holders keep their earlier visibility.
            when (i) {
                0 -> {
                    holder.tvOp1.text = "${options[i]}$show_count"
                }
                1 -> {
                    holder.tvOp2.text = "${options[i]}$show_count"
                    if (count < 3) {
                        holder.tvOp3.gone()
                    }
                }
                2 -> {
                    holder.tvOp3.text = "${options[i]}$show_count"
                    holder.tvOp3.visible()
                }
            }
        }
        // Tagging every clickable view with this vote lets the shared listener act on the correct
        // item after recycling.
        holder.checkVoteTxtView.tag = vote
        holder.tvOp1.tag = vote
        holder.tvOp2.tag = vote
        holder.tvOp3.tag = vote

        // The listener is re-attached on every bind, but it is the same instance, so repeated
        // binds add no extra state.
        holder.checkVoteTxtView.setOnClickListener(onClickListener)

        holder.tvOp1.setOnClickListener(onClickListener)
        holder.tvOp2.setOnClickListener(onClickListener)
        holder.tvOp3.setOnClickListener(onClickListener)

        holder.nicknameTxtView.text = DisplayNameUtils.getUserDisplayNameWithOrg(user)
        ImageLoader.getInstance()
            .displayUserAvatar(user?.name , holder.avatarImg)
    }

    @SuppressLint("InflateParams")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoteViewHolder {
        // Inflating with a null parent means the row root's layout params from the XML are not
        // applied.
        return VoteViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.group_vote_item, null))
    }
}
