/*
 * Reads and edits the DLP setting held in DLPManger.instance.mDLPConfigExtraInfo. prepareData
 * marks the radio row by whether the setting's access list is null, and saveSelectedResult writes
 * the choice back: it clears the list for everyone, or leaves a list for DLPSettingActivity to
 * fill with members. View mode leaves the setting untouched.
 */
package ak.im.modules.dlp

import ak.im.R
import ak.im.ui.adapter.BaseSelectableAdapterAbs
import ak.im.utils.Log

/**
 * Serves the pages of CustomSelectableActivity. Page [PAGE_DLP_ACCESS_MODE]: whether everyone may
 * open the files being sent, or only the members chosen in DLPSettingActivity.
 */
class SelectablePresenterImpl(private val view: SelectableView) : SelectablePresenter {
    companion object {
        const val PAGE_DLP_ACCESS_MODE = "dlp_access_mode"
        private const val ACCESS_ALL = 0
        private const val ACCESS_LIMIT = 1
    }

    /**
     * Read afresh on each use, so the page always edits the setting currently held; it is null
     * when no setting is being edited.
     */
    private val dlpInfo: DLPInfo?
        get() = DLPManger.instance.mDLPConfigExtraInfo?.dlpInfo

    override fun isShowMode(): Boolean = DLPManger.instance.mCurrentMode == DLPModeEnum.VIEW_MODE

    override fun prepareData() {
        when (view.getSelectablePageType()) {
            PAGE_DLP_ACCESS_MODE -> {
                val context = view.getContext()
                view.setTitleText(context.getString(R.string.dlp_access_mode))
                val items = listOf(context.getString(R.string.dlp_access_all), context.getString(R.string.dlp_access_limit))
                // Example: a null list selects index 0 (everyone), while an empty list, as
                // saveSelectedResult leaves it, selects index 1.
                val selected = if (dlpInfo?.accessUserNameList == null) ACCESS_ALL else ACCESS_LIMIT
                view.initRadioRV(BaseSelectableAdapterAbs.SelectMode.SINGLE, items, listOf(selected))
            }
            else -> Log.w("SelectablePresenterImpl", "unknown page:" + view.getSelectablePageType())
        }
    }

    override fun saveSelectedResult() {
        if (isShowMode() || view.getSelectablePageType() != PAGE_DLP_ACCESS_MODE) return
        val info = dlpInfo ?: return
        when (view.getSingleResult()) {
            ACCESS_ALL -> info.accessUserNameList = null
            // An existing list is kept, so members already chosen survive picking the limit option
            // again.
            ACCESS_LIMIT -> if (info.accessUserNameList == null) info.accessUserNameList = ArrayList()
        }
    }

    /** A choice must be made unless the page only shows the setting. */
    override fun canActivityFinish(): Boolean = isShowMode() || view.getSingleResult() >= 0
}
