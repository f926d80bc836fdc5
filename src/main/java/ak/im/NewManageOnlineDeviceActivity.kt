/*
 * Lists the account's trusted devices. Each onResume fetches the list from AccountManager on an io
 * thread, then rebuilds a shared list on the main thread, sorts it and refreshes the adapter. The
 * list lives in the companion object, so the adapter, the click listener and any caller of
 * getArrayList all see the same instance across activity instances. Tapping a row opens
 * DeviceDetailActivity with the selected DeviceBean, and a non-zero result code closes the screen.
 */
package ak.im

import app.selroza.DeviceListAdapter

import ak.im.module.DeviceBean
import ak.im.sdk.manager.AccountManager
import ak.im.ui.activity.SlideBaseActivity
import ak.im.utils.Log

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.asim.protobuf.Akeychat

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.android.schedulers.AndroidSchedulers

class NewManageOnlineDeviceActivity : SlideBaseActivity() {

    var deviceListAdapter: DeviceListAdapter? = null;

    /**
     * Holds the running fetch so that a new fetch or onDestroy can dispose it.
     */
    private var deviceListDisposable: Disposable? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_manage_online_device)


        // The adapter receives the shared list itself, so clearing and refilling that list below
        // only needs notifyDataSetChanged.
        deviceListAdapter = DeviceListAdapter(this, deviceList)
        findViewById<RecyclerView>(R.id.list).adapter = deviceListAdapter
        findViewById<RecyclerView>(R.id.list).layoutManager = LinearLayoutManager(this)
        findViewById<TextView>(R.id.tv_title_back).setOnClickListener {
            this.onBackClick(it)
        }
        deviceListAdapter?.setOnItemClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The row position is read from the view tag, so the cast requires the tag to be
                // an Int.
                val position = v?.tag as Int
                val device = getArrayList()[position]
                val intent = Intent(this@NewManageOnlineDeviceActivity, DeviceDetailActivity::class.java)
                intent.putExtra("deviceBean", device)
                this@NewManageOnlineDeviceActivity.startActivity(intent)
            }

        })


    }

    override fun onResume() {
        super.onResume()
        iBaseActivity.showPGDialog(
            getString(R.string.please_wait)
        )
        // Refetching on every resume refreshes the list after the user returns from the detail
        // screen.
        getDeviceList()
    }

    private fun onBackClick(view: View) {
        finish()
    }

    override fun onDestroy() {
        deviceListDisposable?.dispose()
        super.onDestroy()
    }


    @SuppressLint("CheckResult")
    fun getDeviceList() {
        // Disposing first stops two overlapping requests from both writing into the shared list.
        deviceListDisposable?.dispose()
        deviceListDisposable = AccountManager.getInstance().deviceList.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).subscribe({ it ->
                onDeviceListResponse(it)
            }, {
                onDeviceListError(it)
            })
    }


    private fun onDeviceListResponse(it: Akeychat.DeviceAuthListResponse?) {
        iBaseActivity.dismissPGDialog()
        // A null response or null result fails this check and ends in the else branch, which
        // finishes the activity.
        if (it?.result?.returnCode == 0) {
            deviceList.clear()
            val deviceLists = it.authDeviceListList
            for (info in deviceLists) {
                // Untrusted devices are skipped by comparing enum names, and MainTrustDevice
                // becomes the bean's master flag.
                if (info.authDeviceType.name != Akeychat.AuthDeviceType.UnTrustDevice.name) {
                    info.run {
                        val bean = DeviceBean(
                            devicename,
                            currentlogintime,
                            ip,
                            authDeviceType == Akeychat.AuthDeviceType.MainTrustDevice,
                            appversion,
                            isOnline,
                            deviceid
                        )
                        deviceList.add(bean)
                    }

                }
            }
            deviceList.sortWith(Comparator { o1: DeviceBean, o2: DeviceBean ->
                compareDevices(
                    o1,
                    o2
                )
            })
            deviceListAdapter?.notifyDataSetChanged()
        } else {
            Log.i(
                "NewManageOnlineDeviceActivity",
                "get device list is failed,reason is ${it?.result?.description}"
            )
            finish()
        }
    }

    private fun onDeviceListError(it: Throwable?) {
        // Errors only dismiss the dialog and log, so the previous list stays shown.
        iBaseActivity.dismissPGDialog()
        it?.printStackTrace()
        Log.e("NewManageOnlineDeviceActivity", "get device list error,reason is ${it?.message}")

    }

    /**
     * Masters sort first; among equal master flags, the larger time comes first. For example, two
     * non-masters with times 5 and 9 give 9.compareTo(5) > 0, so 9 precedes 5.
     */
    private fun compareDevices(o1: DeviceBean, o2: DeviceBean): Int {
        return if (o1.isMaster != o2.isMaster) (if (o1.isMaster) -1 else 1) else o2.time.compareTo(o1.time)

    }

    companion object {
        private val deviceList = ArrayList<DeviceBean>()

        fun getArrayList(): ArrayList<DeviceBean> {
            return deviceList
        }
    }

}
