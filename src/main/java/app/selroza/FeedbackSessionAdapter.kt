/*
 * Shows the feedback sessions one per row. The choose flag, switched through setChoose, decides on
 * each tap whether to open the session or hand its JID back to the screen.
 */
package app.selroza

import ak.im.module.AKSessionBean
import ak.im.ui.activity.FeedSessionListActivity
import ak.im.utils.AkeyChatUtils
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * The feedback sessions (customer name or id, unread count). A tap opens the session; in choose
 * mode (sharing into feedback) it returns the session's JID to the screen instead.
 */
class FeedbackSessionAdapter(
    private val activity: FeedSessionListActivity,
    private val sessions: ArrayList<AKSessionBean>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var choose = false

    fun setChoose(choose: Boolean) {
        this.choose = choose
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = sessions.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = TextHolder(rowText(parent.context))

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val session = sessions[position]
        val info = session.feedbackSession
        // Name fallback: a non-empty nickName, else akeyId (even if empty), else the session's
        // JID. A null feedbackSession goes straight to the JID.
        val name = info?.nickName?.takeIf { it.isNotEmpty() } ?: info?.akeyId ?: session.with
        // An unread count of 3 gives "  (3)". Zero or less adds nothing.
        val unread = if (session.unread > 0) "  (${session.unread})" else ""
        (holder as TextHolder).text.text = "$name$unread"
        holder.text.setOnClickListener {
            if (choose) {
                activity.chooseFinish(arrayListOf(session.with))
            } else {
                // Passes the JID's local part, not the whole JID, along with the session id.
                AkeyChatUtils.startFeedBackActivity(activity, session.with.substringBefore('@'), session.sessionId, null)
            }
        }
    }
}
