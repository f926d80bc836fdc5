package ak.im.sdk.manager

/**
 * 好友与群组通知: friend and group notices arrive from the server account
 * "notification_friendsandmucrooms" and are kept in one session under its JID.
 */
class NotificationManger private constructor() {
    companion object {
        const val NOTIFICATION_NAME = "notification_friendsandmucrooms"
        private val holder by lazy { NotificationManger() }

        fun getInstance(): NotificationManger = holder
    }

    /**
     * The JID of the friend-and-group notice session on the current server.
     */
    fun getNotificationWith(): String = UserManager.getJidByName(NOTIFICATION_NAME)
}
