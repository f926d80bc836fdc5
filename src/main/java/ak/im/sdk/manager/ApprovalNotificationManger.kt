package ak.im.sdk.manager

/**
 * 审批通知: approval notices arrive from the server account "notification_workflow" and are kept
 * in one session under its JID.
 */
class ApprovalNotificationManger private constructor() {
    companion object {
        const val APPROVAL_NOTIFICATION_NAME = "notification_workflow"
        private val holder by lazy { ApprovalNotificationManger() }

        fun getInstance(): ApprovalNotificationManger = holder
    }

    /**
     * The JID of the approval-notice session on the current server.
     */
    fun getApprovalNotificationWith(): String = UserManager.getJidByName(APPROVAL_NOTIFICATION_NAME)
}
