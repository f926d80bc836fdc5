package ak.im.modules.dlp

import ak.im.ui.activity.ActivityBaseApi
import ak.im.ui.adapter.BaseSelectableAdapterAbs
import android.content.Context

/**
 * A page that lets the user pick one or several values from a list (CustomSelectableActivity).
 */
interface SelectableView {
    fun getBaseActivity(): ActivityBaseApi

    fun getContext(): Context

    fun getMultiResult(): List<Int>

    fun getSelectablePageType(): String

    fun getSingleResult(): Int

    fun initRadioRV(selectMode: BaseSelectableAdapterAbs.SelectMode, itemList: List<String>, selectedList: List<Int>)

    fun setTitleText(titleText: String)
}
