/*
 * Shows the emoticons held by EmoticonManager in a list and lets the user add and delete them.
 * emoticonList is shared by initData, the adapter and the click handlers. In normal mode, slot 0
 * holds an empty Emoticon that opens image selection. In edit mode that slot is removed and tapped
 * rows are collected in selectedIds. Deleting runs on a background thread, then leaves edit mode
 * and rebuilds the list; a RefreshEvent, received between register in onCreate and unregister in
 * onDestroy, also rebuilds it.
 */
package ak.im.ui.activity

import ak.im.module.Emoticon
import ak.im.sdk.manager.EmoticonManager
import ak.im.ui.adapter.EmoticonListAdapter
import ak.im.utils.AkeyChatUtils
import ak.im.utils.EventBusHelper
import ak.im.utils.Log
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.AdapterView
import g.RefreshEvent
import kotlinx.android.synthetic.main.activity_emoticon_manager.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import ak.im.R
import extensions.visible
import extensions.gone

class EmoticonManagerActivity : SlideBaseActivity() {
    /**
     * True while in edit mode; the adapter gets its starting value, and toggleEditState flips it
     * and tells the adapter through changeStatus.
     */
    var status = false
    var adapter: EmoticonListAdapter? = null

    /**
     * Ids of the checked rows in edit mode; cleared on every toggle, so a selection never survives
     * leaving or entering edit mode.
     */
    private var selectedIds = ArrayList<String>()
    private var emoticonList = ArrayList<Emoticon>()

    @SuppressLint("SetTextI18n")
    internal fun toggleEditState() {
        delete.text = getString(R.string.emoticon_add_delete)
        status = !status
        if (status) {
            // Removes slot 0 only when its id is null, so a list already trimmed to 100 real
            // emoticons keeps its first entry.
            if (emoticonList.isNotEmpty() && emoticonList[0].id == null)
                emoticonList.removeAt(0)
            delete.visible()
            manager.text = getString(R.string.emoticon_add_complete)
            view.gone()
        } else {
            view.visible()
            // Adds the placeholder back only below 100 items, so 100 stored emoticons leave no add
            // slot, matching the cap in initData.
            if (emoticonList.size < 100)
                emoticonList.add(0, Emoticon())
            delete.gone()
            manager.text = getString(R.string.emoticon_add_edit)
        }
        adapter?.changeStatus()
        selectedIds.clear()
    }

    @SuppressLint("SetTextI18n")
    fun changeNum() {
        num.text = getString(R.string.emoticon_add_num, EmoticonManager.instance.currentEmoticon.values.size)
    }

    fun initData() {
        emoticonList.clear()

        // slot 0 is the placeholder item used to add a new emoticon
        emoticonList.add(Emoticon())

        emoticonList.addAll(EmoticonManager.instance.currentEmoticon.values.sortedWith(EmoticonComparator()))

        // With 100 stored emoticons the list is 101 long, so the placeholder just added is dropped
        // and at most 100 rows are shown.
        if (emoticonList.size > 100)
            emoticonList.removeAt(0)

    }

    fun initView() {
        changeNum()
        back.setOnClickListener {
            finish()
        }
        manager.setOnClickListener {
            toggleEditState()
        }
        delete.setOnClickListener {
            showDeleteConfirm()
        }
        adapter = EmoticonListAdapter(emoticonList, this, status)
        list.adapter = adapter

        list.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            if (position == 0 && !status) {
                if (EmoticonManager.instance.currentEmoticon.values.size >= 100)
                    return@OnItemClickListener
                AkeyChatUtils.startSelectImageActivity(iBaseActivity, "add_emoticon")
            } else if (status) {
                // Each row's tag must be the adapter's ViewHolder; the cast fails otherwise.
                val holder = view?.tag as EmoticonListAdapter.ViewHolder
                holder.check.isChecked = !holder.check.isChecked
                Log.d(TAG, "check is " + holder.check.isChecked)
                if (holder.check.isChecked) {
                    // In edit mode there is no placeholder, so each position maps to a real
                    // emoticon with an id.
                    selectedIds.add(emoticonList[position].id)
                } else {
                    selectedIds.remove(emoticonList[position].id)
                }
                // The delete button shows the count, for example three checked rows give the
                // numbered text with 3.
                if (selectedIds.size == 0) {
                    delete.text = getString(R.string.emoticon_add_delete)
                } else {
                    delete.text = getString(R.string.emoticon_add_delete_num, selectedIds.size)
                }
            }
        }


    }


    @SuppressLint("SetTextI18n")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        Log.d(TAG, "resultCode: $resultCode,requestCode: $requestCode")
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // Only request code 17 is handled; its result carries the image under "add_emoticon", the
        // same string passed to startSelectImageActivity.
        when (requestCode) {
            17 -> {
                if (data == null) {
                    return
                }
                val id = data.getStringExtra("add_emoticon")
                iBaseActivity.showPGDialog("")
                // addEmoticon runs off the main thread, and the progress dialog is dismissed on
                // the UI thread; the list itself is not rebuilt here.
                doAsync {
                    EmoticonManager.instance.addEmoticon(id)
                    uiThread {
                        iBaseActivity.dismissPGDialog()
                    }
                }

            }
            else -> {
                Log.w(TAG, "we get cant deal code : $requestCode")
            }
        }


    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_emoticon_manager)
        EventBusHelper.register(this)
        // initData fills emoticonList before initView hands it to the adapter.
        initData()
        initView()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusHelper.unregister(this)
    }

    private fun showDeleteConfirm() {
        // With nothing checked, no dialog is shown.
        if (selectedIds.size == 0) {
            Log.d(TAG, "choose size is 0")
            return
        }
        iBaseActivity.showAlertDialog(
            getString(R.string.emoticon_add_sure_delete),
            getString(R.string.ok),
            getString(R.string.cancel),
            onPosClick = {
                iBaseActivity.showPGDialog("")
                doAsync {
                    // The returned count is shown in the hint message below.
                    val integer = EmoticonManager.instance.deleteEmoticonIQ(selectedIds)
                    uiThread {
                        iBaseActivity.dismissPGDialog()
                        iBaseActivity.showHintMsg("${getString(R.string.hint_have_delete)}${getString(R.string.emoticon_add_delete_num, integer)}")
                        changeNum()
                        // Leaves edit mode first (it flips status and clears selectedIds), so the
                        // rebuilt list holds one "add" placeholder.
                        toggleEditState()
                        initData()
                        adapter?.changeList(emoticonList)
                    }
                }
            }, onNegClick = {
                iBaseActivity.dismissAlertDialog()
            }
        ).show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(e: RefreshEvent) {
        Log.d(TAG, "refresh list")
        doAsync {
            // Waits 200 ms on a background thread, then rebuilds the list and count on the UI
            // thread.
            Thread.sleep(200)
            uiThread {
                initData()
                // in edit mode the list holds no "add" placeholder (toggleEditState)
                if (status && emoticonList.isNotEmpty() && emoticonList[0].id == null) emoticonList.removeAt(0)
                adapter?.notifyDataSetChanged()
                changeNum()
            }
        }
    }

    companion object {
        const val TAG = "EmoticonManagerActivity"
    }
}
