package ak.im.sdk.manager

import ak.im.module.AKStrException
import ak.im.module.ChatMessage
import ak.im.utils.Log
import iq.TopMessageIQ
import io.reactivex.Observable
import java.util.Collections
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap

/**
 * 未确认的置顶消息: group messages that mention the user (@ or reply) and are not yet confirmed as
 * read, per group, by server sequence number. The list of a group is filled from the server the
 * first time it is asked for, then kept up to date from incoming messages and confirmations.
 */
object AKCUnConfirmedTopMessageManager {
    private const val TAG = "AKCUnConfirmedTopMessageManager"

    class UnconfirmedTopMessages {
        private val messages = ConcurrentHashMap<String, ConcurrentSkipListMap<Long, ChatMessage>>()

        fun add(message: ChatMessage) {
            val with = message.with ?: return
            messages.getOrPut(with) { ConcurrentSkipListMap() }[message.getmSeqNO()] = message
        }

        fun remove(with: String?, seqNos: List<Long>?) {
            if (with == null || seqNos == null) return
            val list = messages[with] ?: return
            seqNos.forEach { list.remove(it) }
        }

        /** The oldest ([asc]) or newest unconfirmed message of a group. */
        internal fun pick(with: String, asc: Boolean): ChatMessage? {
            val list = messages[with] ?: return null
            return (if (asc) list.firstEntry() else list.lastEntry())?.value
        }
    }

    @JvmField
    val unconfirmedTopMessages = UnconfirmedTopMessages()

    /** Groups whose list has been fetched from the server. */
    private val loaded: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * The oldest ([asc] true) or newest unconfirmed top message of a group; an AKStrException
     * when there is none.
     */
    fun last(with: String, asc: Boolean?): Observable<ChatMessage> {
        return Observable.fromCallable {
            if (!loaded.contains(with)) loadFromServer(with)
            unconfirmedTopMessages.pick(with, asc == true) ?: throw AKStrException("no unconfirmed top message")
        }
    }

    /**
     * Confirms messages of a group as read on the server, then drops them here. When the server
     * cannot be reached the confirmation is retried after the next login.
     */
    fun confirm(jidFrom: String, seqNos: List<Long>): Observable<String> {
        return Observable.fromCallable { sendConfirm(jidFrom, seqNos) }
                .doOnError { e ->
                    if (e !is AKStrException) {
                        ReOperationManager.getIntance().addReOperation("top-confirm:$jidFrom:$seqNos",
                                Callable { sendConfirm(jidFrom, seqNos); true })
                    }
                }
    }

    fun remove(with: String, seqNos: List<Long>) {
        unconfirmedTopMessages.remove(with, seqNos)
    }

    private fun sendConfirm(with: String, seqNos: List<Long>): String {
        val session = SessionManager.getInstance().getAKSession(with)
                ?: throw AKStrException("no session of $with")
        val reply = XMPPConnectionManager.getInstance().sendIQWithRx(TopMessageIQ(session.sessionId, seqNos)).blockingFirst()
        if (reply !is TopMessageIQ) throw AKStrException("other excp")
        val result = reply.getmResponse().result
        if (result.returnCode != 0) throw AKStrException(result.description)
        remove(with, seqNos)
        return result.description
    }

    private fun loadFromServer(with: String) {
        val session = SessionManager.getInstance().getAKSession(with)
        if (session == null) {
            Log.w(TAG, "no session of $with")
            return
        }
        try {
            val list = MessageManager.getInstance().getGroupTopMessage(with, session.lastMessageSeqNo, -1)?.blockingFirst()
            list?.forEach { unconfirmedTopMessages.add(it) }
            loaded.add(with)
        } catch (e: Exception) {
            Log.w(TAG, "load top messages of $with failed:" + e.message)
        }
    }
}
