/*
 * Presenter of a selectable page: it fills the page, saves the choice and decides whether the page
 * may close.
 */
package ak.im.modules.dlp

interface SelectablePresenter {
    fun isShowMode(): Boolean

    fun prepareData()

    fun saveSelectedResult()

    fun canActivityFinish(): Boolean
}
