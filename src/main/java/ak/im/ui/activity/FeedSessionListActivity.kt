/*
 * Lists the feedback sessions that SessionManager holds, newest premierTime first. It offers a
 * search box that filters them by phone, akeyId or nickname, pull-to-refresh, and a popup that
 * switches AI auto-reply for all sessions. The feedbackSession list is changed in place: init
 * fills it, and the search watcher clears and refills it. refreshData reuses that watcher after
 * each server sync, so the current keyword survives a refresh. EventBus handlers, registered in
 * onCreate and removed in onDestroy, start refreshes, show or hide the AI controls, or close the
 * screen once the account can no longer deal with feedback. setFeedbackAi and the
 * RefreshFeedbackAiReplyEvent handler work together through the volatile wait flag.
 */
package ak.im.ui.activity

import app.selroza.FeedbackSessionAdapter

import ak.im.module.AKSessionBean
import ak.im.sdk.manager.AccountManager
import ak.im.sdk.manager.SessionManager
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusHelper
import ak.im.utils.Log

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.asim.protobuf.Akeychat

import event.AiAutoReplyChangedEvent
import event.ChangeFeedbackMasterEvent
import event.ChangeSupportFeedbackEvent
import event.MessageRefreshEvent
import event.RefreshChatEvent
import event.RefreshFeedbackAiReplyEvent
import event.RefreshFeedbackListEvent

import io.reactivex.disposables.Disposable

import kotlinx.android.synthetic.main.activity_feedback_list.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers
import ak.im.R


class FeedSessionListActivity : SlideBaseActivity(){
    /**
     * The adapter gets this same list in init, so rebuilds clear and refill it rather than
     * assigning a new list, and each rebuild ends with notifyDataSetChanged.
     */
    var feedbackSession = arrayListOf<AKSessionBean>()
    var itemListAdapter: FeedbackSessionAdapter? = null

    var popupWindow: PopupWindow? = null
    /**
     * Held so that onDestroy can dispose a pending auto-reply request.
     */
    var setAiSubscribe: Disposable? = null
    /**
     * Assigned in init; refreshData calls it later, so refreshData must not run before init has
     * finished.
     */
    private lateinit var searchWatcher: TextWatcher

    fun init() {
        // When true the adapter is put into choose mode, and chooseFinish hands the chosen ids
        // back to the caller.
        val isShare = intent.getBooleanExtra("com.view.asim.enterprise.ak_share_action", false)
        feedbackSession.addAll(SessionManager.getInstance().feedbackSessionMap.values)
        // The count comes from the initial session count only; later searches and refreshes leave
        // the title unchanged.
        title_view.text = getString(R.string.feedback_list_title,feedbackSession.size)
        back.setOnClickListener { finish() }
        // Newest premierTime first; the same order is reapplied after every search and
        // refresh.
        if (feedbackSession.size > 1) {
            feedbackSession.sortWith(compareByDescending<AKSessionBean> { it.premierTime })
        }
        itemListAdapter = FeedbackSessionAdapter(this, feedbackSession)
        if (isShare) {
            itemListAdapter?.setChoose(true) //是否可选择
        }
        list.adapter = itemListAdapter
        list.layoutManager = LinearLayoutManager(this)

        beepSearch.hint = getString(R.string.feedback_list_search_hint) + getString(R.string.asimid)
        searchWatcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Clearing first means every keystroke rebuilds the list from the manager's map,
                // so an empty keyword restores all sessions.
                feedbackSession.clear()

                var keyword  = beepSearch.text.toString().trim()//去除左右两边空格
                if (keyword.contains("*")) {
                    keyword = AkeyChatUtils.replaceAll(keyword, "\\*")
                }
                if (keyword.isEmpty()) {
                    feedbackSession.addAll(SessionManager.getInstance().feedbackSessionMap.values)
                } else {

                    // Matching ignores case, so the keyword "ab" matches the nickName "Abc". Any
                    // Throwable raised while reading one session is logged and that session is
                    // left out, so one bad entry does not stop the filter.
                    for (en in SessionManager.getInstance().feedbackSessionMap.values) {
                        val info = en.feedbackSession
                        try {
                            if(info.phone.contains(keyword, true) || info.akeyId.contains(keyword, true) || info.nickName.contains(keyword, true)){
                                feedbackSession.add(en)
                            }
                        }catch (e: Throwable){
                            e.printStackTrace()
                            Log.e("FeedSessionListActivity", "session:${info}")
                        }

                    }


                }
                //排序
                if (feedbackSession.size > 1) {
                    feedbackSession.sortWith(compareByDescending<AKSessionBean> { it.premierTime })
                }
                // Needed because the list was changed in place and the adapter is not told
                // otherwise.
                itemListAdapter?.notifyDataSetChanged()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
        beepSearch.addTextChangedListener(searchWatcher)

        mPullRefreshLayout.setRefreshStyle(4)
        // The spinner is stopped at once; refreshData syncs in the background and does not report
        // back to this layout.
        mPullRefreshLayout.setOnRefreshListener {
            refreshData()
            mPullRefreshLayout.setRefreshing(false)
        }


        ai_button.setOnClickListener { showAiPopup() }
        // The icon's selected state mirrors the account's current auto-reply setting.
        ai_img.isSelected = AccountManager.getInstance().isAppSessionListAutoReply()
        ai_img.setOnClickListener { showAiPopup() }

        val visibility = if(AccountManager.getInstance().showAiAutoReply()) View.VISIBLE else View.GONE
        ai_img.visibility = visibility
        ai_button.visibility = visibility

    }

    @Volatile
    var wait = false

    /**
     * The popup view and window are created once and reused, but the two check icons are
     * recomputed on every show, so they follow the latest setting.
     */
    private fun showAiPopup(){
        if(aiPopupView == null ){

            //初始化popup menu
            aiPopupView = layoutInflater.inflate(R.layout.item_feedback_ai,  null, false)
            aiPopupView!!.findViewById<LinearLayout>(R.id.ai_layout).setOnClickListener { setFeedbackAi(true) }
            aiPopupView!!.findViewById<LinearLayout>(R.id.normal_layout).setOnClickListener { setFeedbackAi(false) }

        }

        aiPopupView!!.findViewById<ImageView>(R.id.ai_choose_icon).visibility = if(AccountManager.getInstance().isAppSessionListAutoReply()) View.VISIBLE else View.GONE
        aiPopupView!!.findViewById<ImageView>(R.id.normal_choose_icon).visibility = if(!AccountManager.getInstance().isAppSessionListAutoReply()) View.VISIBLE else View.GONE

        if(popupWindow == null) {
            popupWindow = PopupWindow(aiPopupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        }
        popupWindow!!.elevation = 8f
        popupWindow!!.showAtLocation(window.decorView, Gravity.TOP or Gravity.END, dip(16), dip(76))
        popupWindow!!.animationStyle = 0
    }

    private var aiPopupView: View ? = null

    fun setFeedbackAi(aiSelected: Boolean) {

        // Set before the request is made, so a confirming event that arrives early simply makes
        // the later loop exit at once.
        wait = true
        // Uses the id "all", which is the only id the RefreshFeedbackAiReplyEvent handler acts on.
        setAiSubscribe = AccountManager.getInstance().setFeedbackAi("all", aiSelected)
                .map { it: Akeychat.SetAutoReplyResponse ->
                    Log.i("FeedSessionListActivity", "setFeedbackAi:$it")
                    // On success the io thread spins until that event clears wait, or until 30000
                    // ms pass. Only then does the result reach the main thread, so the success
                    // toast comes after confirmation or after the timeout.
                    if(it.result.returnCode == 0){
                        val wt = System.currentTimeMillis();
                        while(wait && System.currentTimeMillis() - wt < 30000);//30秒超时
                        // Cleared here as well, so a timed-out wait does not leave the flag set
                        // for the next request.
                        wait = false
                    }
                    it.result
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ result ->
                    popupWindow?.dismiss()

                    // returnCode 0 gives a toast chosen by aiSelected; any other code shows the
                    // server's description text.
                    if(result.returnCode == 0)
                        iBaseActivity.showToast(if(aiSelected) R.string.feedback_hint_5 else R.string.feedback_hint_6)
                    else{
                        iBaseActivity.showToast(result.description)
                    }
                }
                        , { error ->
                    popupWindow?.dismiss()

                    error.printStackTrace()
                    // Every error dismisses the popup and shows the same generic failure text.
                    iBaseActivity.showToast(getString(R.string.add_new_user_failure))
                })

    }

    /**
     * 点击选中item
     */
    fun chooseFinish(jidList: ArrayList<String>) {
        val intent = Intent()
        // The ids go back under "aim_user_list" with RESULT_OK, and the activity then closes.
        intent.putExtra("aim_user_list", jidList)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, which is why this comes ahead
        // of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        EventBusHelper.register(this)

        setContentView(R.layout.activity_feedback_list)

        init()

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)

        // Disposing keeps a late result from dismissing a popup or showing a toast on a destroyed
        // activity.
        setAiSubscribe?.dispose()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: AiAutoReplyChangedEvent){
        // Reapplies the same visibility rule that init uses, so both AI controls stay in step with
        // the account flag.
        val visibility = if(AccountManager.getInstance().showAiAutoReply()) View.VISIBLE else View.GONE
        ai_img.visibility = visibility
        ai_button.visibility = visibility
    }

    fun refreshData(){
        doAsync {
            //先检测当前是否滚动
            //需要等滚动完成
            try {
                var i = 0
                // Waits while the list scrolls, for up to 100 polls of 100 ms, which is 10 s, and
                // then syncs anyway.
                while (list.scrollState != RecyclerView.SCROLL_STATE_IDLE && i < 100) { //超时10秒
                    Thread.sleep(100)
                    i += 1
                }

            }catch (e: InterruptedException){
                e.printStackTrace()
            }
            // The sessions as the server has them now.
            SessionManager.getInstance().syncFeedbackSession(false)
            // The list is rebuilt on the UI thread with the current search keyword, since the
            // adapter holds this same list.
            runOnUiThread {
                // Null is enough here, because afterTextChanged reads the keyword from beepSearch
                // and ignores its argument.
                searchWatcher.afterTextChanged(null)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RefreshFeedbackListEvent) {
        refreshData()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: MessageRefreshEvent?) {
        Log.debug(TAG, "RefreshMessageEvent")
        val msg = event?.message
        val chatType = msg?.chatType
        // Messages with no chat type are ignored; only "feedback" messages cause a refresh.
        if (chatType == null || chatType.isEmpty()) return
        if ("feedback" == chatType) {
            try {
                refreshData()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RefreshChatEvent) {
        Log.debug(TAG, "RefreshMessageEvent")
        val chatType = event.chatType
        // Same rule as for MessageRefreshEvent: only the "feedback" chat type leads to a refresh.
        if (chatType == null || chatType.isEmpty()) return

        if ("feedback" == chatType) {
            try {
                refreshData()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChangeFeedbackMasterEvent){
        Log.i("FeedSessionListActivity", "ChangeFeedbackMasterEvent")
        // The screen closes as soon as the account loses permission to deal with feedback;
        // ChangeSupportFeedbackEvent is handled the same way.
        if(!AccountManager.getInstance().canDealFeedback()){
            finish()
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ChangeSupportFeedbackEvent){
        Log.i("FeedSessionListActivity", "ChangeSupportFeedbackEvent")
        if(!AccountManager.getInstance().canDealFeedback()){
            finish()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: RefreshFeedbackAiReplyEvent){
        Log.i("FeedSessionListActivity", "RefreshFeedbackAiReplyEvent ${event.id}")
        // Only the account-wide "all" change applies here, matching the request that setFeedbackAi
        // sends.
        if(event.id != "all")
            return
        // Clearing wait releases the io thread spinning in setFeedbackAi, which then delivers its
        // result.
        wait = false
        ai_img.isSelected = AccountManager.getInstance().isAppSessionListAutoReply()
        popupWindow?.dismiss()
    }


    companion object {
        private const val TAG = "FeedSessionListActivity"
    }
}
