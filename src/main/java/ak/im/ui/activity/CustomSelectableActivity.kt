/*
 * Shows a list of options that the user picks from, singly or several at once, and keeps the
 * chosen positions. The Activity implements SelectableView and hands itself to a presenter. The
 * presenter supplies the mode, the data and the back-navigation rule, while the Activity exposes
 * the page type and the adapter's selections. Setup runs in a fixed order: the view is wired
 * first, then the show mode is read from the presenter, and only then is data prepared. The
 * selection is saved on every pause.
 */
package ak.im.ui.activity

import ak.im.modules.dlp.DLPManger
import ak.im.modules.dlp.DLPModeEnum
import ak.im.modules.dlp.SelectablePresenter
import ak.im.modules.dlp.SelectablePresenterImpl
import ak.im.modules.dlp.SelectableRadioAdapter
import ak.im.modules.dlp.SelectableView
import ak.im.ui.adapter.BaseSelectableAdapterAbs
import ak.im.ui.view.RecyclerViewItemDecoration

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager

import kotlinx.android.synthetic.main.activity_custom_radio.*


import util.ToastUtil
import ak.im.R

class CustomSelectableActivity :
    SwipeBackActivity(),
    SelectableView {

    /**
     * Callers should launch the screen through start, so that the page type the presenter reads is
     * always put into the Intent.
     */
    companion object {
        @JvmStatic
        val RADIO_PAGE_TYPE = "radio_page_type"

        @JvmStatic
        fun start(activity: Activity, radioPageType: String) {
            Intent(activity, CustomSelectableActivity::class.java).apply {
                putExtra(RADIO_PAGE_TYPE, radioPageType)
            }.run { activity.startActivity(this) }
        }
    }

    private val presenter: SelectablePresenter by lazy { SelectablePresenterImpl(this) }

    /**
     * This starts from the global DLP mode and is replaced in init; the adapter below reads it
     * only when it is first built.
     */
    private var showMode =
            DLPManger.instance.mCurrentMode == DLPModeEnum.VIEW_MODE

    /**
     * The adapter is lazy and takes showMode when it is first used, so a first use after init sees
     * the presenter's value rather than the DLP default.
     */
    private val radioAdapter: SelectableRadioAdapter by lazy {
        SelectableRadioAdapter(this, showMode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_radio)
        init()
    }

    private fun init() {
        initView()
        // This must stay before prepareData, which may be the first code to touch radioAdapter and
        // so fixes the mode it gets.
        showMode = presenter.isShowMode()
        presenter.prepareData()
    }

    private fun initView() {
        tv_title_back.setOnClickListener { onBackPressed() }
    }

    override fun getBaseActivity(): ActivityBaseApi = iBaseActivity

    override fun getContext(): Context = this

    override fun getMultiResult(): List<Int> = radioAdapter.multiSelectedPosition

    /**
     * A launch without the extra gives an empty page type instead of null.
     */
    override fun getSelectablePageType(): String = intent.getStringExtra(RADIO_PAGE_TYPE) ?: ""

    override fun getSingleResult(): Int = radioAdapter.singleSelectedPosition

    override fun initRadioRV(
        selectMode: BaseSelectableAdapterAbs.SelectMode,
        itemList: List<String>,
        selectedList: List<Int>
    ) {
        mRVRadio.layoutManager = LinearLayoutManager(this)
        val decoration = RecyclerViewItemDecoration.Builder.defaultZeroMarginBuilder().build()
            .run { RecyclerViewItemDecoration(this@CustomSelectableActivity, this) }
        mRVRadio.addItemDecoration(decoration)
        mRVRadio.adapter = radioAdapter
        radioAdapter.apply {
            mSelectMode = selectMode
            addData(itemList)
            setSelected(selectedList)
            setOnItemMultiSelectListener(object : BaseSelectableAdapterAbs.OnItemMultiSelectListener {

                override fun onSelected(
                    operation: BaseSelectableAdapterAbs.Operation,
                    data: Int,
                    selected: Boolean
                ) {
                    // Swipe-back works only while at least one item is multi-selected, so a swipe
                    // cannot leave with an empty selection.
                    setSwipeBackEnable(getMultiResult().isNotEmpty())
                }
            })
        }
    }

    override fun onPause() {
        super.onPause()
        // Saving here also covers leaving by swipe or by a normal finish, because both pass
        // through onPause.
        presenter.saveSelectedResult()
    }

    override fun onBackPressed() {
        // If the presenter refuses, the screen stays open and a hint says the option cannot be
        // empty.
        if (presenter.canActivityFinish()) super.onBackPressed()
        else ToastUtil.showToast(msg = getString(R.string.hint_this_option_cannot_be_empty))
    }

    override fun setTitleText(titleText: String) {
        tv_title_back.text = titleText
    }
}
