package ak.im.sdk.manager

import ak.application.AKApplication
import ak.im.listener.AKConnectedListener
import ak.im.listener.ChatPacketListener
import ak.im.module.AKStrException
import ak.im.ui.activity.UserConflictActivity
import ak.im.utils.EventBusHelper
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import ak.smack.AKLoginException
import ak.smack.AKSASLMechanism
import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.AppContextProvider
import com.asim.protobuf.Akeychat.SessionEndReason
import events.LoginRequest
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import login.LoginEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jivesoftware.smack.AbstractConnectionListener
import org.jivesoftware.smack.AbstractXMPPConnection
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.SASLAuthentication
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.filter.StanzaExtensionFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.packet.StreamError
import org.jivesoftware.smack.roster.Roster
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.ping.PingManager
import java.io.IOException
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * The XMPP connection to the current server (AccountManager's stored Server): TLS (STARTTLS,
 * required, trusted as HttpURLTools trusts HTTPS, the XMPP domain verified), SASL "ASIM-E", and
 * after the login the app's AKConnectedListener. A LoginRequest event (posted when
 * the discovery confirmed the server, or for an automatic login) starts a login on a background
 * thread; its failure is posted as a LoginEvent with the error code. No presence is sent at login:
 * the core service goes online ("start_online") once the login's data is in.
 */
class XMPPConnectionManager private constructor() {

    companion object {
        private const val TAG = "XMPPConnectionManager"
        private val holder: XMPPConnectionManager by lazy { XMPPConnectionManager() }

        /** "default", "BindMainTrustDevice" or "TrustVerifyCode": sent as the SASL login_type. */
        @Volatile
        private var mLoginType = "default"

        /** The trusted-device SMS code sent with login type "TrustVerifyCode". */
        @Volatile
        private var mVerifyCode = ""

        @JvmStatic
        fun getInstance(): XMPPConnectionManager = holder

        @JvmStatic
        fun setmLoginType(type: String) {
            mLoginType = type
        }

        @JvmStatic
        fun setmVerifyCode(code: String) {
            mVerifyCode = code
        }
    }

    /** A login (discovery or connection) is under way. */
    @Volatile
    var isDoLogin = false

    @Volatile
    private var xmppConnection: XMPPTCPConnection? = null
    private var loginFailedTimes = 0
    private var pingSeconds = 30
    private var pingDisposable: Disposable? = null

    /** The SessionEndReason name of the server's end of the session; set, no automatic login follows. */
    @Volatile
    private var sessionEndReason: String? = null

    init {
        SASLAuthentication.registerSASLMechanism(AKSASLMechanism())
        EventBusHelper.register(this)
    }

    fun getConnection(): AbstractXMPPConnection? = xmppConnection

    /** Connected and signed in. */
    fun isEffective(): Boolean {
        val c = xmppConnection
        return c != null && c.isConnected && c.isAuthenticated
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    fun onEventAsync(event: LoginRequest) {
        // this type only asks the launcher to start an automatic login
        if ("auto_login_after_sign_up" == event.loginType) return
        login(event.loginType)
    }

    /** Connects to the current server and signs in; blocking. */
    @Synchronized
    fun login(loginType: String) {
        val am = AccountManager.getInstance()
        val server = am.server
        if (server == null) {
            Log.w(TAG, "no server, login dropped")
            return
        }
        val manual = "manual_login" == loginType
        if (manual) sessionEndReason = null
        else if (sessionEndReason != null) return
        val codeLogin = manual && !am.isOneKeyLogin && (am.loginCategory == 3 || am.loginCategory == 4)
        val secret = (if (codeLogin) am.loginCode else am.password) ?: ""
        val authcid = if (am.loginKey.isNullOrEmpty()) am.username else am.loginKey
        if (!manual && !am.isOneKeyLogin && secret.isEmpty()) {
            EventBusHelper.sendEvent(LoginEvent(13, ""))
            return
        }
        isDoLogin = true
        am.setLoginStatus(1)
        stopPing()
        closeConnection()
        try {
            val context = AppContextProvider.get()
            AKSASLMechanism.initContext(context, AKSASLMechanism.LoginConfig.newBuilder()
                    .setResource(am.resource).setIsManualLogin(manual).setAccessToken(am.accessToken)
                    .setLoginType(mLoginType).setVersion(am.version).setVerifyCode(mVerifyCode)
                    .setArea(am.countryCode).supportLDAP(false)
                    .setPwdAfterPublicKeyEncrypted(am.encryptedPassword))
            val config = XMPPTCPConnectionConfiguration.builder()
                    .setXmppDomain(server.xmppDomain)
                    .setHostAddress(InetAddress.getByName(server.xmppIP))
                    .setPort(server.xmppPort)
                    .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                    .setCustomSSLContext(HttpURLTools.sslContext())
                    .setUsernameAndPassword(authcid, secret)
                    .setResource(am.resource)
                    .setSendPresence(false)
                    .setConnectTimeout(15000)
                    .build()
            val connection = XMPPTCPConnection(config)
            Roster.getInstanceFor(connection).isRosterLoadedAtLogin = false
            connection.addAsyncStanzaListener({ GroupManager.getInstance().handleGroupMessage(it as Message) }, MessageTypeFilter.GROUPCHAT)
            connection.addAsyncStanzaListener({ GroupManager.getInstance().handleVersionPresence(it as Presence) },
                    StanzaExtensionFilter("akeychat", "akeychat:presence:group.version"))
            connection.addConnectionListener(AKConnectedListener(context))
            connection.addSyncStanzaListener(ChatPacketListener(), ChatPacketListener.FILTER)
            connection.addConnectionListener(object : AbstractConnectionListener() {
                override fun connectionClosedOnError(e: Exception) {
                    Log.w(TAG, "connection closed on error:" + e.message)
                    am.setOnline(false)
                    if (e is XMPPException.StreamErrorException) sessionEnded(e.streamError)
                }
            })
            xmppConnection = connection
            connection.connect()
            Log.i(TAG, "connected to ${server.xmppIP}:${server.xmppPort}, login as $authcid ($loginType)")
            connection.login()
            loginFailedTimes = 0
            am.setOnline(true)
        } catch (e: AKLoginException) {
            loginFailed(LoginEvent(e.errorCode, e.des ?: "").also { it.exception = e }, e)
        } catch (e: IOException) {
            loginFailed(LoginEvent(913, e.message ?: ""), e)
        } catch (e: SmackException.ConnectionException) {
            loginFailed(LoginEvent(913, e.message ?: ""), e)
        } catch (e: Exception) {
            loginFailed(LoginEvent(905, e.message ?: ""), e)
        } finally {
            isDoLogin = false
        }
    }

    /**
     * The server ended the session with a stream error: its stated SessionEndReason (a conflict
     * without one: KICK) and its text go to UserConflictActivity, and no reconnect follows.
     */
    private fun sessionEnded(error: StreamError) {
        val stated = error.getExtension<StandardExtensionElement>("session-end", "akeychat:session")?.text
        val reason = stated ?: if (error.condition == StreamError.Condition.conflict) SessionEndReason.KICK.name else return
        Log.w(TAG, "session ended by the server:$reason")
        sessionEndReason = reason
        stopPing()
        val context = AppContextProvider.get()
        val intent = Intent(context, UserConflictActivity::class.java).putExtra("reason", reason)
                .putExtra("description", error.descriptiveText ?: "")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        Handler(Looper.getMainLooper()).post { context.startActivity(intent) }
    }

    private fun loginFailed(event: LoginEvent, e: Exception) {
        loginFailedTimes++
        Log.w(TAG, "login failed ($loginFailedTimes):" + event.code + "," + e)
        AccountManager.getInstance().setLoginStatus(0)
        AccountManager.getInstance().setOnline(false)
        closeConnection()
        EventBusHelper.sendEvent(event)
    }

    private fun closeConnection() {
        val c = xmppConnection ?: return
        xmppConnection = null
        try {
            c.disconnect()
        } catch (e: Exception) {
            Log.w(TAG, "disconnect failed:" + e.message)
        }
    }

    fun resetLoginFailedTimes() {
        loginFailedTimes = 0
    }

    /** The server was changed: the old connection goes, the next login connects afresh. */
    fun resetConnection() {
        stopPing()
        closeConnection()
        AccountManager.getInstance().setOnline(false)
        isDoLogin = false
        sessionEndReason = null
    }

    /** Ends the connection (logout); with relogin an automatic login follows. */
    fun destroy(relogin: Boolean) {
        Log.i(TAG, "destroy, relogin:$relogin")
        resetConnection()
        if (relogin) reconnect(true)
    }

    /** Signs in again in the background when the connection is gone (or always, with force). */
    fun reconnect(force: Boolean) {
        if (isDoLogin || (!force && isEffective())) return
        if (!AKApplication.isAppHadLogin()) return
        Observable.fromCallable { login("normal_auto_login"); true }
                .subscribeOn(Schedulers.io())
                .subscribe({}, { Log.w(TAG, "reconnect failed:" + it.message) })
    }

    /** Pings the server every seconds; a failed ping or a lost connection leads to a reconnect. */
    fun startPing(seconds: Int) {
        pingSeconds = seconds
        stopPing()
        pingDisposable = Observable.interval(seconds.toLong(), seconds.toLong(), TimeUnit.SECONDS, Schedulers.io())
                .subscribe({ ping() }, { Log.w(TAG, "ping stopped:" + it.message) })
    }

    /** Pings at once (the app came to the foreground), then at the usual interval. */
    fun forceStartPing() {
        Observable.fromCallable { ping(); true }.subscribeOn(Schedulers.io())
                .subscribe({ startPing(pingSeconds) }, { Log.w(TAG, "ping failed:" + it.message) })
    }

    private fun stopPing() {
        pingDisposable?.dispose()
        pingDisposable = null
    }

    private fun ping() {
        val c = xmppConnection
        val alive = try {
            c != null && c.isAuthenticated && PingManager.getInstanceFor(c).pingMyServer(false)
        } catch (e: Exception) {
            false
        }
        if (!alive) {
            Log.w(TAG, "server not answering, reconnect")
            AccountManager.getInstance().setOnline(false)
            reconnect(true)
        }
    }

    /** Sends the IQ and waits for its reply (parsed by the IQ's provider); throws without one. */
    @Throws(Exception::class)
    fun sendIQDirectly(iq: IQ): Stanza {
        val c = xmppConnection
        if (c == null || !c.isAuthenticated) throw AKStrException("not connected")
        if (iq.to == null) iq.to = c.xmppServiceDomain
        val collector = c.createStanzaCollectorAndSend(iq)
        try {
            return collector.nextResult<Stanza>(c.replyTimeout)
                    ?: throw SmackException.NoResponseException.newWith(c, collector)
        } finally {
            collector.cancel()
        }
    }

    fun sendIQWithRx(iq: IQ): Observable<Stanza> = Observable.fromCallable { sendIQDirectly(iq) }
}
