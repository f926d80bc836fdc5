/*
 * Shows one member's sign-in record for a group as a month calendar with marked days and three
 * counters, and lets the current user sign in for today. onCreate looks up the user from the
 * "name" extra, initData wires the views and reads the group and the "from" flag, and loadSignData
 * then fetches records in the background. On the UI thread, processRecords fills map, the month
 * count, today's state and the earliest month, and only then is the calendar marked. scrollMonth
 * pages between that earliest month and the calendar's current month, while signIn posts a sign-in
 * and updates map and the counters in place.
 */
package ak.im.ui.activity

import ak.im.module.User
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.ImageLoader
import ak.im.sdk.manager.MucSignInManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.DateUtils
import ak.im.utils.Log

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.asim.protobuf.Akeychat
import com.haibin.calendarview.Calendar

import extensions.gone
import extensions.visible


import java.util.Date
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_sign_detail.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import ak.im.R

class SignDetailActivity : SwipeBackActivity() {
    lateinit var groupName: String
    lateinit var user: User
    private var isSelf = false
    /**
     * Month now shown; it starts at the calendar's current month and only scrollMonth changes it.
     */
    private var currentYear: Int = 0
    private var currentMonth: Int = 0
    /**
     * Lower paging bound; it starts at the current month, so paging back stays blocked until
     * processRecords moves it to the earliest record's month.
     */
    private var minYear: Int = 0
    private var minMonth: Int = 0
    private var lastSignTime: Long = 0
    private var currentSignCount = 0
    /**
     * Keyed by the scheme Calendar's toString, so several records on one day overwrite each other
     * and leave a single mark.
     */
    lateinit var map: HashMap<String, Calendar>
    private var signedToday = false
    /**
     * True when opened from SignRankListActivity; the sign button is then hidden and loadSignData
     * leaves it untouched.
     */
    var from = false
    val TAG = "SignDetailActivity"
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_detail)
        val userName = intent.getStringExtra("name")
        groupName = intent.getStringExtra("groupName") ?: ""
        this.user = UserManager.getInstance().getUserInfoByName(userName) ?: User()
        isSelf = UserManager.getInstance().isUserMebyJID(this.user.jid)
        // initData must run first: it creates map and sets from, and loadSignData reads both.
        initData()
        loadSignData()
    }

    private fun loadSignData() {
        iBaseActivity.showPGDialog("")
        doAsync {
            val response = MucSignInManager.getInstance().getSingleSignDataFromServer(groupName, user.name)
            uiThread {
                // Dismissed before any early return, so the dialog closes on every outcome.
                iBaseActivity.dismissPGDialog()
                if (response == null) {
                    Log.d(TAG, "response is null")
                    return@uiThread
                }
                if (response.result.returnCode != 0) {
                    iBaseActivity.showToast(response.result.description)
                    return@uiThread
                }
                // An empty list returns before processRecords, which indexes the first sorted
                // record; the counters and calendar are left unchanged.
                if (response.recordList.isNullOrEmpty()) {
                    return@uiThread
                }
                processRecords(response.recordList)
                // The continuous and cumulative counts come from the server, while sign_current
                // comes from currentSignCount, which processRecords counted locally.
                sign_continu.text = response.continuousSigninCount.toString()
                sign_cumulative.text = response.allSigninCount.toString()
                calendarView.setSchemeDate(map)

                sign_current.text = currentSignCount.toString()
                // The button state is only set for the user's own record when the screen was not
                // opened from the rank list.
                if (isSelf && !from) {
                    if (signedToday) {
                        signBtn.isEnabled = false
                        signBtn.setTextColor(ContextCompat.getColor(this@SignDetailActivity, R.color.black_33))
                        signBtn.setBackgroundResource(R.drawable.btn_gray_rectangle_sign)
                        signBtn.setText(R.string.group_sign_in_today)
                        val pattern = DateUtils.getMDHM(lastSignTime)
                        val split = pattern.split(" ")
                        // show only the time part when the formatted value has one
                        val time = when {
                            split.size > 1 -> split[1]
                            else -> pattern
                        }
                        sign_time.text = getString(R.string.sign_detail_time, time)
                        sign_time.visible()
                    } else {
                        signBtn.isEnabled = true
                        signBtn.setTextColor(ContextCompat.getColor(this@SignDetailActivity, R.color.white))
                        signBtn.setBackgroundResource(R.drawable.btn_positive_selector)
                        sign_time.gone()
                    }
                }

            }
        }

    }

    private fun initData() {
        tv_title_back.setOnClickListener { finish() }
        ImageLoader.getInstance().displayUserAvatar(user, head_user_calendar)
        user_name.text = user.nickName
        user_number.text = user.akeyId


        // With swiping off, months change only through the arrows, and scrollMonth enforces the
        // bounds.
        calendarView.setMonthViewScrollable(false)
        currentYear = calendarView.curYear
        currentMonth = calendarView.curMonth
        minYear = calendarView.curYear
        minMonth = calendarView.curMonth
        calendar_time_text.text = getString(R.string.sign_detail_date, calendarView.curYear, calendarView.curMonth)
        calendar_last_month.setOnClickListener { scrollMonth(-1) }
        calendar_next_month.setOnClickListener { scrollMonth(1) }
        signBtn.setOnClickListener {
            signIn(groupName, false)
        }

        map = HashMap()
        val group = GroupManager.getInstance().getGroupBySimpleName(groupName)
        // If the group is unknown, the activity finishes and the rank and from setup below is
        // skipped.
        if (group == null) {
            finish()
            Log.d(TAG, "group is null  finished")
            return
        }
        rank.setOnClickListener {
            val intent = Intent(this, SignRankListActivity::class.java)
            intent.putExtra("aim_group", group.name)
            // The hash code of this class serves as a token, and SignRankListActivity's own hash
            // code is checked at the "from" read below.
            intent.putExtra("from", SignDetailActivity::class.hashCode())
            startActivity(intent)
        }
        // Ranking is offered when the group's sign-in is public or the current user owns the
        // group.
        if (group.isPublicOfSign() || group.isOwner(UserManager.getInstance().userMe.jid)) {
            rank.visible()
        } else {
            rank.gone()
        }
        from = intent.getIntExtra("from", 0) == SignRankListActivity::class.hashCode()
        if (from) {
            rank.gone()
            one.visible()
            user_number.visible()
            signBtn.gone()
            sign_time.gone()
        } else {
            one.gone()
            user_number.gone()
            signBtn.visible()
        }
    }

    /**
     * Each signinTime in milliseconds is read through a local java.util.Calendar, whose MONTH is
     * zero-based, so +1 matches the calendar view's 1-based month (0 becomes 1).
     */
    internal fun processRecords(list: List<Akeychat.MucSignInUserRecord>) {
        val cal = java.util.Calendar.getInstance()
        for (record in list) {
            cal.time = Date(record.signinTime)
            if (cal.get(java.util.Calendar.YEAR) == calendarView.curYear &&
                cal.get(java.util.Calendar.MONTH) + 1 == calendarView.curMonth) {
                // Counts records, not distinct days, that fall in the calendar's current month.
                currentSignCount++
            }
            if (cal.get(java.util.Calendar.YEAR) == calendarView.curYear &&
                cal.get(java.util.Calendar.MONTH) + 1 == calendarView.curMonth &&
                cal.get(java.util.Calendar.DAY_OF_MONTH) == calendarView.curDay
            ) {
                // If several records fall on today, the last one in list order sets lastSignTime.
                signedToday = true
                lastSignTime = record.signinTime
            }
            val calendar = createSchemeCalendar(
                    cal.get(java.util.Calendar.YEAR),
                    cal.get(java.util.Calendar.MONTH) + 1,
                    cal.get(java.util.Calendar.DAY_OF_MONTH)
            )
            map[calendar.toString()] = calendar
        }
        // The caller guarantees a non-empty list; the earliest record sets the lower paging bound.
        cal.time = Date(list.sortedBy { it.signinTime }[0].signinTime)
        minMonth = cal.get(java.util.Calendar.MONTH) + 1
        minYear = cal.get(java.util.Calendar.YEAR)

    }

    /**
     * Only year, month and day are set; the result is both a scheme mark and, through toString,
     * the map key.
     */
    internal fun createSchemeCalendar(year: Int, month: Int, day: Int): Calendar {
        val calendar = Calendar()
        calendar.year = year
        calendar.month = month
        calendar.day = day
        return calendar
    }

    /**
     * Description：scrolling the month
     * @param displacement: < 0 -> previous month
     *                   > 0 -> next month
     */
    private fun scrollMonth(displacement: Int) {
        var year = currentYear
        // Wraps by one year only, so callers pass plus or minus 1: month 1 with -1 gives 0, which
        // becomes month 12 of the previous year.
        var month = currentMonth + displacement
        when {
            month > 12 -> {
                month = 1
                year += 1
            }
            month <= 0 -> {
                month = 12
                year -= 1
            }
        }
        Log.d(TAG, "to month: $month  to  year: $year\n  minYear: $minYear  minMonth: $minMonth")
        // year and month compared together: from the first record's month up to this month
        if (year * 12 + month < minYear * 12 + minMonth ||
            year * 12 + month > calendarView.curYear * 12 + calendarView.curMonth) {
            // Out of range returns before the label, the calendar or the state change. For
            // example, minMonth 11 of year Y against month 1 of Y+1 gives 12Y+11 against 12Y+13,
            // so the move is allowed.
            return
        }
        calendar_time_text.text = getString(R.string.sign_detail_date, year, month)

        when {
            // A displacement of 0 would scroll back; the arrows only pass -1 and 1.
            displacement > 0 -> this.calendarView.scrollToNext()
            else -> this.calendarView.scrollToPre()
        }
        // State is updated only after a scroll, so rejected moves leave it as it was.
        currentMonth = month
        currentYear = year
    }

    /**
     * Description：sign in
     * @param groupName: group simple name
     */
    private fun signIn(groupName: String, autoSign: Boolean) {
        doAsync {
            // The network call runs off the main thread, and the button always passes autoSign
            // false.
            val response = MucSignInManager.getInstance().signIn(groupName, autoSign)
            if (response == null) {
                iBaseActivity.showToast(iBaseActivity.getString(R.string.group_sign_in_failed))
                return@doAsync
            }
            uiThread {
                if (response.result.returnCode == 0) {
                    it.iBaseActivity.showToast(it.iBaseActivity.getString(R.string.group_sign_in_success))
                    val calendar = createSchemeCalendar(
                            it.calendarView.curYear,
                            it.calendarView.curMonth,
                            it.calendarView.curDay
                    )
                    // Today is added to map and the marks are reapplied, so today shows as signed
                    // without reloading.
                    it.map[calendar.toString()] = calendar
                    calendarView.setSchemeDate(map)

                    signBtn.isEnabled = false
                    signBtn.setTextColor(ContextCompat.getColor(it, R.color.black_33))
                    signBtn.setBackgroundResource(R.drawable.btn_gray_rectangle_sign)
                    signBtn.setText(R.string.group_sign_in_today)

                    sign_time.visible()
                    val str = DateUtils.getDate(response.signinTime, getString(R.string.yyyy_mm_dd_hh_mm))
                    val split = str.split(" ")
                    // Takes the second space-separated piece of the formatted sign-in time.
                    sign_time.text = getString(R.string.sign_detail_time, split[1])
                    // The counters are raised locally instead of being fetched again, so each must
                    // already hold a number.
                    incrementTextCount(sign_continu)
                    incrementTextCount(sign_current)
                    incrementTextCount(sign_cumulative)

                } else {
                    iBaseActivity.showToast(response.result.description)
                }
            }
        }

    }

    internal fun incrementTextCount(view: TextView) {
        // The text must be a plain integer, because toInt throws NumberFormatException otherwise.
        view.text = (view.text.toString().toInt() + 1).toString()
    }
}
